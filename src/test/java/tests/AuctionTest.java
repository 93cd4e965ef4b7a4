/*
 * Auction House tests that play players through the shared Host. They join players, list or buy
 * through AuctionManager or the GUI, and click slots and press keys by console command. Then they
 * poll the client's slot text and chat until these match. All tests share one server and database,
 * so each test uses its own player names, finds listings by their text rather than by fixed slots,
 * and picks prices that stay first under a filter whatever other tests have listed. Clicks on
 * throttled slots go through Host.click, which spaces them; numpad and quantity slots use
 * Host.press.
 */
package tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tests.Host.LISTINGS;

import com.melrorel.MelroRel;
import com.melrorel.auction.AuctionListing;
import com.melrorel.auction.AuctionManager;
import com.melrorel.client.screen.HubScreen;
import com.melrorel.database.DatabaseManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** J4-J9 and J16: the Auction House. */
class AuctionTest {

    /**
     * ready is turned off by reflection so that J gives the not-ready chat and opens nothing; the
     * finally sets it back even when an assertion fails, because every later test needs it.
     */
    @Test
    void j4_keyJOpensTheHubAndItsScreen() throws Exception {
        ServerPlayer p = Host.join("J4Cid");
        Field ready = MelroRel.class.getDeclaredField("ready");
        ready.setAccessible(true);
        ready.set(null, false);
        try {
            Host.cmd("key J4Cid");
            Host.awaitChat(p, "Economy not ready yet");
        } finally {
            ready.set(null, true);
        }
        assertNull(p.client.screen);

        Host.openHub("J4Cid");
        assertTrue(Host.show("J4Cid").startsWith("Auction House [tab 0]"));
        // New accounts start at $500.00, as the balance checks in the other tests also assume.
        await("balance", "J4Cid", 11, "$500.00");
        assertEquals("⚙ Filter: All Items", Host.slotName("J4Cid", 13));
        assertEquals("⚙ Sort: Default", Host.slotName("J4Cid", 15));
        assertEquals("Auction House — Page 1", Host.slotName("J4Cid", 49));
        assertTrue(Host.slotName("J4Cid", 10).endsWith("Sell Item"));
        assertTrue(Host.slotName("J4Cid", 12).endsWith("Shop"));
        assertTrue(Host.slotName("J4Cid", 48).endsWith("Inbox"));
        assertTrue(Host.slotName("J4Cid", 53).endsWith("Send Money"));
        assertInstanceOf(HubScreen.class, p.client.screen);
        File png = new File("target/hub.png");
        // The old file is deleted so that ImageIO reads the one this run writes.
        png.delete();
        Host.cmd("screen J4Cid " + png.getPath());
        BufferedImage img = ImageIO.read(png);
        // 960 is the 480-wide GUI at scale 2. The 290x268 panel in a 480x270 GUI has its left edge
        // at (480-290)/2=95 and its top at (270-268)/2=1, which is pixel (190,2) at that scale.
        assertEquals(960, img.getWidth());
        // the hub panel (290x268, centred at 95,1) has its gold corner drawn
        assertEquals(0xFFAA841C, img.getRGB(2 * 95, 2 * 1));
    }

    /**
     * Other tests' listings stay on the shared board, so each filter is checked only by which
     * listing comes first.
     */
    @Test
    void j5_browseShowsListingDetailsAndCyclesFilterSortAndRefresh() {
        Host.join("J5Dee");
        ServerPlayer eve = Host.join("J5Eve");
        Host.list(eve, "coal", 1, 0.02);          // the cheapest listing of the suite
        Host.list(eve, "ancient_debris", 1, 99999); // the priciest
        Host.sleep(2);                            // a later listed_at than the two above
        Host.list(eve, "emerald", 3, 12.34);      // the newest
        Host.openHub("J5Dee");
        // The tax shown is 5% of the unit price: 12.34 × 0.05 = 0.617, printed as $0.62. A fresh
        // 48-hour listing reads 1d 23h.
        assertEquals("3x Emerald | ──────────────── | Seller: J5Eve | Price: $12.34 | Tax: $0.62 (5%) "
                + "| Time Left: 1d 23h | ──────────────── | ▶ Click → Select quantity & buy", Host.slot("J5Dee", 19));

        // Each click on 13 moves the filter one step, from the default All Items through Cheapest,
        // Priciest and Newest and back; in All Items the emerald, as the newest listing, is again
        // first.
        String[] filters = {"Cheapest", "Priciest", "Newest", "All Items"};
        String[] first = {"Coal", "Ancient Debris", "Emerald", "Emerald"};
        for (int i = 0; i < 4; i++) {
            Host.click("J5Dee", 13);
            assertEquals("⚙ Filter: " + filters[i], Host.slotName("J5Dee", 13));
            await("filter " + filters[i], "J5Dee", 19, first[i]);
        }
        // The first two clicks on 15 give A-Z and then Z-A; names are read from the listing slots
        // and checked for order.
        for (String sort : new String[]{"A-Z", "Z-A"}) {
            Host.click("J5Dee", 15);
            assertEquals("⚙ Sort: " + sort, Host.slotName("J5Dee", 15));
            Host.await("sorted " + sort, () -> isSorted(names("J5Dee"), sort.equals("A-Z")));
        }
        Host.click("J5Dee", 15);
        assertEquals("⚙ Sort: Default", Host.slotName("J5Dee", 15));

        // The quartz listed after the hub opened appears only after Refresh (16) is clicked, and
        // then first as the newest listing.
        Host.list(eve, "quartz", 4, 1.5);
        Host.click("J5Dee", 16);
        await("refresh", "J5Dee", 19, "4x Quartz");
    }

    /**
     * J6Filler's 18 wheat listings fill a whole page of 18 listing slots, so Browse has a page 2
     * to move to before the tab is changed.
     */
    @Test
    void j6_myListingsTabShowsOwnListingsAndRightClickCancelsIntoInbox() {
        ServerPlayer fay = Host.join("J6Fay");
        ServerPlayer filler = Host.join("J6Filler");
        for (int i = 0; i < 18; i++) Host.list(filler, "wheat", 1, 1);
        Host.list(fay, "gold_ingot", 2, 7);
        Host.list(fay, "redstone", 5, 3);
        Host.openHub("J6Fay");
        Host.click("J6Fay", 51); // Browse page 2; a new tab starts at page 1
        Host.await("page 2", () -> Host.slotName("J6Fay", 49).endsWith("Page 2"));
        // tabPoint(290, 268, 2, 1) gives left 95, top 1 and tab width 288/2=144, so x =
        // 95+1+144+72 = 312 and y = 1+1+24+11 = 37.
        Host.cmd("mouse J6Fay " + Host.tabPoint(290, 268, 2, 1));
        // The Page 1 check proves that the tab change reset the page.
        Host.await("My Listings tab", () -> Host.show("J6Fay").startsWith("Auction House [tab 1]")
                && Host.slotName("J6Fay", 49).equals("My Listings — Page 1")
                && Host.countSlots("J6Fay", LISTINGS, "Your listing") == 2);
        int redstone = Host.find("J6Fay", LISTINGS, "5x Redstone");
        assertEquals("5x Redstone | ──────────────── | Your listing | Price: $3.00 | Expires: 1d 23h "
                + "| ──────────────── | ▶ Right Click → Cancel listing", Host.slot("J6Fay", redstone));
        // The other 16 of the page's 18 slots hold the placeholder.
        assertEquals(16, Host.countSlots("J6Fay", LISTINGS, "No active listings"));

        // A right click cancels the listing and sends its item to the seller's inbox.
        Host.click("J6Fay", redstone, true);
        Host.awaitChat(fay, "Listing cancelled. Check your inbox.");
        Host.await("one listing left", () -> Host.show("J6Fay").startsWith("Auction House [tab 1]")
                && Host.countSlots("J6Fay", LISTINGS, "Your listing") == 1 && Host.find("J6Fay", LISTINGS, "2x Gold Ingot") == 19);
        Host.openInbox("J6Fay");
        // Slot 10 is the inbox's first entry slot; the reason names the item in brackets.
        assertTrue(Host.slot("J6Fay", 10).matches("5x Redstone .*Reason: Listing cancelled: \\[Redstone].*"),
                Host.slot("J6Fay", 10));
    }

    /**
     * Sell Item (10) opens Create Listing with the held diamonds in slot 0, and clicking them
     * marks them with ▶ as the stack to list.
     */
    @Test
    void j7_createListingWithNumpadQuantityAndWheel() {
        ServerPlayer gus = Host.join("J7Gus");
        Host.cmd("give J7Gus diamond 10");
        Host.openHub("J7Gus");
        Host.click("J7Gus", 10);
        assertTrue(Host.show("J7Gus").startsWith("Create Listing"));
        assertEquals("10x Diamond", Host.slot("J7Gus", 0));
        Host.click("J7Gus", 0);
        assertEquals("10x ▶ Diamond", Host.slot("J7Gus", 0));
        // 1 2 . 5 7 9(refused: two decimals) ⌫  -> 12.5
        for (int pad : new int[]{44, 45, 48, 42, 38, 40, 49}) Host.press("J7Gus", pad);
        // After 12.57 the 9 is refused and ⌫ removes the 7, leaving 12.5, shown as 12.50.
        assertEquals("12.50", Host.slotName("J7Gus", 37));
        Host.press("J7Gus", 51);        // 2
        Host.press("J7Gus", 51, true);  // 10 (capped at the stack)
        Host.press("J7Gus", 50, true);  // 1
        // Scrolled at (240,135), the middle of the 480x270 GUI: from 1, two steps up and one step
        // down leave the quantity at 2.
        Host.cmd("scroll J7Gus 240 135 1");
        Host.cmd("scroll J7Gus 240 135 1");
        Host.cmd("scroll J7Gus 240 135 -1"); // 2
        // 2 × $12.50 = $25.00; 5% tax on that is $1.25; the seller gets $25.00 − $1.25 = $23.75.
        assertTrue(Host.slot("J7Gus", 36).contains("Quantity: 2 / 10 | Price each: $12.50 | Total value: $25.00 "
                + "| Tax (5%): -$1.25 | You receive: +$23.75"), Host.slot("J7Gus", 36));

        Host.press("J7Gus", 53);
        Host.awaitChat(gus, "Listed 2x Diamond for $12.50 each!");
        Host.awaitHub("J7Gus");
        assertEquals(8, Host.held(gus, "diamond"));
        List<AuctionListing> mine = AuctionManager.get().getPlayerListings(gus.m_20148_(), 0).join();
        assertEquals(1, mine.size());
        AuctionListing l = mine.get(0);
        assertEquals(2, l.item().m_41613_());
        assertEquals(12.5, l.buyNowPrice(), 1e-9);
        // Tax is stored per unit, like the price: 5% of 12.50 = 0.625, not 5% of the $25.00 total.
        assertEquals(0.625, l.taxAmount(), 1e-9);
        assertEquals("ACTIVE", l.status());
        // 48 hours in milliseconds, 172,800,000.
        assertEquals(48L * 3600 * 1000, l.expiresAt() - l.listedAt());

        // the listing can't be stored: the diamond taken for it comes back
        Host.failWrites("J7Gus", true);
        // With inserts for seller J7Gus failing, the steps run again (select, 1 on pad 44,
        // confirm); the diamond taken is given back, so the count stays 8.
        Host.click("J7Gus", 10);
        Host.click("J7Gus", 0);
        Host.press("J7Gus", 44);
        Host.press("J7Gus", 53);
        Host.awaitChat(gus, "disk full");
        Host.failWrites("J7Gus", false);
        assertEquals(8, Host.held(gus, "diamond"));
    }

    /**
     * Ivy buys 3 of Hal's 10 iron ingots at $2.50 each.
     */
    @Test
    void j8_buyPartOfAListingPaysAndDeliversToInboxes() {
        ServerPlayer hal = Host.join("J8Hal");
        ServerPlayer ivy = Host.join("J8Ivy");
        String id = Host.list(hal, "iron_ingot", 10, 2.5);
        Host.openHub("J8Ivy");
        Host.click("J8Ivy", Host.find("J8Ivy", LISTINGS, "Seller: J8Hal"));
        assertTrue(Host.show("J8Ivy").startsWith("Buy Item"));
        assertEquals("Qty: 1 / 10", Host.slotName("J8Ivy", 22));
        Host.press("J8Ivy", 24, true); // 10
        Host.press("J8Ivy", 20, true); // 1
        Host.press("J8Ivy", 24);
        Host.press("J8Ivy", 24);       // 3
        assertEquals("Qty: 3 / 10", Host.slotName("J8Ivy", 22));
        assertEquals("$7.50", Host.slotName("J8Ivy", 31));

        Host.click("J8Ivy", 53);
        // press is not spaced, so this second confirm comes right after click; the balance of 500
        // − 7.50 = 492.50 shows that only one purchase went through.
        Host.press("J8Ivy", 53); // a quick second click buys nothing more
        Host.awaitChat(ivy, "Purchased 3x for $7.50! Check your inbox.");
        Host.awaitHub("J8Ivy");
        assertEquals(492.5, Host.balance(ivy), 1e-9);
        assertTrue(Host.slot("J8Ivy", Host.find("J8Ivy", LISTINGS, "Seller: J8Hal")).startsWith("7x Iron Ingot"));
        DatabaseManager db = MelroRel.getDatabase();
        // The 3 bought ingots go to the buyer's inbox and not into the inventory.
        assertEquals(3, db.getInbox(ivy.m_20148_()).join().get(0).item().m_41613_());
        // the seller is paid through the inbox: (2.50 - 0.125 tax) x 3
        assertEquals(500.0, Host.balance(hal), 1e-9);
        assertEquals(7.125, db.getInbox(hal.m_20148_()).join().get(0).coinAmount(), 1e-9);
        // Hal's listing, found by its id, now holds the 7 unsold ingots.
        assertEquals(7, db.getPlayerListings(hal.m_20148_(), 0, 18).join().stream()
                .filter(l -> l.id().equals(id)).findFirst().orElseThrow().item().m_41613_());
    }

    /**
     * Each refusal is read from chat, and the buyer is back at the hub afterwards: a $600 price
     * against May's $500, Lou buying from himself, a listing sold to Kit while May's Buy Item
     * screen is open, and a listing that expires while it is open.
     */
    @Test
    void j8_buyIsRefusedWithAReason() {
        ServerPlayer lou = Host.join("J8Lou");
        ServerPlayer may = Host.join("J8May");
        ServerPlayer other = Host.join("J8Kit");
        Host.list(lou, "lapis_lazuli", 1, 600);
        refused("J8May", "Seller: J8Lou", "insufficient funds");
        refused("J8Lou", "Seller: J8Lou", "can't buy your own listing");

        String sold = Host.list(lou, "bone", 1, 1);
        buyScreen("J8May", "1x Bone");
        // Kit buys the bone through the manager while May's screen still shows it, so May's
        // confirm meets a sold listing.
        AuctionManager.get().purchasePartial(sold, other.m_20148_(), "J8Kit", 1).join();
        confirmRefused(may, "already sold");

        // Stored by hand to expire 1.5 s from now; the test waits until that time has passed and
        // then confirms.
        long expires = System.currentTimeMillis() + 1500;
        Host.listRaw(lou.m_20148_(), "feather", 1, 1, expires);
        buyScreen("J8May", "1x Feather");
        Host.await("the listing expires", () -> System.currentTimeMillis() > expires);
        confirmRefused(may, "listing expired");
        assertEquals(500.0, Host.balance(may), 1e-9);
    }

    private static void refused(String buyer, String listing, String reason) {
        buyScreen(buyer, listing);
        confirmRefused(Host.get().player(buyer), reason);
    }

    private static void buyScreen(String buyer, String listing) {
        Host.openHub(buyer);
        Host.click(buyer, Host.find(buyer, LISTINGS, listing));
        assertTrue(Host.show(buyer).startsWith("Buy Item"));
    }

    private static void confirmRefused(ServerPlayer buyer, String reason) {
        // Confirm is slot 53 of Buy Item, clicked through Host.click so that it is spaced per
        // player.
        Host.click(buyer.m_7755_().getString(), 53);
        Host.awaitChat(buyer, "Failed: " + reason);
        Host.awaitHub(buyer.m_7755_().getString());
    }

    /**
     * Jo's inbox gets two cancelled stacks and one coin entry from Kim buying all 4 string at
     * $5.00: 4 × (5.00 − 0.25 tax) = $19.00, so the balance ends at 519.
     */
    @Test
    void j9_inboxClaimsItemsIntoInventoryOrDropsAndCoinsIntoBalance() {
        ServerPlayer jo = Host.join("J9Jo");
        ServerPlayer kim = Host.join("J9Kim");
        AuctionManager am = AuctionManager.get();
        am.cancelListing(Host.list(jo, "coal", 5, 1), jo.m_20148_()).join();
        am.cancelListing(Host.list(jo, "bamboo", 3, 1), jo.m_20148_()).join();
        am.purchasePartial(Host.list(jo, "string", 4, 5), kim.m_20148_(), "J9Kim", 4).join();
        Host.openHub("J9Jo");
        Host.openInbox("J9Jo");
        int coins = Host.find("J9Jo", Host.INBOX, "Coin Reward");
        // The Arrived time is checked only by its shape, a date and time in UTC.
        assertTrue(Host.slot("J9Jo", coins).matches("1x Coin Reward .*Reason: Sold: 4x \\[String] to J9Kim "
                + "\\| Arrived: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:.* UTC .*"), Host.slot("J9Jo", coins));

        claim(jo, "5x Coal", "Item claimed!");
        assertEquals(5, Host.held(jo, "coal"));
        Host.cmd("give J9Jo bamboo 62");
        // 2176 = 34 × 64, a full stack in each of those 34 slots.
        Host.cmd("give J9Jo oak_log 2176"); // fills the other 34 slots
        claim(jo, "3x Bamboo", "Item claimed!");
        // 2 fit onto the stack of 62, the 1 left is dropped
        assertEquals(64, Host.held(jo, "bamboo"));
        assertEquals(List.of("1 minecraft:bamboo"), jo.dropped.stream().map(Object::toString).toList());
        claim(jo, "Coin Reward", "Claimed $19.00");
        assertEquals(519.0, Host.balance(jo), 1e-9);

        Host.click("J9Jo", 49);
        Host.awaitHub("J9Jo");
    }

    private static void claim(ServerPlayer p, String entry, String told) {
        String name = p.m_7755_().getString();
        int slot = Host.find(name, Host.INBOX, entry);
        // -1 means the entry is not in the inbox at all, so the test fails at once instead of
        // clicking a wrong slot.
        assertNotEquals(-1, slot, entry);
        Host.click(name, slot);
        Host.awaitChat(p, told);
        // Waits until the entry leaves the client's view, so the next claim reads current slots.
        Host.await(entry + " leaves the inbox", () -> Host.find(name, Host.INBOX, entry) == -1);
    }

    /**
     * The listing is stored a second past its expiry, and runExpiry is run once and joined instead
     * of waiting for the scheduler.
     */
    @Test
    void j16_expiryReturnsTheItemToTheSellersInbox() {
        ServerPlayer rex = Host.join("J16Rex");
        Host.listRaw(rex.m_20148_(), "emerald", 2, 5, System.currentTimeMillis() - 1000);
        AuctionManager.get().runExpiry().join(); // what the 60 s scheduler runs
        assertTrue(AuctionManager.get().getPlayerListings(rex.m_20148_(), 0).join().isEmpty());
        Host.openHub("J16Rex");
        Host.openInbox("J16Rex");
        assertTrue(Host.slot("J16Rex", 10).matches("2x Emerald .*Reason: Listing expired: \\[Emerald].*"),
                Host.slot("J16Rex", 10));
    }

    // ── helpers ──

    private static void await(String what, String player, int slot, String text) {
        Host.await(what + ": slot " + slot + " shows " + text, () -> Host.slot(player, slot).contains(text));
    }

    /** Names of the listings on the hub page, in slot order. */
    private static List<String> names(String player) {
        List<String> out = new ArrayList<>();
        for (int s : LISTINGS) {
            String n = Host.slotName(player, s);
            // Blank slots and the empty-page placeholder are not listing names.
            if (!n.isEmpty() && !n.equals("No listings found")) out.add(n);
        }
        return out;
    }

    private static boolean isSorted(List<String> names, boolean ascending) {
        // Neighbours are compared with the brackets added because the order can differ from bare
        // names: "[Coal]" sorts after "[Coal Block]" since ']' is above ' ', while "Coal" sorts
        // before "Coal Block".
        for (int i = 1; i < names.size(); i++) {
            // the DB sorts by the display name, "[" + name + "]"
            int c = ("[" + names.get(i - 1) + "]").compareTo("[" + names.get(i) + "]");
            // Any pair out of order fails; equal names pass in either direction.
            if (ascending ? c > 0 : c < 0) return false;
        }
        // Fewer than two names never count as sorted, so await keeps polling until at least two
        // have loaded.
        return names.size() > 1;
    }
}
