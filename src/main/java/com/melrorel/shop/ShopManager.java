/*
 * Holds a fixed catalog, per-item price multipliers redrawn on a timer, and a sell operation that
 * credits players through DatabaseManager. Static lookup maps, built once from CATALOG, answer id
 * and category queries without an instance. Pricing and selling need the singleton, which init
 * must create before get returns non-null. The constructor draws the first multipliers, and each
 * tick redraws all of them once nextPriceChange has passed. currentPrice scales basePrice by the
 * multiplier, and sell turns that price times a quantity into an addBalance call whose future
 * carries the result.
 */
package com.melrorel.shop;

import com.melrorel.database.DatabaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Items;

/**
 * Manages the server-owned shop:
 *   - Fixed catalog of items (minerals, crops, wood, mob drops, fish)
 *   - Dynamic prices that fluctuate every 8 hours (±20%)
 *   - Selling items for balance
 *
 * Prices are stored as multipliers. 1.0 = base price.
 */
public class ShopManager {

    /**
     * Set by init and read by get. It stays null until init runs, and each later init call
     * replaces it with a new manager that has freshly rolled prices.
     */
    private static ShopManager INSTANCE;

    /**
     * 8 * 60 * 60 * 1000 = 28,800,000 ms between price rolls.
     */
    private static final long PRICE_INTERVAL_MS = 8L * 60 * 60 * 1000; // 8 hours

    // ── Fixed catalog ─────────────────────────────────────────────────────────

    public static final ShopItem[] CATALOG = {
        // ── Minerals ─────────────────────────────────────────────────────────────
        new ShopItem("coal",           ShopCategory.MINERALS, Items.f_42413_,          5.0),
        new ShopItem("raw_iron",       ShopCategory.MINERALS, Items.f_151050_,         12.0),
        new ShopItem("iron_ingot",     ShopCategory.MINERALS, Items.f_42416_,          18.0),
        new ShopItem("raw_copper",     ShopCategory.MINERALS, Items.f_151051_,         8.0),
        new ShopItem("copper_ingot",   ShopCategory.MINERALS, Items.f_151052_,         12.0),
        new ShopItem("raw_gold",       ShopCategory.MINERALS, Items.f_151053_,         20.0),
        new ShopItem("gold_ingot",     ShopCategory.MINERALS, Items.f_42417_,          28.0),
        new ShopItem("redstone",       ShopCategory.MINERALS, Items.f_42451_,          8.0),
        new ShopItem("lapis_lazuli",   ShopCategory.MINERALS, Items.f_42534_,          10.0),
        new ShopItem("quartz",         ShopCategory.MINERALS, Items.f_42692_,          6.0),
        new ShopItem("amethyst_shard", ShopCategory.MINERALS, Items.f_151049_,         22.0),
        new ShopItem("emerald",        ShopCategory.MINERALS, Items.f_42616_,          85.0),
        new ShopItem("diamond",        ShopCategory.MINERALS, Items.f_42415_,          105.0),
        new ShopItem("netherite_scrap",ShopCategory.MINERALS, Items.f_42419_,         180.0),
        new ShopItem("ancient_debris", ShopCategory.MINERALS, Items.f_42792_,         450.0),

        // ── Crops ─────────────────────────────────────────────────────────────────
        new ShopItem("wheat",          ShopCategory.CROPS,    Items.f_42405_,           3.0),
        new ShopItem("carrot",         ShopCategory.CROPS,    Items.f_42619_,           4.0),
        new ShopItem("potato",         ShopCategory.CROPS,    Items.f_42620_,           4.0),
        new ShopItem("beetroot",       ShopCategory.CROPS,    Items.f_42732_,           3.0),
        new ShopItem("sugar_cane",     ShopCategory.CROPS,    Items.f_41909_,           5.0),
        new ShopItem("pumpkin",        ShopCategory.CROPS,    Items.f_42046_,          10.0),
        new ShopItem("melon_slice",    ShopCategory.CROPS,    Items.f_42575_,           4.0),
        new ShopItem("cocoa_beans",    ShopCategory.CROPS,    Items.f_42533_,           6.0),
        new ShopItem("sweet_berries",  ShopCategory.CROPS,    Items.f_42780_,           5.0),
        new ShopItem("glow_berries",   ShopCategory.CROPS,    Items.f_151079_,          9.0),
        new ShopItem("bamboo",         ShopCategory.CROPS,    Items.f_41911_,           2.0),
        new ShopItem("dried_kelp",     ShopCategory.CROPS,    Items.f_42576_,           2.0),

        // ── Wood ──────────────────────────────────────────────────────────────────
        new ShopItem("oak_log",        ShopCategory.WOOD,     Items.f_41837_,           3.0),
        new ShopItem("birch_log",      ShopCategory.WOOD,     Items.f_41839_,           3.0),
        new ShopItem("spruce_log",     ShopCategory.WOOD,     Items.f_41838_,           3.0),
        new ShopItem("jungle_log",     ShopCategory.WOOD,     Items.f_41840_,           4.0),
        new ShopItem("acacia_log",     ShopCategory.WOOD,     Items.f_41841_,           4.0),
        new ShopItem("dark_oak_log",   ShopCategory.WOOD,     Items.f_41842_,           4.0),
        new ShopItem("mangrove_log",   ShopCategory.WOOD,     Items.f_220179_,          5.0),
        new ShopItem("cherry_log",     ShopCategory.WOOD,     Items.f_271090_,          6.0),

        // ── Mob Drops ─────────────────────────────────────────────────────────────
        new ShopItem("leather",        ShopCategory.MOB_DROPS, Items.f_42454_,          8.0),
        new ShopItem("feather",        ShopCategory.MOB_DROPS, Items.f_42402_,          5.0),
        new ShopItem("bone",           ShopCategory.MOB_DROPS, Items.f_42500_,          4.0),
        new ShopItem("string",         ShopCategory.MOB_DROPS, Items.f_42401_,          4.0),
        new ShopItem("gunpowder",      ShopCategory.MOB_DROPS, Items.f_42403_,         10.0),
        new ShopItem("slime_ball",      ShopCategory.MOB_DROPS, Items.f_42518_,         12.0),
        new ShopItem("spider_eye",     ShopCategory.MOB_DROPS, Items.f_42591_,          8.0),
        new ShopItem("blaze_rod",      ShopCategory.MOB_DROPS, Items.f_42585_,         22.0),
        new ShopItem("ender_pearl",    ShopCategory.MOB_DROPS, Items.f_42584_,         16.0),
        new ShopItem("ghast_tear",     ShopCategory.MOB_DROPS, Items.f_42586_,         35.0),
        new ShopItem("rabbit_hide",    ShopCategory.MOB_DROPS, Items.f_42649_,          6.0),
        new ShopItem("scute",          ShopCategory.MOB_DROPS, Items.f_42355_,         25.0),

        new ShopItem("cod",              ShopCategory.FISH, Items.f_42526_,          5.0),
        new ShopItem("salmon",           ShopCategory.FISH, Items.f_42527_,          7.0),
        new ShopItem("tropical_fish",    ShopCategory.FISH, Items.f_42528_,         10.0),
        new ShopItem("pufferfish",       ShopCategory.FISH, Items.f_42529_,         12.0),
        new ShopItem("ink_sac",          ShopCategory.FISH, Items.f_42532_,          8.0),
        new ShopItem("glow_ink_sac",    ShopCategory.FISH, Items.f_151056_,        18.0),
    };

    /**
     * Keyed by id in CATALOG order. If two entries shared an id, the later one would overwrite the
     * earlier.
     */
    private static final Map<String, ShopItem> BY_ID = new LinkedHashMap<>();
    /**
     * EnumMap keeps categories in declaration order.
     */
    private static final Map<ShopCategory, List<ShopItem>> BY_CAT = new EnumMap<>(ShopCategory.class);

    static {
        for (ShopItem si : CATALOG) BY_ID.put(si.id(), si);
        // Every category gets a list before items are added. This keeps the get on the next line
        // from returning null, and lets getByCategory return an empty list for a category with no
        // items.
        for (ShopCategory cat : ShopCategory.values()) BY_CAT.put(cat, new ArrayList<>());
        for (ShopItem si : CATALOG) BY_CAT.get(si.category()).add(si);
    }

    // ── State ─────────────────────────────────────────────────────────────────

    private final DatabaseManager db;
    /**
     * Unseeded, so each server run draws different multipliers.
     */
    private final Random random = new Random();

    // Per-item price multipliers (default 1.0)
    private final Map<String, Double> multipliers = new ConcurrentHashMap<>();

    private long lastPriceUpdate = 0;
    /**
     * Wall-clock ms at which tick next rolls prices. It is set by the constructor's rollPrices and
     * moved forward on every roll.
     */
    private long nextPriceChange = 0;

    private ShopManager(DatabaseManager db) {
        this.db = db;
        // Rolling here gives every CATALOG item a multiplier before the first price query, so the
        // 1.0 fallback in currentPrice only applies to ids outside CATALOG.
        rollPrices();
    }

    public static void init(DatabaseManager db) {
        INSTANCE = new ShopManager(db);
    }

    public static ShopManager get() { return INSTANCE; }

    // ── Public API ────────────────────────────────────────────────────────────

    public static List<ShopItem> getByCategory(ShopCategory cat) {
        // A read-only view over the shared list, so callers cannot change the grouping. A null
        // category makes unmodifiableList throw NullPointerException.
        return Collections.unmodifiableList(BY_CAT.get(cat));
    }

    public static ShopItem getById(String id) {
        // Returns null for an id not in CATALOG.
        return BY_ID.get(id);
    }

    /** Returns current price (with multiplier applied), rounded to two decimals */
    public double currentPrice(ShopItem item) {
        double m = multipliers.getOrDefault(item.id(), 1.0);
        // Rounds to cents. Example: diamond has base 105.0; with multiplier 1.1234 that gives
        // 117.957, times 100 is 11795.7, which rounds to 11796, and dividing by 100 gives 117.96.
        return Math.round(item.basePrice() * m * 100.0) / 100.0;
    }

    /** Milliseconds until next price update */
    public long msUntilNextUpdate() {
        // Clamped at 0, so a roll that is due but not yet picked up by tick never shows a negative
        // wait.
        return Math.max(0, nextPriceChange - System.currentTimeMillis());
    }

    /** Tick — call from server tick to trigger price updates */
    public void tick() {
        // Only one roll happens per tick no matter how late it is. The next deadline counts from
        // the time of this roll, not from the old deadline.
        if (System.currentTimeMillis() >= nextPriceChange) rollPrices();
    }

    private void rollPrices() {
        // Each item gets an independent multiplier. nextDouble lies in [0,1), so m runs from 0.80
        // up to but not including 1.20; for example, 0.5 gives 0.80 + 0.20 = 1.00.
        for (ShopItem si : CATALOG) {
            // Price change between 0.8 and 1.2 (±20%)
            double m = 0.80 + random.nextDouble() * 0.40;
            // Multipliers are written one at a time. While a roll is in progress, concurrent
            // readers can see new prices for some items and old prices for others.
            multipliers.put(si.id(), m);
        }
        // Setting the deadline after all multipliers are written lets a tick that runs mid-roll
        // trigger another roll.
        nextPriceChange = System.currentTimeMillis() + PRICE_INTERVAL_MS;
    }

    /**
     * Sell an item to the server shop: credits the player with qty times
     * the current price, rounded to two decimals.
     */
    public CompletableFuture<Double> sell(UUID playerUuid, ShopItem item, int qty) {
        // The already rounded unit price is multiplied by qty and rounded to cents again; for
        // example, 117.96 × 3 gives 353.88. A qty of 0 credits 0.0.
        double amount = Math.round(currentPrice(item) * qty * 100.0) / 100.0;
        // The reason string records quantity and id, for example "SHOP_SELL:3x diamond". The
        // returned future comes straight from addBalance, so its value and any failure are
        // whatever that call produces.
        return db.addBalance(playerUuid, amount, "SHOP_SELL:" + qty + "x " + item.id());
    }
}
