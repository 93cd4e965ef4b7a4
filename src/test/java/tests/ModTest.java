/*
 * Checks the mod from loading to first login. The seven menu types, the network channel and the
 * key mapping are registered, and each open call gives the player the matching client screen. The
 * SQLite database holds exactly the four expected tables, and the mod logs its ready lines and
 * runs its animation, again after a server stop and start. A first login gets a $500 account whose
 * balance survives leaving and rejoining.
 */
package tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ExampleHost;

import com.melrorel.MelroRel;
import com.melrorel.auction.AuctionListing;
import com.melrorel.bank.BankManager;
import com.melrorel.client.screen.BankScreen;
import com.melrorel.client.screen.BuyConfirmScreen;
import com.melrorel.client.screen.CreateListingScreen;
import com.melrorel.client.screen.HubScreen;
import com.melrorel.client.screen.InboxScreen;
import com.melrorel.client.screen.SellItemScreen;
import com.melrorel.client.screen.ShopScreen;
import com.melrorel.gui.AnimationEngine;
import com.melrorel.gui.GuiManager;
import com.melrorel.network.ModNetwork;
import com.melrorel.shop.ShopManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;
import org.sqlite.SQLiteConfig;

/** J1 mod loads, J2 server start, J3 login. */
class ModTest {

    @Test
    void j1_modRegistersMenusChannelKeyAndScreens() {
        ExampleHost host = Host.get();
        for (String id : new String[]{"hub", "bank", "inbox", "create_listing", "buy_confirm", "shop", "sell_item"})
            assertNotNull(ForgeRegistries.MENU_TYPES.getValue(new ResourceLocation("melrorel", id)), id);
        assertEquals(new ResourceLocation("melrorel", "main"), ModNetwork.CHANNEL.getName());
        assertEquals(2, ModNetwork.CHANNEL.messageCount());
        assertTrue(host.mods.getKeyMappings().stream().anyMatch(k -> k.getKeyCode() == 74), "key J");

        ServerPlayer p = Host.join("J1Ann");
        AuctionListing l = new AuctionListing("x", p.m_20148_(), "J1Ann", Host.stack("coal", 2), 1, 0.05,
                "ACTIVE", 0, Long.MAX_VALUE);
        // A LinkedHashMap keeps the opens in insertion order; each Supplier runs only inside the
        // loop, on the server thread, and its client screen is checked right after it.
        Map<Supplier<?>, Class<?>> opens = new LinkedHashMap<>();
        opens.put(() -> GuiManager.openHub(p), HubScreen.class);
        opens.put(() -> GuiManager.openBank(p), BankScreen.class);
        opens.put(() -> GuiManager.openInbox(p), InboxScreen.class);
        opens.put(() -> GuiManager.openCreateListing(p), CreateListingScreen.class);
        opens.put(() -> GuiManager.openBuyConfirm(p, l), BuyConfirmScreen.class);
        opens.put(() -> GuiManager.openShop(p), ShopScreen.class);
        opens.put(() -> GuiManager.openSellItem(p, ShopManager.getById("coal")), SellItemScreen.class);
        opens.forEach((open, screen) -> {
            host.onServer(open::get);
            assertInstanceOf(screen, p.client.screen);
        });
        // Leaves the player with no open menu once all seven screens are checked.
        Host.cmd("close J1Ann");
    }

    @Test
    void j2_serverStartCreatesDatabaseAndStartsTheMod() throws Exception {
        Host.get();
        File db = new File(Host.DIR, "data/melrorel/melrorel.db");
        assertTrue(db.isFile(), db + " exists");
        // The file is opened read-only, so the check cannot change the database the running mod is
        // using.
        SQLiteConfig ro = new SQLiteConfig();
        ro.setReadOnly(true);
        Set<String> tables = new TreeSet<>();
        // sqlite_master lists every schema object; keeping type 'table' and dropping SQLite's
        // internal names leaves the mod's own tables, sorted by the TreeSet.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath(), ro.toProperties());
             ResultSet rs = c.createStatement().executeQuery(
                     "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'")) {
            while (rs.next()) tables.add(rs.getString(1));
        }
        assertEquals(Set.of("auction_listings", "player_accounts", "player_inbox", "transaction_log"), tables);
        assertTrue(MelroRel.isReady());
        assertTrue(Host.LOG.stream().anyMatch(s -> s.contains("Press J")), "load log says Press J");
        assertTrue(Host.LOG.stream().anyMatch(s -> s.startsWith("MelroRel ready!")), "ready log");
        // Records the current frame, so the wait passes only after the engine has advanced at
        // least once.
        int frame = AnimationEngine.get().getFrame();
        Host.await("the animation runs", () -> AnimationEngine.get().getFrame() > frame);

        // the server stops and another starts in the same game (a second world): ready again
        ExampleHost host = Host.get();
        // Counts the ready lines so far; the restart must add exactly one, so startup runs once
        // per start.
        long readies = Host.LOG.stream().filter(s -> s.startsWith("MelroRel ready!")).count();
        // Both events are posted back to back in one server task, stop before start.
        host.onServer(() -> {
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(host.server));
            MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(host.server));
        });
        assertTrue(MelroRel.isReady());
        assertEquals(readies + 1, Host.LOG.stream().filter(s -> s.startsWith("MelroRel ready!")).count());
        int again = AnimationEngine.get().getFrame();
        Host.await("the animation runs again", () -> AnimationEngine.get().getFrame() > again);
    }

    @Test
    void j3_loginGivesAnAccountOf500AndALaterLoginKeepsTheBalance() {
        ServerPlayer p = Host.join("J3Bea");
        Host.openHub("J3Bea");
        assertEquals("$500.00", Host.slotName("J3Bea", 11));
        // 500 - 120 leaves 380 before the player leaves.
        BankManager.get().withdraw(p.m_20148_(), 120).join();
        Host.cmd("leave J3Bea");
        // A deposit of 20 returns 400 only if the rejoin kept 380; a fresh account would give 520.
        Host.join("J3Bea");
        // the write queued after the second login's account call sees the kept balance
        assertEquals(400.0, BankManager.get().deposit(p.m_20148_(), 20).join(), 1e-9);
    }
}
