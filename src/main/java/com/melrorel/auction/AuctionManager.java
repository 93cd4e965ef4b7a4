package com.melrorel.auction;

import com.melrorel.database.DatabaseManager;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.world.item.ItemStack;

/**
 * Business logic wrapper over the AuctionHouse database layer.
 * Computes tax and provides clean async API for commands and GUI.
 */
public class AuctionManager {

    /**
     * 5% of the price; calculateTax applies a floor.
     */
    public static final double TAX_RATE = 0.05;
    /**
     * 48 h = 172,800,000 ms; the L keeps the product in long arithmetic.
     */
    public static final long LISTING_DURATION_MS = 48L * 60 * 60 * 1000; // 48 hours
    public static final int MAX_LISTINGS = 10;
    /**
     * Rows per page for every listing query here, the hub's 18 listing slots; page numbers are
     * 0-based.
     */
    public static final int PAGE_SIZE = 18;

    /**
     * Null until init(). Each init() replaces it with a manager bound to the new database.
     */
    private static AuctionManager INSTANCE;
    private final DatabaseManager db;

    private AuctionManager(DatabaseManager db) {
        this.db = db;
    }

    public static void init(DatabaseManager db) { INSTANCE = new AuctionManager(db); }
    public static AuctionManager get()           { return INSTANCE; }

    /**
     * Never below 0.01. A price of 100 gives 5.0, and a price of 0.10 gives 0.005, which is raised
     * to 0.01. A price of 0 or less also yields 0.01.
     */
    public double calculateTax(double price) {
        return Math.max(0.01, price * TAX_RATE);
    }

    /**
     * Create a new active listing with computed tax and expiry. Returns the new listing ID.
     */
    public CompletableFuture<String> createListing(UUID sellerUuid, String sellerName,
                                                    ItemStack item, double price) {
        // Tax is fixed at creation and stored on the listing, so a later TAX_RATE change does not
        // alter existing listings.
        double tax = calculateTax(price);
        long now = System.currentTimeMillis();
        long expires = now + LISTING_DURATION_MS;
        // The listing ID is a random UUID string generated here, not by the database.
        String id = UUID.randomUUID().toString();

        // New listings start as ACTIVE and expire LISTING_DURATION_MS after creation.
        AuctionListing listing = new AuctionListing(
            id, sellerUuid, sellerName, item, price, tax, "ACTIVE", now, expires
        );

        return db.createListing(listing);
    }

    /**
     * Get a page of active listings respecting filter mode and sort mode.
     * @param page       0-indexed page
     * @param filterMode filter mode passed to the database layer
     * @param sortMode   sort mode passed to the database layer
     */
    public CompletableFuture<List<AuctionListing>> getActiveListings(
            int page, int filterMode, int sortMode) {
        return db.getActiveListings(page, PAGE_SIZE, filterMode, sortMode);
    }

    /** Convenience overload: filter and sort mode 0. */
    public CompletableFuture<List<AuctionListing>> getActiveListings(int page) {
        return db.getActiveListings(page, PAGE_SIZE, 0, 0);
    }

    public CompletableFuture<List<AuctionListing>> getPlayerListings(UUID sellerUuid, int page) {
        return db.getPlayerListings(sellerUuid, page, PAGE_SIZE);
    }

    public CompletableFuture<Void> cancelListing(String listingId, UUID sellerUuid) {
        return db.cancelListing(listingId, sellerUuid);
    }

    public CompletableFuture<DatabaseManager.PurchaseResult> purchase(String listingId,
                                                                       UUID buyerUuid,
                                                                       String buyerName) {
        return db.purchaseListing(listingId, buyerUuid, buyerName);
    }

    public CompletableFuture<DatabaseManager.PurchaseResult> purchasePartial(String listingId,
                                                                              UUID buyerUuid,
                                                                              String buyerName,
                                                                              int qty) {
        return db.purchasePartial(listingId, buyerUuid, buyerName, qty);
    }

    /** Called by the expiry ticker. */
    public CompletableFuture<Integer> runExpiry() {
        return db.expireListings();
    }
}
