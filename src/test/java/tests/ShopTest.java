/*
 * Tests the server Shop through its menus and its manager. It covers the category tabs and
 * on-screen prices, opening Sell Item, picking a quantity and selling coal for a credit, and the
 * rollback when that credit cannot be written. It also covers the price roll on the server tick
 * and the rounding of prices and sale totals to cents. Private ShopManager and MelroRel fields are
 * read or forced through the field helper.
 */
package tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrorel.MelroRel;
import com.melrorel.shop.ShopItem;
import com.melrorel.shop.ShopManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** J13-J15: the server Shop, and its rounding. */
class ShopTest {

    /**
     * Opens the hub, clicks slot 12 and checks the menu title, reporting the shown screen text on
     * failure.
     */
    static void openShop(String name) {
        Host.openHub(name);
        Host.click(name, 12);
        assertTrue(Host.show(name).startsWith("Shop"), Host.show(name));
    }

    /**
     * Formats the current price to two decimals, so it can be compared with the menu text.
     */
    static String price(String id) {
        return String.format("%.2f", ShopManager.get().currentPrice(ShopManager.getById(id)));
    }

    @Test
    void j13_shopShowsCategoriesAndPricesAndOpensSell() {
        Host.join("J13Pam");
        openShop("J13Pam");
        String[] cats = {"Minerals", "Crops", "Wood", "Mob Drops", "Fish"};
        for (int i = 0; i < 5; i++) assertEquals(cats[i], Host.slotName("J13Pam", i));
        assertTrue(Host.slot("J13Pam", 0).contains("▶ Active"));
        assertEquals("1x Coal | ──────────────── | Sell price: $" + price("coal") + " each | Click to select",
                Host.slot("J13Pam", 10));
        // the screen (290x268) fits its sell panel between the grid and the nav bar: its colour
        // shows 16 px above the nav bar, at GUI point (102, 231)
        Host.await("the sell panel above the nav bar", () -> {
            // Takes a fresh screenshot on every poll and checks one pixel against the panel
            // colour, so the wait ends once the panel has been drawn.
            Host.cmd("screen J13Pam target/j13-shop.png");
            try {
                return ImageIO.read(new File("target/j13-shop.png")).getRGB(205, 463) == 0xFF0B1520;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });

        // Slot 1 switches to the second category, so slot 10 now shows its first item, Wheat.
        Host.click("J13Pam", 1);
        assertTrue(Host.slot("J13Pam", 1).contains("▶ Active"));
        assertTrue(Host.slot("J13Pam", 10).startsWith("1x Wheat | ──────────────── | Sell price: $" + price("wheat") + " each"));
        assertEquals("Dried Kelp", Host.slotName("J13Pam", 24)); // the 12th crop
        assertEquals("—", Host.slotName("J13Pam", 28));

        // Selecting an item opens Sell Item for it; each press of slot 52 goes back one menu, from
        // Sell Item to Shop to the hub.
        Host.click("J13Pam", 10);
        assertTrue(Host.show("J13Pam").startsWith("Sell Item"));
        assertEquals("Click Wheat from inventory", Host.slotName("J13Pam", 36));
        Host.press("J13Pam", 52);
        assertTrue(Host.show("J13Pam").startsWith("Shop"));
        Host.press("J13Pam", 52);
        Host.awaitHub("J13Pam");
    }

    @Test
    void j14_sellStacksToTheShop() {
        ServerPlayer q = Host.join("J14Quinn");
        Host.cmd("give J14Quinn coal 70");
        Host.cmd("give J14Quinn diamond 1");
        openShop("J14Quinn");
        Host.click("J14Quinn", 10);
        assertTrue(Host.show("J14Quinn").startsWith("Sell Item"));
        // The 70 coal fill a 64 stack and a 6 stack; only the coal stacks carry the ▶ mark, and
        // the diamond does not.
        assertEquals("64x ▶ Coal", Host.slot("J14Quinn", 0));
        assertEquals("6x ▶ Coal", Host.slot("J14Quinn", 1));
        assertEquals("1x Diamond", Host.slot("J14Quinn", 2));
        assertEquals("Add items above", Host.slotName("J14Quinn", 53));

        Host.click("J14Quinn", 1);        // the stack: 6
        Host.click("J14Quinn", 0, true);  // one: 7
        Host.press("J14Quinn", 40);       // 8
        Host.press("J14Quinn", 38);       // 7
        assertEquals("Qty: 7 / 70", Host.slotName("J14Quinn", 39));
        double each = ShopManager.get().currentPrice(ShopManager.getById("coal"));
        // The expected total is the unit price times 7, rounded half up to cents; for example,
        // 0.125 x 7 = 0.875 gives 0.88. The chat line and the balance both use this figure.
        String total = String.format("%.2f", Math.round(each * 7 * 100) / 100.0);
        assertEquals("$" + String.format("%.2f", each * 7), Host.slotName("J14Quinn", 37));

        Host.press("J14Quinn", 53);
        Host.awaitChat(q, "Sold 7x Coal for $" + total + "!");
        // 70 - 7 = 63 coal are left, and the balance rises by exactly the rounded total.
        assertEquals(63, Host.held(q, "coal"));
        assertEquals(500 + Double.parseDouble(total), Host.balance(q), 1e-9);

        // the credit can't be stored: the 7 coal taken for it come back
        Host.failWrites(q.m_20148_().toString(), true);
        Host.press("J14Quinn", 53);
        Host.awaitChat(q, "disk full");
        Host.failWrites(q.m_20148_().toString(), false);
        assertEquals(63, Host.held(q, "coal"));
        assertEquals(500 + Double.parseDouble(total), Host.balance(q), 1e-9);
        Host.press("J14Quinn", 52);
        assertTrue(Host.show("J14Quinn").startsWith("Shop"));
    }

    @Test
    void j15_serverTickRollsEveryPriceWithin20PercentWhenDue() throws Exception {
        Host.get();
        ShopManager shop = ShopManager.get();
        @SuppressWarnings("unchecked")
        Map<String, Double> live = (Map<String, Double>) field(ShopManager.class, "multipliers").get(shop);
        Map<String, Double> before = new HashMap<>(live);
        shop.tick(); // not due yet
        assertEquals(before, new HashMap<>(live));

        field(ShopManager.class, "nextPriceChange").setLong(shop, 0); // what 8 hours do
        // the server's 200-tick check comes on the next tick
        Field ticks = field(MelroRel.class, "tickCounter");
        Host.get().onServer(() -> {
            try {
                // Runs on the server thread; 199 makes the next tick the 200th.
                ticks.setInt(Host.get().mods.getMod(), 199);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        // A positive time to the next update shows that the roll ran and scheduled the next one.
        Host.await("the prices roll", () -> shop.msUntilNextUpdate() > 0);
        for (ShopItem si : ShopManager.CATALOG) {
            assertNotEquals(before.get(si.id()), live.get(si.id()), si.id());
            // Prices are rounded to cents, so the ratio may fall outside 0.8 to 1.2 by half a cent
            // over the base; for a base of 2.0 the slack is 0.0025.
            double r = shop.currentPrice(si) / si.basePrice(), slack = 0.005 / si.basePrice();
            assertTrue(r >= 0.8 - slack && r <= 1.2 + slack, si.id() + " at " + r);
        }
        // The next roll is about 8 hours away, allowing one minute for the time the test has
        // taken.
        assertTrue(shop.msUntilNextUpdate() > 8 * 3600_000L - 60_000);
    }

    @Test
    void shopPricesRoundHalfUpToCentsAndSellCreditsTheRoundedTotal() {
        Host.get();
        // items outside the catalog keep multiplier 1.0, so the base price is the unrounded price
        ShopItem down = new ShopItem("t_down", ShopManager.CATALOG[0].category(), ShopManager.CATALOG[0].item(), 3.3333);
        ShopItem up = new ShopItem("t_up", down.category(), down.item(), 6.6666);
        // Rounding is half up to cents: 3.3333 gives 3.33, 6.6666 gives 6.67, and 9.9996 carries
        // to 10.00.
        assertEquals(3.33, ShopManager.get().currentPrice(down), 1e-9);
        assertEquals(6.67, ShopManager.get().currentPrice(up), 1e-9);
        assertEquals(10.0, ShopManager.get().currentPrice(new ShopItem("t", down.category(), down.item(), 9.9996)), 1e-9);

        UUID id = UUID.randomUUID();
        MelroRel.getDatabase().ensureAccount(id, "ShopRound").join();
        // sell returns the new balance, using the rounded unit prices: 500 + 20.01 = 520.01, then
        // 520.01 + 33.30 = 553.31.
        assertEquals(520.01, ShopManager.get().sell(id, up, 3).join(), 1e-9); // 6.67 x 3
        assertEquals(553.31, ShopManager.get().sell(id, down, 10).join(), 1e-9); // 3.33 x 10
    }

    /**
     * getDeclaredField finds only fields declared on that class itself, and setAccessible opens
     * private ones for reading and writing.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
