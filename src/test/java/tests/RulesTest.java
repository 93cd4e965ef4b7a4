/*
 * Tests the core rules directly through the managers and the database, without menus. It covers
 * the auction tax, partial purchases and each purchase result, bank bounds and overdraft errors,
 * and read isolation while a write is open. It also covers hub and inbox paging and the item
 * serializer's formats and rejects. Most tests make their own accounts through account, so
 * balances start at 500.
 */
package tests;

import static com.melrorel.database.DatabaseManager.PurchaseResult.ALREADY_SOLD;
import static com.melrorel.database.DatabaseManager.PurchaseResult.EXPIRED;
import static com.melrorel.database.DatabaseManager.PurchaseResult.INSUFFICIENT_FUNDS;
import static com.melrorel.database.DatabaseManager.PurchaseResult.NOT_FOUND;
import static com.melrorel.database.DatabaseManager.PurchaseResult.NO_ACCOUNT;
import static com.melrorel.database.DatabaseManager.PurchaseResult.OWN_LISTING;
import static com.melrorel.database.DatabaseManager.PurchaseResult.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tests.Host.LISTINGS;

import com.melrorel.MelroRel;
import com.melrorel.auction.AuctionManager;
import com.melrorel.bank.BankManager;
import com.melrorel.database.DatabaseManager;
import com.melrorel.database.DatabaseManager.InboxEntry;
import com.melrorel.util.ItemSerializer;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.sqlite.Function;

/** The rules the jobs rest on. */
class RulesTest {

    /**
     * Starts the host if needed and creates an account under a random UUID, blocking on join so
     * that later calls see it; each call gives a separate account.
     */
    private static UUID account(String name) {
        Host.get();
        UUID id = UUID.randomUUID();
        MelroRel.getDatabase().ensureAccount(id, name).join();
        return id;
    }

    @Test
    void taxIsFivePercentWithAOneCentFloor() {
        Host.get();
        AuctionManager am = AuctionManager.get();
        // Tax is 5% of the price, so 100 gives 5.00 and 1 gives 0.05. Below 0.20 the 5% falls
        // under one cent, and the 0.01 floor applies, even at 0.
        assertEquals(5.0, am.calculateTax(100), 1e-9);
        assertEquals(0.05, am.calculateTax(1), 1e-9);
        assertEquals(0.01, am.calculateTax(0.10), 1e-9); // 0.005 is raised
        assertEquals(0.01, am.calculateTax(0), 1e-9);
    }

    @Test
    void partialPurchaseChargesPerUnitAndReportsEveryResult() {
        DatabaseManager db = MelroRel.getDatabase();
        AuctionManager am = AuctionManager.get();
        UUID seller = account("PrSeller"), buyer = account("PrBuyer");
        String id = am.createListing(seller, "PrSeller", Host.stack("gunpowder", 10), 2.5).join();

        // Buying 4 of 10 at 2.5 charges 10, leaving the buyer 490 and the listing with 6.
        assertEquals(SUCCESS, am.purchasePartial(id, buyer, "PrBuyer", 4).join());
        assertEquals(490.0, Host.balance(buyer), 1e-9);
        assertEquals(6, db.getPlayerListings(seller, 0, 18).join().get(0).item().m_41613_());
        // A quantity above what is left buys only the remaining 6, charging 15 and emptying the
        // listing.
        assertEquals(SUCCESS, am.purchasePartial(id, buyer, "PrBuyer", 100).join()); // the 6 left
        assertEquals(475.0, Host.balance(buyer), 1e-9);
        assertTrue(db.getPlayerListings(seller, 0, 18).join().isEmpty());
        // Each purchase delivers its own inbox stack, so the buyer has a 4 and a 6, sorted largest
        // first so the comparison is stable.
        assertEquals(List.of(6, 4), db.getInbox(buyer).join().stream().map(e -> e.item().m_41613_()).sorted((a, b) -> b - a).toList());
        // the seller's coins are (price - tax) per unit: 2.375 x 4 and x 6
        assertEquals(23.75, db.getInbox(seller).join().stream().mapToDouble(InboxEntry::coinAmount).sum(), 1e-9);
        // The seller's balance stays at 500 because sale proceeds go to the inbox as coins, not
        // straight to the account.
        assertEquals(500.0, Host.balance(seller), 1e-9);

        assertEquals(ALREADY_SOLD, am.purchasePartial(id, buyer, "PrBuyer", 1).join());
        assertEquals(NOT_FOUND, am.purchasePartial("no-such-id", buyer, "PrBuyer", 1).join());
        // A listing made with a time one second in the past reports EXPIRED instead of being
        // bought.
        String old = Host.listRaw(seller, "slime_ball", 1, 1, System.currentTimeMillis() - 1000);
        assertEquals(EXPIRED, am.purchasePartial(old, buyer, "PrBuyer", 1).join());
        String dear = am.createListing(seller, "PrSeller", Host.stack("blaze_rod", 10), 100).join();
        assertEquals(OWN_LISTING, am.purchasePartial(dear, seller, "PrSeller", 1).join());
        assertEquals(NO_ACCOUNT, am.purchasePartial(dear, UUID.randomUUID(), "Nobody", 1).join());
        assertEquals(INSUFFICIENT_FUNDS, am.purchasePartial(dear, buyer, "PrBuyer", 5).join()); // 500 > 475
        assertEquals(475.0, Host.balance(buyer), 1e-9);
        // 4 at 100 costs 400, leaving 475 - 400 = 75.
        assertEquals(SUCCESS, am.purchasePartial(dear, buyer, "PrBuyer", 4).join());         // 400
        assertEquals(75.0, Host.balance(buyer), 1e-9);
    }

    @Test
    void bankRejectsOutOfBoundAmountsAndDebitsBeyondTheBalance() {
        UUID a = account("BkA"), b = account("BkB");
        BankManager bank = BankManager.get();
        // Bound checks throw at once, outside the future, so no join is needed. The amounts sit
        // just outside the range, and NaN is refused as well.
        assertThrows(IllegalArgumentException.class, () -> bank.deposit(a, 0.009));
        assertThrows(IllegalArgumentException.class, () -> bank.withdraw(a, 1_000_000.01));
        assertThrows(IllegalArgumentException.class, () -> bank.sendTo(a, b, 0, "BkB", "BkA"));
        assertThrows(IllegalArgumentException.class, () -> bank.deposit(a, Double.NaN));
        // The bounds themselves are accepted: MIN_TRANSACTION adds 0.01 to 500 and MAX_TRANSACTION
        // adds 1,000,000.
        assertEquals(500.01, bank.deposit(a, BankManager.MIN_TRANSACTION).join(), 1e-9);
        assertEquals(1_000_500.01, bank.deposit(a, BankManager.MAX_TRANSACTION).join(), 1e-6);

        // Overdrafts pass the bound checks and fail inside the future, so they surface as a
        // CompletionException wrapping InsufficientFundsException, carrying the balance 500 and
        // the 500.01 asked for.
        CompletionException e = assertThrows(CompletionException.class, () -> bank.withdraw(b, 500.01).join());
        DatabaseManager.InsufficientFundsException cause =
                assertInstanceOf(DatabaseManager.InsufficientFundsException.class, e.getCause());
        assertEquals(500.0, cause.balance, 1e-9);
        assertEquals(500.01, cause.required, 1e-9);
        e = assertThrows(CompletionException.class, () -> bank.sendTo(b, a, 600, "BkA", "BkB").join());
        assertInstanceOf(DatabaseManager.InsufficientFundsException.class, e.getCause());
        assertEquals(500.0, Host.balance(b), 1e-9);
        assertEquals(1_000_500.01, Host.balance(a), 1e-6);
        // A debit equal to the whole balance is allowed and leaves exactly 0.
        assertEquals(0.0, bank.withdraw(b, 500).join(), 1e-9);
    }

    @Test
    void readsSeeOnlyCommittedDataWhileAWriteIsOpen() throws Exception {
        UUID id = account("RdOpen");
        DatabaseManager db = MelroRel.getDatabase();
        // Reflection reaches the private connection the manager writes through, so the function
        // and trigger are set on that same connection.
        Field f = DatabaseManager.class.getDeclaredField("connection");
        f.setAccessible(true);
        Connection writer = (Connection) f.get(db);
        CountDownLatch inside = new CountDownLatch(1), release = new CountDownLatch(1);
        // holds the credit's transaction open after its balance update, before the commit
        Function.create(writer, "hold_tx", new Function() {
            // Runs inside the writer's open transaction. It signals that the update has happened,
            // blocks up to 10 seconds until released, then returns 0 for the trigger's SELECT.
            @Override protected void xFunc() throws SQLException {
                inside.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                result(0);
            }
        });
        try (Statement st = writer.createStatement()) {
            // A TEMP trigger lives only on this connection, and the WHEN clause limits the hold to
            // the log row whose reference is 'hold', so other writes are not held.
            st.execute("CREATE TEMP TRIGGER hold_tx AFTER INSERT ON transaction_log "
                    + "WHEN NEW.reference = 'hold' BEGIN SELECT hold_tx(); END");
        }
        CompletableFuture<Double> credit = db.addBalance(id, 100, "hold");
        try {
            // While the credit is held, the balance read must still give the committed 500, and
            // must answer within 2 seconds instead of waiting for the writer.
            assertTrue(inside.await(5, TimeUnit.SECONDS));
            assertEquals(500.0, db.getBalance(id).get(2, TimeUnit.SECONDS), 1e-9);
        } finally {
            // Released in finally, so a failed assertion does not leave the writer blocked for the
            // full 10 seconds.
            release.countDown();
        }
        assertEquals(600.0, credit.join(), 1e-9);
        try (Statement st = writer.createStatement()) {
            st.execute("DROP TRIGGER hold_tx");
        }
        assertEquals(600.0, Host.balance(id), 1e-9);
    }

    @Test
    void hubPagesThroughAllListingsBy18() {
        ServerPlayer seller = Host.join("PgSeller");
        // Twenty listings ensure at least two pages of 18.
        for (int i = 1; i <= 20; i++) Host.list(seller, "cocoa_beans", 1, i);
        Host.join("PgHub");
        // The active count is taken before the hub opens, as the total the pages must add up to.
        int active = MelroRel.getDatabase().countActiveListings().join();
        Host.openHub("PgHub");
        assertEquals(18, listed("PgHub"));
        assertEquals("No previous page", Host.slotName("PgHub", 47));

        int seen = 18;
        // Follows Next Page while slot 51 offers it, waiting for the page label in slot 49 before
        // counting each page.
        for (int page = 2; Host.slotName("PgHub", 51).equals("▶ Next Page"); page++) {
            Host.click("PgHub", 51);
            String label = "Page " + page;
            Host.await(label, () -> Host.slotName("PgHub", 49).endsWith(label));
            assertEquals("◀ Previous Page", Host.slotName("PgHub", 47));
            seen += listed("PgHub");
        }
        // the pages of 18 show every active listing, none skipped
        assertEquals(active, seen);

        // From the last page, one step back reaches a page that is not the last, so it must hold a
        // full 18.
        Host.click("PgHub", 47);
        Host.await("back a page", () -> listed("PgHub") == 18);
    }

    /**
     * Counts the listing slots that hold something, treating slots labelled No listings found as
     * empty.
     */
    private static int listed(String name) {
        return LISTINGS.length - Host.countSlots(name, LISTINGS, "No listings found");
    }

    @Test
    void inboxPagesBy28() {
        ServerPlayer p = Host.join("PgInbox");
        // Thirty listings already past their time are expired by runExpiry, which returns them to
        // the seller's inbox as 1x Ink Sac items.
        for (int i = 0; i < 30; i++) Host.listRaw(p.m_20148_(), "ink_sac", 1, 1, System.currentTimeMillis() - 1000);
        AuctionManager.get().runExpiry().join();
        Host.openHub("PgInbox");
        Host.openInbox("PgInbox");
        // 30 items split into 28 on page one and 2 on page two; paging back restores the full 28.
        assertEquals(28, Host.countSlots("PgInbox", Host.INBOX, "1x Ink Sac"));
        Host.click("PgInbox", 51);
        Host.await("page 2 shows the other 2", () -> Host.countSlots("PgInbox", Host.INBOX, "1x Ink Sac") == 2);
        Host.click("PgInbox", 47);
        Host.await("page 1 again", () -> Host.countSlots("PgInbox", Host.INBOX, "1x Ink Sac") == 28);
    }

    @Test
    void itemSerializerRoundTripsBinaryAndSnbtAndRejectsBadInput() {
        ItemStack named = new ItemStack(Items.f_42415_, 5);
        named.m_41714_(Component.m_237113_("Shiny"));
        // The serialized form is an SNBT part, the ||NBT|| delimiter, then a binary part; cut > 0
        // means the delimiter comes after a non-empty first part.
        String s = ItemSerializer.serialize(named);
        int cut = s.indexOf("||NBT||");
        assertTrue(cut > 0, s);
        ItemStack back = ItemSerializer.deserialize(s).orElseThrow();
        assertSame(Items.f_42415_, back.m_41720_());
        assertEquals(5, back.m_41613_());
        assertEquals("Shiny", back.m_41786_().getString());
        // the binary part is read, whatever precedes the delimiter
        assertEquals(5, ItemSerializer.deserialize("junk||NBT||" + s.substring(cut + 7) + "\n").orElseThrow().m_41613_());
        // plain SNBT
        assertEquals("Shiny", ItemSerializer.deserialize(s.substring(0, cut)).orElseThrow().m_41786_().getString());
        assertEquals(3, ItemSerializer.deserialize("{id:\"minecraft:diamond\",Count:3b}").orElseThrow().m_41613_());

        // Each bad input returns an empty Optional instead of throwing: null, blank, text that is
        // not SNBT, an unknown item id, or an unreadable binary part.
        for (String bad : new String[]{null, "", "  ", "not nbt", "{id:\"minecraft:nothing\",Count:1b}", "x||NBT||%%"})
            assertTrue(ItemSerializer.deserialize(bad).isEmpty(), bad);
        // a name holding the delimiter reads back too
        named.m_41714_(Component.m_237113_("a||NBT||b"));
        assertEquals("a||NBT||b", ItemSerializer.deserialize(ItemSerializer.serialize(named))
                .orElseThrow().m_41786_().getString());
        // Serializing, unlike reading, throws IllegalArgumentException for null and for
        // ItemStack.f_41583_.
        assertThrows(IllegalArgumentException.class, () -> ItemSerializer.serialize(null));
        assertThrows(IllegalArgumentException.class, () -> ItemSerializer.serialize(ItemStack.f_41583_));
    }
}
