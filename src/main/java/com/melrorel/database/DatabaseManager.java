/*
 * Stores a game economy and auction house in one SQLite file, and returns every operation as a
 * CompletableFuture. All writes run on one daemon thread over `connection`. Writes with several
 * statements follow the same pattern: beginWrite, the statements, then commit; on error they call
 * safeRollback, and finally safeAutoCommit restores autocommit. Reads run on four threads over a
 * second connection, readConnection, which sees only committed data. Both connections are null
 * until init's future completes, so callers must wait for it first. Listing items and seller
 * proceeds are delivered as player_inbox rows, while balance changes and sales append rows to
 * transaction_log.
 */
package com.melrorel.database;

import com.melrorel.auction.AuctionListing;
import com.melrorel.util.ItemSerializer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.minecraft.world.item.ItemStack;

import org.sqlite.SQLiteConfig;

/**
 * DatabaseManager — All SQLite operations for MelroRel.
 *
 * Connection model:
 *   One write connection. Writes run on a single-threaded writeExecutor —
 *   SQLite only allows one writer at a time. All balance mutations go through this.
 *   Reads run on a pool of 4 threads over a connection of their own, so they see
 *   only committed data.
 *
 * Starting balance for new players: $500.
 */
public class DatabaseManager {

    /**
     * Named logger for init and shutdown notices and for failure messages in getBalance,
     * ensureAccount, purchaseListing and purchasePartial; the other methods only rethrow.
     */
    private static final Logger LOG = Logger.getLogger("MelroRel-DB");

    /**
     * Write connection, used only by tasks on writeExecutor. Its autocommit flag is switched per
     * transaction, so statements from another thread would run inside whatever transaction the
     * writer has open.
     */
    private Connection connection;
    /** Used by the reads alone; in WAL mode it sees the last commit while a write is open. */
    private Connection readConnection;

    // Single writer — serialises all balance mutations, prevents race conditions
    private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor(r -> {
        // A single thread gives the ordering every write relies on: a transaction runs from
        // beginWrite to safeAutoCommit before the next queued task starts.
        Thread t = new Thread(r, "MelroRel-DB-Writer");
        // As a daemon thread, it does not keep the JVM alive if shutdown is never called.
        t.setDaemon(true);
        return t;
    });

    // Small reader pool for concurrent reads
    private final ExecutorService readExecutor = Executors.newFixedThreadPool(4, r -> {
        // Four daemon reader threads share readConnection. They are not ordered against the
        // writer, so a read can run before a write that was queued earlier.
        Thread t = new Thread(r, "MelroRel-DB-Reader");
        t.setDaemon(true);
        return t;
    });

    // ── Constants ──

    /** New-player starting balance */
    private static final double STARTING_BALANCE = 500.0;

    // ── Init ──

    public CompletableFuture<Void> init(File dataDir) {
        // Runs on writeExecutor, so it is queued ahead of any write submitted after it. Reads use
        // another executor and get no such ordering, so they must wait for this future.
        return CompletableFuture.runAsync(() -> {
            try {
                // Creates missing parent directories; an existing directory is left as it is.
                dataDir.mkdirs();
                File dbFile = new File(dataDir, "melrorel.db");

                SQLiteConfig config = new SQLiteConfig();
                // WAL lets readConnection read the last committed state while the writer holds an
                // open transaction, which is what the read methods depend on.
                config.setJournalMode(SQLiteConfig.JournalMode.WAL); // Write-Ahead Logging
                // With WAL, NORMAL syncs at checkpoints rather than at every commit.
                config.setSynchronous(SQLiteConfig.SynchronousMode.NORMAL);
                config.enforceForeignKeys(true);
                // A connection that meets a lock waits up to 5000 ms before the statement fails
                // with a busy error.
                config.setBusyTimeout(5000);

                // The same properties are applied to both connections, so the reader also gets
                // WAL, the busy timeout and foreign-key enforcement.
                connection = DriverManager.getConnection(
                        "jdbc:sqlite:" + dbFile.getAbsolutePath(),
                        config.toProperties()
                );

                // The schema is created on the write connection before the read connection opens,
                // so no read query can meet a missing table.
                createTables();
                readConnection = DriverManager.getConnection(
                        "jdbc:sqlite:" + dbFile.getAbsolutePath(),
                        config.toProperties()
                );
                LOG.info("[MelroRel] Database initialised at: " + dbFile.getAbsolutePath());

            } catch (SQLException e) {
                // The future completes exceptionally with this exception as its cause. Nothing
                // resets `connection`, so a failed init leaves the manager unusable.
                throw new RuntimeException("Failed to initialise database", e);
            }
        }, writeExecutor);
    }

    /**
     * Idempotent through IF NOT EXISTS. Existing tables are never altered, so a column added to a
     * CREATE here will not appear in a database file that already exists.
     */
    private void createTables() throws SQLException {
        try (Statement stmt = connection.createStatement()) {

            // ── Player balances ──
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS player_accounts (
                        uuid          TEXT    PRIMARY KEY,
                        display_name  TEXT    NOT NULL DEFAULT '',
                        balance       REAL    NOT NULL DEFAULT 0.0
                            CHECK(balance >= 0),
                        deposit_today REAL    NOT NULL DEFAULT 0.0,
                        withdraw_today REAL   NOT NULL DEFAULT 0.0,
                        last_daily_reset INTEGER NOT NULL DEFAULT 0,
                        updated_at    INTEGER NOT NULL DEFAULT 0
                    )
                    """);

            // ── Auction House listings ──
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS auction_listings (
                        id              TEXT    PRIMARY KEY,
                        seller_uuid     TEXT    NOT NULL,
                        seller_name     TEXT    NOT NULL,
                        item_nbt        TEXT    NOT NULL,
                        item_display    TEXT    NOT NULL,
                        buy_now_price   REAL    NOT NULL CHECK(buy_now_price > 0),
                        tax_amount      REAL    NOT NULL DEFAULT 0.0,
                        status          TEXT    NOT NULL DEFAULT 'ACTIVE',
                        listed_at       INTEGER NOT NULL,
                        expires_at      INTEGER NOT NULL,
                        sold_to_uuid    TEXT,
                        sold_to_name    TEXT,
                        sold_at         INTEGER
                    )
                    """);

            // These indexes serve the status and expiry filters of getActiveListings,
            // countActiveListings and expireListings, and the seller filter of getPlayerListings.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_ah_status  ON auction_listings(status)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_ah_seller  ON auction_listings(seller_uuid)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_ah_expires ON auction_listings(expires_at)");

            // ── Player inbox ──
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS player_inbox (
                        id          TEXT    PRIMARY KEY,
                        player_uuid TEXT    NOT NULL,
                        type        TEXT    NOT NULL DEFAULT 'ITEM',
                        item_nbt    TEXT,
                        coin_amount REAL    NOT NULL DEFAULT 0.0,
                        reason      TEXT    NOT NULL,
                        created_at  INTEGER NOT NULL,
                        expires_at  INTEGER NOT NULL
                    )
                    """);

            // Serves the per-player lookup in getInbox.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_inbox_player ON player_inbox(player_uuid)");

            // ── Transaction log ──
            stmt.execute("""
                    CREATE TABLE IF NOT EXISTS transaction_log (
                        id          INTEGER PRIMARY KEY AUTOINCREMENT,
                        player_uuid TEXT    NOT NULL,
                        type        TEXT    NOT NULL,
                        amount      REAL    NOT NULL DEFAULT 0.0,
                        balance_after REAL  NOT NULL DEFAULT 0.0,
                        reference   TEXT,
                        timestamp   INTEGER NOT NULL
                    )
                    """);
        }
    }

    // ── Balance operations ──

    /** Get a player's balance. Returns 0.0 if no account exists. */
    public CompletableFuture<Double> getBalance(UUID uuid) {
        // Reads the last committed balance, so a debit still queued on the writer is not yet
        // reflected.
        return CompletableFuture.supplyAsync(() -> {
            try (PreparedStatement ps = readConnection.prepareStatement(
                    "SELECT balance FROM player_accounts WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing account gives 0.0, which cannot be told apart from an account
                    // holding zero.
                    return rs.next() ? rs.getDouble("balance") : 0.0;
                }
            } catch (SQLException e) {
                LOG.severe("getBalance failed for " + uuid + ": " + e.getMessage());
                // Wrapping the exception in CompletionException makes the future complete
                // exceptionally, with the SQLException as its cause.
                throw new CompletionException(e);
            }
        }, readExecutor);
    }

    /**
     * Ensure a player has an account (with starting balance) and update their
     * cached display name.
     */
    public CompletableFuture<Void> ensureAccount(UUID uuid, String displayName) {
        // Upsert. A new uuid gets STARTING_BALANCE (500.0). An existing row changes only
        // display_name, so calling this on every join never resets a balance.
        return CompletableFuture.runAsync(() -> {
            try (PreparedStatement ps = connection.prepareStatement("""
                    INSERT INTO player_accounts(uuid, display_name, balance, updated_at)
                    VALUES (?, ?, ?, ?)
                    ON CONFLICT(uuid) DO UPDATE SET display_name = excluded.display_name
                    """)) {
                ps.setString(1, uuid.toString());
                ps.setString(2, displayName);
                ps.setDouble(3, STARTING_BALANCE);
                // updated_at is written only on insert, because the conflict branch updates
                // display_name alone.
                ps.setLong(4, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException e) {
                LOG.severe("ensureAccount failed: " + e.getMessage());
                throw new CompletionException(e);
            }
        }, writeExecutor);
    }

    /**
     * Add (credit) an amount to a player's balance.
     * Returns the new balance.
     */
    public CompletableFuture<Double> addBalance(UUID uuid, double amount, String reason) {
        return CompletableFuture.supplyAsync(() -> {
            // The check runs inside the task, so a zero or negative amount fails the returned
            // future rather than throwing on the caller's thread.
            if (amount <= 0) throw new IllegalArgumentException("Credit amount must be positive");
            try {
                // Opens a transaction, so the balance update and its log row are committed
                // together or not at all.
                beginWrite();

                // Return the post-update balance from the same UPDATE statement.
                double newBalance;
                // RETURNING gives the post-update value, for example 500.0 + 25.0 returns 525.0,
                // with no second SELECT.
                try (PreparedStatement ps = connection.prepareStatement("""
                        UPDATE player_accounts
                        SET balance = balance + ?, updated_at = ?
                        WHERE uuid = ?
                        RETURNING balance
                        """)) {
                    ps.setDouble(1, amount);
                    ps.setLong(2, System.currentTimeMillis());
                    ps.setString(3, uuid.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        // No row means no account. The throw reaches the catch below, which rolls
                        // back the transaction.
                        if (!rs.next())
                            throw new IllegalStateException("Account not found: " + uuid);
                        newBalance = rs.getDouble(1);
                    }
                }

                // The CREDIT row records the positive amount and the balance that the UPDATE
                // returned.
                logTransaction(uuid, "CREDIT", amount, newBalance, reason);

                connection.commit();
                return newBalance;
            } catch (Exception e) {
                // Any failure, including a missing account or a failed log insert, undoes both the
                // update and the log row.
                safeRollback();
                throw new CompletionException(e);
            } finally {
                // Restoring autocommit matters because ensureAccount, createListing and claimInbox
                // run single statements without beginWrite and rely on autocommit to persist them.
                safeAutoCommit();
            }
        }, writeExecutor);
    }

    /**
     * Deduct (debit) an amount from a player's balance.
     * Throws InsufficientFundsException if the balance is too low.
     * Returns the new balance on success.
     */
    public CompletableFuture<Double> deductBalance(UUID uuid, double amount, String reason) {
        return CompletableFuture.supplyAsync(() -> {
            // Rejects zero or negative amounts in the same way as addBalance.
            if (amount <= 0) throw new IllegalArgumentException("Debit amount must be positive");
            try {
                beginWrite();

                // Check balance before deducting
                double current;
                // The balance is read on the write connection inside the transaction. Writes from
                // this manager are serialised, so none of them can change the balance between this
                // check and the UPDATE below.
                try (PreparedStatement ps = connection.prepareStatement(
                        "SELECT balance FROM player_accounts WHERE uuid = ?")) {
                    ps.setString(1, uuid.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) throw new IllegalStateException("Account not found");
                        current = rs.getDouble(1);
                    }
                }

                // For example, current 40.0 and amount 50.0 give InsufficientFundsException(40.0,
                // 50.0). Equal values pass and leave 0.0, which CHECK(balance >= 0) allows.
                if (current < amount) {
                    // This rollback is needed here because the dedicated catch below only rewraps
                    // the exception.
                    safeRollback();
                    throw new InsufficientFundsException(current, amount);
                }

                double newBalance;
                try (PreparedStatement ps = connection.prepareStatement("""
                        UPDATE player_accounts
                        SET balance = balance - ?, updated_at = ?
                        WHERE uuid = ?
                        RETURNING balance
                        """)) {
                    ps.setDouble(1, amount);
                    ps.setLong(2, System.currentTimeMillis());
                    ps.setString(3, uuid.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        // The SELECT above already proved the row exists, so the 0.0 fallback is
                        // not reached in normal flow.
                        newBalance = rs.next() ? rs.getDouble(1) : 0.0;
                    }
                }

                logTransaction(uuid, "DEBIT", amount, newBalance, reason);

                connection.commit();
                return newBalance;
            } catch (InsufficientFundsException e) {
                throw new CompletionException(e);
            } catch (Exception e) {
                safeRollback();
                throw new CompletionException(e);
            } finally {
                safeAutoCommit();
            }
        }, writeExecutor);
    }

    // ── Auction House operations ──

    /**
     * Create a new auction listing.
     * Returns the listing ID.
     */
    public CompletableFuture<String> createListing(AuctionListing listing) {
        // A single INSERT under autocommit, with no explicit transaction.
        return CompletableFuture.supplyAsync(() -> {
            try (PreparedStatement ps = connection.prepareStatement("""
                    INSERT INTO auction_listings
                    (id, seller_uuid, seller_name, item_nbt, item_display,
                     buy_now_price, tax_amount, listed_at, expires_at)
                    VALUES (?,?,?,?,?,?,?,?,?)
                    """)) {
                // The caller supplies the id. If the id already exists, the PRIMARY KEY rejects
                // the row and the future fails.
                ps.setString(1, listing.id());
                ps.setString(2, listing.sellerUuid().toString());
                ps.setString(3, listing.sellerName());
                // The serialised stack goes into item_nbt, which rowToListing reads back.
                ps.setString(4, ItemSerializer.serialize(listing.item()));
                // Text derived from the item through m_41611_ is stored in item_display, the
                // column that getActiveListings sorts on when sorting by name.
                ps.setString(5, listing.item().m_41611_().getString());
                // CHECK(buy_now_price > 0) turns a zero or negative price into an SQLException.
                // status takes its default 'ACTIVE', and the sold_* columns stay null.
                ps.setDouble(6, listing.buyNowPrice());
                ps.setDouble(7, listing.taxAmount());
                ps.setLong(8, listing.listedAt());
                ps.setLong(9, listing.expiresAt());
                ps.executeUpdate();
                return listing.id();
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        }, writeExecutor);
    }

    /**
     * Get all active (non-expired) listings matching optional filter/sort.
     * @param page 0-indexed page number
     * @param pageSize entries per page
     */
    public CompletableFuture<List<AuctionListing>> getActiveListings(
            int page, int pageSize, int filterMode, int sortMode) {
        return CompletableFuture.supplyAsync(() -> {
            // Build ORDER BY clause; filterMode takes precedence, otherwise sortMode picks name order
            String order = switch (filterMode) {
                // filterMode 1 to 3 sets the order and ignores sortMode. For example, filterMode 2
                // with sortMode 1 gives buy_now_price DESC, while filterMode 0 with sortMode 2
                // gives item_display DESC.
                case 1 -> "buy_now_price ASC";
                case 2 -> "buy_now_price DESC";
                case 3 -> "listed_at DESC";
                default -> switch (sortMode) {
                    case 1 -> "item_display ASC";
                    case 2 -> "item_display DESC";
                    default -> "listed_at DESC";        // newest first
                };
            };

            List<AuctionListing> result = new ArrayList<>();
            // The ORDER BY text can only be one of the fixed literals chosen above; the time and
            // paging values are bound as parameters.
            try (PreparedStatement ps = readConnection.prepareStatement(
                    "SELECT * FROM auction_listings WHERE status='ACTIVE' AND expires_at > ? " +
                    "ORDER BY " + order + " LIMIT ? OFFSET ?"
            )) {
                // Filtering on expires_at > now hides listings that are past expiry but still
                // ACTIVE because expireListings has not yet run.
                ps.setLong(1, System.currentTimeMillis());
                ps.setInt(2, pageSize);
                // The offset is page * pageSize; for example, page 2 with pageSize 45 skips 90
                // rows.
                ps.setInt(3, page * pageSize);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) result.add(rowToListing(rs));
                }
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
            return result;
        }, readExecutor);
    }

    /** Get listings owned by a specific seller. */
    public CompletableFuture<List<AuctionListing>> getPlayerListings(
            UUID sellerUuid, int page, int pageSize) {
        // Unlike getActiveListings, this query has no expiry filter, so a seller still sees their
        // ACTIVE listings past expires_at until expireListings marks them.
        return CompletableFuture.supplyAsync(() -> {
            List<AuctionListing> result = new ArrayList<>();
            try (PreparedStatement ps = readConnection.prepareStatement(
                    "SELECT * FROM auction_listings WHERE seller_uuid=? AND status='ACTIVE' " +
                    "ORDER BY listed_at DESC LIMIT ? OFFSET ?"
            )) {
                ps.setString(1, sellerUuid.toString());
                ps.setInt(2, pageSize);
                ps.setInt(3, page * pageSize);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) result.add(rowToListing(rs));
                }
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
            return result;
        }, readExecutor);
    }

    /**
     * Cancel a listing. Item is returned to the seller's inbox (they must claim it).
     * Only the seller can cancel their own listing.
     */
    public CompletableFuture<Void> cancelListing(String listingId, UUID sellerUuid) {
        // Marking the listing CANCELLED and returning its item to the inbox happen in one
        // transaction, so both are stored or neither is.
        return CompletableFuture.runAsync(() -> {
            try {
                beginWrite();

                // Get the listing first to retrieve the item
                AuctionListing listing = null;
                // Putting seller_uuid and ACTIVE in the WHERE clause enforces ownership, and a
                // second cancel of the same listing finds no row.
                try (PreparedStatement ps = connection.prepareStatement(
                        "SELECT * FROM auction_listings WHERE id=? AND seller_uuid=? AND status='ACTIVE'"
                )) {
                    ps.setString(1, listingId);
                    ps.setString(2, sellerUuid.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) {
                            // The catch below rolls back again, and safeRollback swallows any
                            // error from that second call.
                            safeRollback();
                            throw new IllegalStateException("Listing not found or not yours");
                        }
                        listing = rowToListing(rs);
                    }
                }

                // Mark cancelled
                try (PreparedStatement ps = connection.prepareStatement(
                        "UPDATE auction_listings SET status='CANCELLED' WHERE id=?"
                )) {
                    // The update matches by id alone, since the SELECT above has already checked
                    // the seller and the status.
                    ps.setString(1, listingId);
                    ps.executeUpdate();
                }

                // Return item to inbox
                addInboxItem(listing.item(), sellerUuid, "Listing cancelled: " + listing.item().m_41611_().getString());

                // The status change and the inbox row become visible to readers at the same
                // moment.
                connection.commit();
            } catch (Exception e) {
                safeRollback();
                throw new CompletionException(e);
            } finally {
                safeAutoCommit();
            }
        }, writeExecutor);
    }

    // ── Transaction history ──

    public CompletableFuture<List<TxRecord>> getTransactionHistory(UUID uuid, int limit, int offset) {
        // Returns the newest entries first, and the caller's limit and offset page through them.
        // Any type not listed below keeps its stored positive amount.
        return CompletableFuture.supplyAsync(() -> {
            List<TxRecord> result = new ArrayList<>();
            try (PreparedStatement ps = readConnection.prepareStatement(
                    "SELECT * FROM transaction_log WHERE player_uuid=? " +
                    "ORDER BY timestamp DESC LIMIT ? OFFSET ?"
            )) {
                ps.setString(1, uuid.toString());
                ps.setInt(2, limit);
                ps.setInt(3, offset);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String type = rs.getString("type");
                        double amount = rs.getDouble("amount");
                        // Amounts are stored positive; debit types are negated for display
                        double signedAmount = ("DEBIT".equals(type) || "SEND".equals(type)
                                || "AH_BUY".equals(type)) ? -amount : amount;
                        // DEBIT, SEND and AH_BUY become negative here. CREDIT, RECEIVE, AH_SELL
                        // and any other type keep the stored positive amount.
                        result.add(new TxRecord(
                                rs.getLong("id"),
                                signedAmount,
                                type,
                                rs.getDouble("balance_after"),
                                rs.getString("reference"),
                                rs.getLong("timestamp")
                        ));
                    }
                }
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
            return result;
        }, readExecutor);
    }

    /**
     * Uses the same WHERE clause as getActiveListings, so it can size that method's pages; for
     * example, 91 listings at 45 per page make 3 pages.
     */
    public CompletableFuture<Integer> countActiveListings() {
        return CompletableFuture.supplyAsync(() -> {
            try (PreparedStatement ps = readConnection.prepareStatement(
                    "SELECT COUNT(*) FROM auction_listings WHERE status='ACTIVE' AND expires_at > ?")) {
                ps.setLong(1, System.currentTimeMillis());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        }, readExecutor);
    }

    // ── Purchase logic ──

    /**
     * Result of an atomic purchase attempt.
     */
    public enum PurchaseResult {
        /**
         * Every variant except SUCCESS is a failure, returned before any row changes.
         */
        NOT_FOUND, ALREADY_SOLD, EXPIRED, OWN_LISTING, NO_ACCOUNT, INSUFFICIENT_FUNDS, SUCCESS;
        /**
         * isSuccess tests whether a listing is attached, not which constant this is; the failure
         * constants are returned without one.
         */
        public boolean isSuccess() { return listing != null; }
        /**
         * Stores l on the SUCCESS constant itself and returns that constant.
         */
        public static PurchaseResult success(AuctionListing l) {
            PurchaseResult r = SUCCESS;
            r.listing = l;
            return r;
        }
        /**
         * An instance field of the enum constant, so it belongs to the single SUCCESS object
         * rather than to each call.
         */
        private AuctionListing listing;
        public AuctionListing getListing() { return listing; }
    }

    /**
     * Atomically purchase a listing, all within one SQLite transaction.
     *
     * Steps (all-or-nothing — either everything commits or nothing does):
     * 1. Verify listing is still ACTIVE and not expired.
     * 2. Verify buyer != seller.
     * 3. Verify buyer has >= buyNowPrice.
     * 4. Deduct from buyer balance.
     * 5. Mark listing SOLD with buyer info.
     * 6. Work out the seller's proceeds (price minus tax).
     * 7. Add item to buyer's inbox and the proceeds as coins to seller's inbox.
     * 8. Log both transaction records.
     *
     * @return success() with the listing if purchased, or one of the fail variants.
     */
    public CompletableFuture<PurchaseResult> purchaseListing(
            String listingId, UUID buyerUuid, String buyerName) {
        // Runs on the single writer thread, so two buyers of the same listing are handled one
        // after the other: the second one reads status SOLD and gets ALREADY_SOLD.
        return CompletableFuture.supplyAsync(() -> {
            try {
                beginWrite();

                // --- Load listing ---
                AuctionListing listing;
                try (PreparedStatement ps = connection.prepareStatement(
                        "SELECT * FROM auction_listings WHERE id = ?")) {
                    ps.setString(1, listingId);
                    try (ResultSet rs = ps.executeQuery()) {
                        // Every early return rolls back first, and the finally block restores
                        // autocommit.
                        if (!rs.next()) { safeRollback(); return PurchaseResult.NOT_FOUND; }
                        listing = rowToListing(rs);
                    }
                }
                // Any status other than ACTIVE (SOLD, CANCELLED, EXPIRED) is reported as
                // ALREADY_SOLD.
                if (!"ACTIVE".equals(listing.status())) {
                    safeRollback(); return PurchaseResult.ALREADY_SOLD;
                }
                // The check uses the clock, not the status, so an ACTIVE listing past expires_at
                // is refused before expireListings runs. expiresAt equal to now already counts as
                // expired.
                if (listing.expiresAt() <= System.currentTimeMillis()) {
                    safeRollback(); return PurchaseResult.EXPIRED;
                }
                // Rejects a buyer who is also the seller.
                if (listing.sellerUuid().equals(buyerUuid)) {
                    safeRollback(); return PurchaseResult.OWN_LISTING;
                }

                // --- Check buyer balance ---
                double buyerBalance;
                try (PreparedStatement ps = connection.prepareStatement(
                        "SELECT balance FROM player_accounts WHERE uuid = ?")) {
                    ps.setString(1, buyerUuid.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        // A buyer with no account row gets NO_ACCOUNT rather than being treated as
                        // having a zero balance.
                        if (!rs.next()) { safeRollback(); return PurchaseResult.NO_ACCOUNT; }
                        buyerBalance = rs.getDouble(1);
                    }
                }
                // A balance equal to the price passes.
                if (buyerBalance < listing.buyNowPrice()) {
                    safeRollback(); return PurchaseResult.INSUFFICIENT_FUNDS;
                }

                // One timestamp is shared by the buyer update and sold_at, so they agree across
                // rows.
                long now = System.currentTimeMillis();

                // --- Deduct buyer ---
                try (PreparedStatement ps = connection.prepareStatement(
                        "UPDATE player_accounts SET balance=balance-?, updated_at=? WHERE uuid=?")) {
                    // The check above keeps the result at zero or more, so CHECK(balance >= 0)
                    // holds and the update cannot fail on it.
                    ps.setDouble(1, listing.buyNowPrice());
                    ps.setLong(2, now);
                    ps.setString(3, buyerUuid.toString());
                    ps.executeUpdate();
                }

                // --- Mark listing SOLD ---
                try (PreparedStatement ps = connection.prepareStatement("""
                        UPDATE auction_listings
                        SET status='SOLD', sold_to_uuid=?, sold_to_name=?, sold_at=?
                        WHERE id=?
                        """)) {
                    // The buyer's id and name and the shared timestamp are stored in the sold_*
                    // columns.
                    ps.setString(1, buyerUuid.toString());
                    ps.setString(2, buyerName);
                    ps.setLong(3, now);
                    ps.setString(4, listingId);
                    ps.executeUpdate();
                }

                // --- Seller's proceeds ---
                // The seller gets price minus tax, e.g. 100.0 - 5.0 = 95.0, paid once, when the
                // coins put in the seller's inbox below are claimed.
                double sellerReceives = listing.buyNowPrice() - listing.taxAmount();

                // --- Add item to buyer's inbox ---
                addInboxItem(listing.item(), buyerUuid, "Purchased: " + listing.item().m_41611_().getString()
                        + " for " + listing.buyNowPrice() + " coins");

                // --- Add coins to seller's inbox ---
                addInboxCoins(listing.sellerUuid(), sellerReceives,
                        "Sold: " + listing.item().m_41611_().getString() + " to " + buyerName);

                // --- Log transactions ---
                logTransaction(buyerUuid, "AH_BUY", listing.buyNowPrice(), buyerBalance - listing.buyNowPrice(), "listing:" + listingId);
                // The buyer's row above records balance_after as buyerBalance - price, for example
                // 300.0 - 120.0 = 180.0, without reading the balance again. The seller's row
                // stores -1.0 there because this method does not change the seller's balance.
                logTransaction(listing.sellerUuid(), "AH_SELL", sellerReceives, -1.0, "listing:" + listingId);

                // The deduction, SOLD status, both inbox rows and both log rows are committed
                // together.
                connection.commit();
                // The listing returned is the one loaded at the start, so its status still reads
                // ACTIVE.
                return PurchaseResult.success(listing);

            } catch (Exception e) {
                // This also catches failures from item serialisation or the inbox inserts, and the
                // rollback undoes the buyer's deduction along with them.
                safeRollback();
                LOG.severe("purchaseListing failed: " + e.getMessage());
                throw new CompletionException(e);
            } finally {
                safeAutoCommit();
            }
        }, writeExecutor);
    }

    /**
     * Buy a PARTIAL quantity from a stackable item listing.
     * If qty >= available, buys the whole listing.
     * If qty < available, splits: buyer gets qty items, seller keeps remainder listed.
     */
    public CompletableFuture<PurchaseResult> purchasePartial(
            String listingId, UUID buyerUuid, String buyerName, int qty) {
        return CompletableFuture.supplyAsync(() -> {
            // Zero or negative quantities fail the future before any transaction starts.
            if (qty <= 0) throw new IllegalArgumentException("Quantity must be positive");
            try {
                beginWrite();

                // Load listing
                AuctionListing listing;
                try (PreparedStatement ps = connection.prepareStatement(
                        "SELECT * FROM auction_listings WHERE id = ?")) {
                    ps.setString(1, listingId);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) { safeRollback(); return PurchaseResult.NOT_FOUND; }
                        listing = rowToListing(rs);
                    }
                }
                // The same status, expiry and own-listing checks as purchaseListing, each rolling
                // back before it returns.
                if (!"ACTIVE".equals(listing.status())) { safeRollback(); return PurchaseResult.ALREADY_SOLD; }
                if (listing.expiresAt() <= System.currentTimeMillis()) { safeRollback(); return PurchaseResult.EXPIRED; }
                if (listing.sellerUuid().equals(buyerUuid)) { safeRollback(); return PurchaseResult.OWN_LISTING; }

                // available is the value m_41613_ gives for the listed stack. buying caps the
                // request to it, so qty 10 against 6 available buys 6.
                int available = listing.item().m_41613_();
                int buying = Math.min(qty, available);
                double priceEach = listing.buyNowPrice();
                double taxEach = listing.taxAmount();
                // The price is multiplied by the quantity; for example, 2.5 each for 4 gives a
                // totalCost of 10.0.
                double totalCost = priceEach * buying;

                double buyerBalance;
                try (PreparedStatement ps = connection.prepareStatement(
                        "SELECT balance FROM player_accounts WHERE uuid = ?")) {
                    ps.setString(1, buyerUuid.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) { safeRollback(); return PurchaseResult.NO_ACCOUNT; }
                        buyerBalance = rs.getDouble(1);
                    }
                }
                // A balance equal to totalCost passes.
                if (buyerBalance < totalCost) { safeRollback(); return PurchaseResult.INSUFFICIENT_FUNDS; }

                long now = System.currentTimeMillis();

                // Deduct buyer
                try (PreparedStatement ps = connection.prepareStatement(
                        "UPDATE player_accounts SET balance=balance-?, updated_at=? WHERE uuid=?")) {
                    ps.setDouble(1, totalCost); ps.setLong(2, now); ps.setString(3, buyerUuid.toString());
                    ps.executeUpdate();
                }

                // True only when qty is at least available, since buying is min(qty, available).
                if (buying >= available) {
                    // Full stack bought — mark SOLD
                    try (PreparedStatement ps = connection.prepareStatement(
                            "UPDATE auction_listings SET status='SOLD', sold_to_uuid=?, sold_to_name=?, sold_at=? WHERE id=?")) {
                        ps.setString(1, buyerUuid.toString()); ps.setString(2, buyerName); ps.setLong(3, now); ps.setString(4, listingId);
                        ps.executeUpdate();
                    }
                } else {
                    // Partial — reduce item count in listing
                    ItemStack remaining = listing.item().m_41777_();
                    // A copy from m_41777_ receives available - buying, for example 64 - 10 = 54,
                    // and replaces item_nbt. Price, tax and status stay the same, so the listing
                    // remains ACTIVE for the rest.
                    remaining.m_41764_(available - buying);
                    try (PreparedStatement ps = connection.prepareStatement(
                            "UPDATE auction_listings SET item_nbt=? WHERE id=?")) {
                        ps.setString(1, ItemSerializer.serialize(remaining));
                        ps.setString(2, listingId);
                        ps.executeUpdate();
                    }
                }

                // Seller's proceeds, paid when the inbox coins below are claimed
                double sellerReceives = (priceEach - taxEach) * buying;

                // Add items to buyer inbox
                ItemStack bought = listing.item().m_41777_();
                // A second copy receives the purchased quantity, which is what goes to the buyer's
                // inbox.
                bought.m_41764_(buying);
                addInboxItem(bought, buyerUuid, "Purchased: " + buying + "x " + listing.item().m_41611_().getString()
                        + " for $" + String.format("%.2f", totalCost));
                addInboxCoins(listing.sellerUuid(), sellerReceives,
                        "Sold: " + buying + "x " + listing.item().m_41611_().getString() + " to " + buyerName);
                // Continuing the example, with 0.5 tax each the seller's coins are (2.5 - 0.5) * 4
                // = 8.0. The buyer's log row gets 10.0 and balance_after of buyerBalance - 10.0.
                logTransaction(buyerUuid, "AH_BUY", totalCost, buyerBalance - totalCost, "listing:" + listingId);
                logTransaction(listing.sellerUuid(), "AH_SELL", sellerReceives, -1.0, "listing:" + listingId);

                connection.commit();
                // The listing returned is the one loaded before the update, so its item still
                // holds the full stack from before the purchase.
                return PurchaseResult.success(listing);
            } catch (Exception e) {
                safeRollback();
                LOG.severe("purchasePartial failed: " + e.getMessage());
                throw new CompletionException(e);
            } finally {
                safeAutoCommit();
            }
        }, writeExecutor);
    }

    // ── Player inbox operations ──

    /** Get all unclaimed inbox entries for a player. */
    public CompletableFuture<List<InboxEntry>> getInbox(UUID playerUuid) {
        // Returns at most 54 of the newest unexpired entries; older ones appear only once newer
        // ones are claimed. Expired rows are filtered out but not deleted here.
        return CompletableFuture.supplyAsync(() -> {
            List<InboxEntry> entries = new ArrayList<>();
            try (PreparedStatement ps = readConnection.prepareStatement(
                    "SELECT * FROM player_inbox WHERE player_uuid = ? AND expires_at > ? " +
                    "ORDER BY created_at DESC LIMIT 54"
            )) {
                ps.setString(1, playerUuid.toString());
                ps.setLong(2, System.currentTimeMillis());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) entries.add(rowToInboxEntry(rs));
                }
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
            return entries;
        }, readExecutor);
    }

    /** Mark an inbox entry as claimed (removes it from the pending list). */
    public CompletableFuture<Void> claimInbox(String inboxId) {
        // Only deletes the row, matched by id with no player check, and credits no coins or items.
        // An unknown id changes nothing and the future completes normally.
        return CompletableFuture.runAsync(() -> {
            try (PreparedStatement ps = connection.prepareStatement(
                    "DELETE FROM player_inbox WHERE id = ?"
            )) {
                ps.setString(1, inboxId);
                ps.executeUpdate();
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        }, writeExecutor);
    }

    // ── Background expiry task ──

    /**
     * Expire old listings and return items to sellers via inbox.
     */
    public CompletableFuture<Integer> expireListings() {
        // All expired listings are handled in one transaction, so a failure on any one leaves
        // every listing still ACTIVE.
        return CompletableFuture.supplyAsync(() -> {
            try {
                beginWrite();
                List<AuctionListing> expired = new ArrayList<>();
                try (PreparedStatement ps = connection.prepareStatement(
                        "SELECT * FROM auction_listings WHERE status='ACTIVE' AND expires_at <= ?"
                )) {
                    // The <= now cutoff is the complement of > now in getActiveListings, so at a
                    // given instant a listing is in one set or the other.
                    ps.setLong(1, System.currentTimeMillis());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) expired.add(rowToListing(rs));
                    }
                }

                // Each listing is marked EXPIRED and its item goes to the seller's inbox, the same
                // return path that cancelListing uses.
                for (AuctionListing l : expired) {
                    try (PreparedStatement ps = connection.prepareStatement(
                            "UPDATE auction_listings SET status='EXPIRED' WHERE id=?"
                    )) {
                        ps.setString(1, l.id());
                        ps.executeUpdate();
                    }
                    addInboxItem(l.item(), l.sellerUuid(),
                            "Listing expired: " + l.item().m_41611_().getString());
                }

                connection.commit();
                if (!expired.isEmpty()) {
                    LOG.info("[MelroRel] Expired " + expired.size() + " listings");
                }
                // Returns 0 when nothing expired, and the log line above is skipped in that case.
                return expired.size();
            } catch (Exception e) {
                safeRollback();
                throw new CompletionException(e);
            } finally {
                safeAutoCommit();
            }
        }, writeExecutor);
    }

    // ── Helpers ──

    private void addInboxItem(ItemStack item, UUID playerUuid, String reason) throws SQLException {
        // Inserts on the write connection and joins whatever transaction the caller has open, so
        // it must be called from writeExecutor inside beginWrite and commit. The L suffix keeps
        // the arithmetic in long: 30 days is 2,592,000,000 ms, which is more than the int maximum
        // of 2,147,483,647.
        long now = System.currentTimeMillis();
        long expire = now + (30L * 24 * 60 * 60 * 1000); // 30 days
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO player_inbox(id, player_uuid, type, item_nbt, reason, created_at, expires_at)
                VALUES (?,?,?,?,?,?,?)
                """)) {
            // Each inbox row gets a new random id, which is the value claimInbox later deletes by.
            ps.setString(1, UUID.randomUUID().toString());
            ps.setString(2, playerUuid.toString());
            ps.setString(3, "ITEM");
            ps.setString(4, ItemSerializer.serialize(item));
            ps.setString(5, reason);
            ps.setLong(6, now);
            ps.setLong(7, expire);
            ps.executeUpdate();
        }
    }

    /**
     * Coin rows leave item_nbt null, which rowToInboxEntry maps to ItemStack.f_41583_. They expire
     * 30 days after creation, the same as item rows.
     */
    private void addInboxCoins(UUID playerUuid, double amount, String reason) throws SQLException {
        long now = System.currentTimeMillis();
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO player_inbox(id, player_uuid, type, coin_amount, reason, created_at, expires_at)
                VALUES (?,?,?,?,?,?,?)
                """)) {
            ps.setString(1, UUID.randomUUID().toString());
            ps.setString(2, playerUuid.toString());
            ps.setString(3, "COINS");
            ps.setDouble(4, amount);
            ps.setString(5, reason);
            ps.setLong(6, now);
            ps.setLong(7, now + (30L * 24 * 60 * 60 * 1000));
            ps.executeUpdate();
        }
    }

    /**
     * Takes its own timestamp here, so log rows can differ by a few milliseconds from the `now`
     * that the caller shared.
     */
    private void logTransaction(UUID uuid, String type, double amount, double balanceAfter, String reference) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement("""
                INSERT INTO transaction_log(player_uuid,type,amount,balance_after,reference,timestamp)
                VALUES (?,?,?,?,?,?)
                """)) {
            ps.setString(1, uuid.toString());
            ps.setString(2, type);
            ps.setDouble(3, amount);
            ps.setDouble(4, balanceAfter);
            ps.setString(5, reference);
            ps.setLong(6, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    private AuctionListing rowToListing(ResultSet rs) throws SQLException {
        // When deserialize yields an empty Optional, the listing carries ItemStack.f_41583_
        // instead of failing. A malformed seller_uuid makes UUID.fromString throw.
        ItemStack item = ItemSerializer.deserialize(rs.getString("item_nbt")).orElse(ItemStack.f_41583_);
        return new AuctionListing(
                rs.getString("id"),
                UUID.fromString(rs.getString("seller_uuid")),
                rs.getString("seller_name"),
                item,
                rs.getDouble("buy_now_price"),
                rs.getDouble("tax_amount"),
                rs.getString("status"),
                rs.getLong("listed_at"),
                rs.getLong("expires_at")
        );
    }

    /**
     * Maps one player_inbox row to an InboxEntry.
     */
    private InboxEntry rowToInboxEntry(ResultSet rs) throws SQLException {
        ItemStack item = ItemStack.f_41583_;
        String nbt = rs.getString("item_nbt");
        // Coin rows have a null item_nbt and skip deserialize entirely.
        if (nbt != null) item = ItemSerializer.deserialize(nbt).orElse(ItemStack.f_41583_);
        return new InboxEntry(
                rs.getString("id"),
                UUID.fromString(rs.getString("player_uuid")),
                rs.getString("type"),
                item,
                rs.getDouble("coin_amount"),
                rs.getString("reason"),
                rs.getLong("created_at")
        );
    }

    /**
     * The rollback first discards any transaction left open by an earlier task, and its errors are
     * ignored. Turning autocommit off then makes the statements that follow one transaction until
     * commit or rollback.
     */
    private void beginWrite() throws SQLException {
        try { connection.rollback(); } catch (Exception ignored) {}
        connection.setAutoCommit(false);
    }

    /**
     * Swallows errors so it can run inside catch blocks without replacing the exception being
     * rethrown.
     */
    private void safeRollback() {
        try { connection.rollback(); } catch (Exception ignored) {}
    }

    /**
     * Called in finally blocks, after commit or rollback, so no work is pending when autocommit
     * comes back on.
     */
    private void safeAutoCommit() {
        try { connection.setAutoCommit(true); } catch (Exception ignored) {}
    }

    /**
     * Waits up to 10 seconds for queued writes only; reader tasks are not awaited before
     * readConnection closes.
     */
    public void shutdown() {
        writeExecutor.shutdown();
        readExecutor.shutdown();
        try {
            writeExecutor.awaitTermination(10, TimeUnit.SECONDS);
            // Connections close after the wait, so writes that finish within the timeout are not
            // cut off.
            if (connection != null && !connection.isClosed()) connection.close();
            if (readConnection != null && !readConnection.isClosed()) readConnection.close();
            LOG.info("[MelroRel] Database shut down cleanly.");
        } catch (Exception e) {
            LOG.severe("Error during DB shutdown: " + e.getMessage());
        }
    }

    // ── Data records ──

    public record TxRecord(long id, double amount, String type, double balanceAfter,
                           String reference, long timestamp) {
        /**
         * Maps stored type codes to labels, and returns any unknown code unchanged.
         */
        public String typeLabel() {
            return switch (type) {
                case "CREDIT"  -> "Received";
                case "DEBIT"   -> "Sent";
                case "SEND"    -> "Sent";
                case "RECEIVE" -> "Received";
                case "AH_BUY"  -> "AH Purchase";
                case "AH_SELL" -> "AH Sale";
                default        -> type;
            };
        }
    }

    /**
     * type is "ITEM" or "COINS" as written by addInboxItem and addInboxCoins; coin rows carry
     * ItemStack.f_41583_ as their item.
     */
    public record InboxEntry(String id, UUID playerUuid, String type, ItemStack item,
                             double coinAmount, String reason, long createdAt) {}

    // ── Exception ──

    public static class InsufficientFundsException extends RuntimeException {
        /**
         * Holds the balance and the required amount from the failed debit, for example 40.0 and
         * 50.0.
         */
        public final double balance;
        public final double required;
        public InsufficientFundsException(double balance, double required) {
            super("Insufficient funds: have " + balance + ", need " + required);
            this.balance  = balance;
            this.required = required;
        }
    }
}
