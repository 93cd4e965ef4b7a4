package tests;

import static org.junit.jupiter.api.Assertions.fail;

import example.ExampleHost;

import com.melrorel.MelroRel;
import com.melrorel.auction.AuctionListing;
import com.melrorel.auction.AuctionManager;
import com.melrorel.bank.BankManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.sqlite.SQLiteConfig;

/** The one host all tests share, each with its own player names. */
final class Host {
    static final File DIR = new File("target/test-server");
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    private static ExampleHost host;
    private static final Map<String, Long> lastClick = new ConcurrentHashMap<>();

    /** The hub's 18 listing slots. */
    static final int[] LISTINGS = {19, 20, 21, 22, 23, 24, 28, 29, 30, 31, 32, 33, 37, 38, 39, 40, 41, 42};
    /** The inbox's 28 entry slots. */
    static final int[] INBOX = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};

    private Host() {}

    static synchronized ExampleHost get() {
        if (host != null) return host;
        try {
            if (DIR.exists()) try (Stream<Path> s = Files.walk(DIR.toPath())) {
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            AbstractAppender a = new AbstractAppender("tests", null, null, true, Property.EMPTY_ARRAY) {
                @Override public void append(LogEvent e) { LOG.add(e.getMessage().getFormattedMessage()); }
            };
            a.start();
            ctx.getConfiguration().getRootLogger().addAppender(a, null, null);
            ctx.updateLoggers();
            host = ExampleHost.start(DIR);
            return host;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs one example command. */
    static String cmd(String line) {
        try {
            return get().command(line);
        } catch (Exception e) {
            throw new IllegalStateException(line, e);
        }
    }

    /** A player joins and has their account. */
    static ServerPlayer join(String name) {
        cmd("join " + name);
        ServerPlayer p = get().player(name);
        await(name + "'s account", () -> balance(p) > 0);
        return p;
    }

    /** A click on a slot of the open menu, spaced from the player's last one (the 200 ms rule). */
    static void click(String name, int slot, boolean right) {
        long wait = lastClick.getOrDefault(name, 0L) + 220 - System.currentTimeMillis();
        if (wait > 0) sleep(wait);
        cmd("click " + name + " " + slot + (right ? " right" : ""));
        lastClick.put(name, System.currentTimeMillis());
    }

    static void click(String name, int slot) { click(name, slot, false); }

    /** A click on a slot the menu does not throttle (no spacing needed). */
    static void press(String name, int slot, boolean right) {
        cmd("click " + name + " " + slot + (right ? " right" : ""));
    }

    static void press(String name, int slot) { press(name, slot, false); }

    /** The player presses J and the hub shows. */
    static void openHub(String name) {
        cmd("key " + name);
        awaitHub(name);
    }

    /** Waits until the client shows the hub with its listings loaded. */
    static void awaitHub(String name) {
        await(name + "'s hub", () -> show(name).startsWith("Auction House") && slots(name).containsKey(19));
    }

    /** Hub button 48 opens the inbox; waits until its entries are loaded. */
    static void openInbox(String name) {
        click(name, 48);
        await(name + "'s inbox", () -> show(name).startsWith("Inbox") && !show(name).contains("Loading..."));
    }

    /** The open menu as the client has it (ExampleHost.show). */
    static String show(String name) { return cmd("show " + name); }

    /** The client's named slots as show prints them ("count x name | lore..."), spaces collapsed. */
    static Map<Integer, String> slots(String name) {
        Map<Integer, String> m = new HashMap<>();
        for (String line : show(name).split("\n")) {
            int colon = line.indexOf(": ");
            if (colon > 0 && line.substring(0, colon).matches("\\d+"))
                m.put(Integer.parseInt(line.substring(0, colon)), line.substring(colon + 2).replaceAll("\\s+", " "));
        }
        return m;
    }

    static String slot(String name, int i) { return slots(name).getOrDefault(i, ""); }

    /** The first of the slots whose text contains what, or -1. */
    static int find(String name, int[] slots, String what) {
        Map<Integer, String> m = slots(name);
        for (int i : slots) if (m.getOrDefault(i, "").contains(what)) return i;
        return -1;
    }

    /** How many of the slots have a text containing what. */
    static int countSlots(String name, int[] slots, String what) {
        Map<Integer, String> m = slots(name);
        int n = 0;
        for (int i : slots) if (m.getOrDefault(i, "").contains(what)) n++;
        return n;
    }

    /** The slot's name only (without count and lore). */
    static String slotName(String name, int i) {
        String s = slot(name, i);
        if (s.isEmpty()) return "";
        s = s.substring(s.indexOf("x ") + 2);
        int bar = s.indexOf(" | ");
        return bar < 0 ? s : s.substring(0, bar);
    }

    /** The item in a slot of the player's client copy of the open menu. */
    static Item clientItem(ServerPlayer p, int slot) {
        Item[] out = new Item[1];
        get().onServer(() -> out[0] = p.client.screen.m_6330_().f_38839_.get(slot).m_7993_().m_41720_());
        return out[0];
    }

    static String chat(ServerPlayer p) {
        StringBuilder sb = new StringBuilder();
        for (Component c : p.chat) sb.append(c.getString()).append('\n');
        return sb.toString().replaceAll("§.", "");
    }

    static void awaitChat(ServerPlayer p, String text) {
        await(p.m_7755_().getString() + " is told '" + text + "'", () -> chat(p).contains(text));
    }

    static double balance(ServerPlayer p) { return balance(p.m_20148_()); }

    static double balance(UUID id) { return BankManager.get().getBalance(id).join(); }

    /** How many of the item the player holds. */
    static int held(ServerPlayer p, String id) {
        Item item = Item.byId("minecraft:" + id);
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            ItemStack s = p.m_150109_().m_8020_(i);
            if (s.m_41720_() == item) n += s.m_41613_();
        }
        return n;
    }

    static ItemStack stack(String id, int count) { return new ItemStack(Item.byId("minecraft:" + id), count); }

    /** Lists an item for the seller straight through the manager; returns the listing id. */
    static String list(ServerPlayer seller, String id, int count, double price) {
        return AuctionManager.get().createListing(seller.m_20148_(), seller.m_7755_().getString(),
                stack(id, count), price).join();
    }

    /** An ACTIVE listing built by hand (e.g. already past its expiry). */
    static String listRaw(UUID seller, String id, int count, double price, long expiresAt) {
        String lid = UUID.randomUUID().toString();
        MelroRel.getDatabase().createListing(new AuctionListing(lid, seller, "Someone",
                stack(id, count), price, AuctionManager.get().calculateTax(price), "ACTIVE",
                System.currentTimeMillis(), expiresAt)).join();
        return lid;
    }

    /**
     * Makes the database refuse, as a full disk would, new listings of the seller named key and
     * balance changes of the account whose uuid is key; on=false lifts it and leaves no trace.
     */
    static void failWrites(String key, boolean on) {
        SQLiteConfig config = new SQLiteConfig();
        config.setBusyTimeout(5000);
        String url = "jdbc:sqlite:" + new File(DIR, "data/melrorel/melrorel.db").getAbsolutePath();
        try (Connection c = DriverManager.getConnection(url, config.toProperties()); Statement st = c.createStatement()) {
            if (!on) {
                st.execute("DROP TRIGGER IF EXISTS test_fail_listing");
                st.execute("DROP TRIGGER IF EXISTS test_fail_account");
                st.execute("DROP TABLE IF EXISTS test_fail");
                return;
            }
            st.execute("CREATE TABLE IF NOT EXISTS test_fail(key TEXT)");
            st.execute("CREATE TRIGGER IF NOT EXISTS test_fail_listing BEFORE INSERT ON auction_listings WHEN "
                    + "NEW.seller_name IN (SELECT key FROM test_fail) BEGIN SELECT RAISE(ABORT, 'disk full'); END");
            st.execute("CREATE TRIGGER IF NOT EXISTS test_fail_account BEFORE UPDATE ON player_accounts WHEN "
                    + "NEW.uuid IN (SELECT key FROM test_fail) BEGIN SELECT RAISE(ABORT, 'disk full'); END");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO test_fail VALUES (?)")) {
                ps.setString(1, key);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The GUI point in the middle of tab idx of a screen's tab bar (GUI 480x270, screen centred). */
    static String tabPoint(int imageW, int imageH, int tabs, int idx) {
        int left = (480 - imageW) / 2, top = (270 - imageH) / 2;
        int w = imageW - 2, tw = w / tabs;
        return (left + 1 + idx * tw + tw / 2) + " " + (top + 1 + 24 + 11);
    }

    /** Polls the condition every 50 ms for up to 5 s. */
    static void await(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 5000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
