/*
 * Bank tests reached from the hub's Send Money button: the overview's balance card and latest
 * entries, the Send tab's player list, numpad and refusals, and the History pages. The server is
 * shared, so other tests' players also appear in the Send list. select pages with Next until it
 * finds its target, and the paging test counts the online players when it runs.
 */
package tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrorel.auction.AuctionManager;
import com.melrorel.bank.BankManager;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** J10-J12: the Bank. */
class BankTest {
    /**
     * History shows 21 entries a page in these slots, three rows of seven.
     */
    static final int[] CONTENT = {19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33, 34, 37, 38, 39, 40, 41, 42, 43};
    /**
     * The Send tab shows up to seven players a page in these slots.
     */
    static final int[] PLAYERS = {19, 20, 21, 28, 29, 30, 37};

    /** From the hub, Send Money (53) opens the Bank; waits for its balance card and activity. */
    static void openBank(String name) {
        Host.openHub(name);
        Host.click(name, 53);
        // The wait ends only when slot 11 shows a dollar amount and no Loading... text is left.
        Host.await(name + "'s bank", () -> Host.show(name).startsWith("Bank [tab 0]")
                && Host.slot(name, 11).contains("$") && !Host.show(name).contains("Loading..."));
    }

    /** Switches the bank's tab by clicking the screen's tab bar (270x248, 3 tabs). */
    static void tab(String name, int tab) {
        // tabPoint(270, 248, 3, 1) gives left 105, top 11 and tab width 268/3 = 89, so "239 47"
        // for the Send tab.
        Host.cmd("mouse " + name + " " + Host.tabPoint(270, 248, 3, tab));
        Host.await(name + "'s tab " + tab, () -> Host.show(name).startsWith("Bank [tab " + tab + "]")
                && (tab == 1 ? !Host.slot(name, 15).isEmpty() : Host.slotName(name, 49).startsWith("Transaction History")));
    }

    /**
     * Olga buys Sam's 2 cod at $4.25 for $8.50 and deposits $10: 500 − 8.50 + 10 = $501.50.
     */
    @Test
    void j10_bankOverviewShowsBalanceAndLatestTransactions() {
        ServerPlayer olga = Host.join("J10Olga");
        ServerPlayer sam = Host.join("J10Sam");
        String id = Host.list(sam, "cod", 2, 4.25);
        AuctionManager.get().purchasePartial(id, olga.m_20148_(), "J10Olga", 2).join();
        BankManager.get().deposit(olga.m_20148_(), 10).join();
        openBank("J10Olga");
        assertEquals("$501.50", Host.slotName("J10Olga", 11));
        // the AH purchase is a debit: no "+"
        assertEquals(Set.of("+$10.00", "$8.50"), Set.of(Host.slotName("J10Olga", 19), Host.slotName("J10Olga", 20)));
        // Found by its amount, because the two entries are compared as a set with no fixed order.
        assertTrue(Host.slot("J10Olga", Host.find("J10Olga", CONTENT, "$8.50")).contains("AH Purchase"));
        // Only two transactions exist, so the third content slot is empty.
        assertEquals("", Host.slot("J10Olga", 21));
    }

    /**
     * The refusals come before any money moves: no player, no amount, then 999 against Lee's 500;
     * ✕ then clears the amount, and 2 5 types 25.
     */
    @Test
    void j11_sendMoneyToAnOnlinePlayerAndItsRefusals() {
        ServerPlayer lee = Host.join("J11Lee");
        ServerPlayer max = Host.join("J11Max");
        Host.join("J11Ned");
        openBank("J11Lee");
        tab("J11Lee", 1);
        Host.click("J11Lee", 53);
        Host.awaitChat(lee, "Select a player first.");
        select("J11Lee", "J11Max");
        Host.click("J11Lee", 53);
        Host.awaitChat(lee, "Enter an amount first.");
        keys("J11Lee", 25, 25, 25);            // 999
        Host.click("J11Lee", 53);
        Host.awaitChat(lee, "Insufficient funds.");
        keys("J11Lee", 52, 42, 33);            // ✕ 2 5
        assertTrue(Host.slot("J11Lee", 15).contains("To: J11Max | ──────────────── | Amount: $25.00"), Host.slot("J11Lee", 15));

        Host.click("J11Lee", 53);
        Host.awaitChat(lee, "Sent $25.00 to J11Max");
        Host.awaitChat(max, "J11Lee sent you $25.00");
        assertEquals(475.0, Host.balance(lee), 1e-9);
        // 500 − 25 for Lee, 500 + 25 for Max.
        assertEquals(525.0, Host.balance(max), 1e-9);
        Host.await("balance card", () -> Host.slotName("J11Lee", 11).equals("$475.00"));
        // Read from the client copy of slot 0; the await fails after 5 s if the item never
        // changes.
        Host.await("the border flashes green", () -> Host.clientItem(lee, 0) == Items.f_42181_);

        select("J11Lee", "J11Ned");
        keys("J11Lee", 41);
        // Ned leaves after being selected, so the send is refused as offline and no money moves.
        Host.cmd("leave J11Ned");
        Host.click("J11Lee", 53);
        Host.awaitChat(lee, "J11Ned is offline.");
        assertEquals(475.0, Host.balance(lee), 1e-9);

        // the credit can't be stored: the sender gets the money back
        select("J11Lee", "J11Max");
        // Keyed by Max's uuid, so only the credit to Max aborts with "disk full"; Lee's debit is
        // returned, leaving 475 and 525.
        Host.failWrites(max.m_20148_().toString(), true);
        Host.click("J11Lee", 53);
        Host.awaitChat(lee, "disk full");
        Host.failWrites(max.m_20148_().toString(), false);
        assertEquals(475.0, Host.balance(lee), 1e-9);
        assertEquals(525.0, Host.balance(max), 1e-9);
    }

    /**
     * 25 deposits of $1 give 21 entries on page 1 and 25 − 21 = 4 on page 2.
     */
    @Test
    void j12_historyPagesBy21WithNewerOlderAndBackToTheHub() {
        ServerPlayer oz = Host.join("J12Oz");
        for (int i = 0; i < 25; i++) BankManager.get().deposit(oz.m_20148_(), 1).join();
        openBank("J12Oz");
        tab("J12Oz", 2);
        assertEquals("Transaction History — Page 1", Host.slotName("J12Oz", 49));
        assertEquals(21, Host.countSlots("J12Oz", CONTENT, "+$1.00"));
        assertEquals("Newest page", Host.slotName("J12Oz", 47));
        assertEquals("▶ Older", Host.slotName("J12Oz", 51));

        Host.click("J12Oz", 51);
        Host.await("page 2", () -> Host.slotName("J12Oz", 49).endsWith("Page 2") && !Host.show("J12Oz").contains("Loading..."));
        assertEquals(4, Host.countSlots("J12Oz", CONTENT, "+$1.00"));
        assertEquals("◀ Newer", Host.slotName("J12Oz", 47));
        assertEquals("No more history", Host.slotName("J12Oz", 51));

        Host.click("J12Oz", 47);
        Host.await("page 1", () -> Host.slotName("J12Oz", 49).endsWith("Page 1") && !Host.show("J12Oz").contains("Loading..."));
        assertEquals(21, Host.countSlots("J12Oz", CONTENT, "+$1.00"));
        // On page 1, slot 47 has no newer page to go to, so a click on it leaves for the hub.
        Host.click("J12Oz", 47);
        Host.awaitHub("J12Oz");

        // from page 2 the screen's Hub button (under Newer's slot 47) goes to the hub
        openBank("J12Oz");
        tab("J12Oz", 2);
        Host.click("J12Oz", 51);
        Host.await("page 2", () -> Host.slotName("J12Oz", 49).endsWith("Page 2"));
        Host.cmd("mouse J12Oz 240 245");
        Host.awaitHub("J12Oz");
    }

    /**
     * others counts every online player except the sender, including players from earlier tests,
     * so page 2 expects min(7, others − 7).
     */
    @Test
    void sendTabListsOnlinePlayersSevenAPage() {
        for (int i = 1; i <= 8; i++) Host.join("PgSend" + i);
        Host.join("PgSender");
        int others = Host.get().server.m_6846_().m_11314_().size() - 1;
        openBank("PgSender");
        tab("PgSender", 1);
        assertEquals(7, players("PgSender"));
        assertEquals("▶ Next", Host.slotName("PgSender", 39));
        Host.click("PgSender", 39);
        assertEquals(Math.min(7, others - 7), players("PgSender"));
        assertEquals("◀ Previous", Host.slotName("PgSender", 38));
        Host.click("PgSender", 38);
        assertEquals(7, players("PgSender"));
    }

    private static int players(String name) {
        return Host.countSlots(name, PLAYERS, "Click to select");
    }

    /** Clicks the player in the Send tab's list, paging on with Next (39) until they show. */
    private static void select(String name, String target) {
        // At most 20 pages, 140 players, are searched.
        for (int page = 0; page < 20; page++) {
            // "x " + name + " |" matches the whole name, so "J11Max" does not match a player named
            // "J11Max2".
            int s = Host.find(name, PLAYERS, "x " + target + " |");
            if (s != -1) {
                Host.click(name, s);
                assertEquals("▶ " + target, Host.slotName(name, s));
                assertEquals("To: " + target, Host.slotName(name, 15));
                return;
            }
            // An empty Next slot means the last page was reached without finding the target.
            assertNotEquals("", Host.slot(name, 39), "no more players");
            Host.click(name, 39);
        }
    }

    private static void keys(String name, int... pads) {
        // Uses Host.click, so each pad click is spaced by the 200 ms rule.
        for (int pad : pads) Host.click(name, pad);
    }
}
