/*
 * Runs the auction hub in a 54-slot container. refresh paints a fixed shell, then loadData fetches
 * the balance and one page of listings at the same time. Once both finish, it repaints the balance
 * and fills the listing slots through player.f_8924_.execute. A slot-indexed array of listing ids
 * is rebuilt on every paint so that clicks can be mapped back to listings. Clicks open other menus
 * through GuiManager, cycle the filter or sort and reload, move between pages, cancel an own
 * listing (right click on My Listings) or open a buy confirmation (left click on Browse). tick
 * repaints the border slots from anim on each call.
 */
package com.melrorel.gui;

import com.melrorel.auction.AuctionListing;
import com.melrorel.auction.AuctionManager;
import com.melrorel.bank.BankManager;
import com.melrorel.util.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Main auction hub — 54-slot chest (double chest) with a browse / my-listings tab.
 *
 * Row 0                — animated border
 * Row 1                — sell (10), balance (11), shop (12), filter (13), sort (15), refresh (16)
 * Rows 2-4, cols 1-6   — listing slots (18)
 * Row 5                — previous (47), inbox (48), page info (49), next (51), send money (53)
 */
public class HubMenu extends BaseMenu {

    // ── Tab indices ───────────────────────────────────────────────────────────
    public  static final int TAB_BROWSE = 0;
    /**
     * Tab values index TAB_NAMES: 0 is "Browse" and 1 is "My Listings".
     */
    public  static final int TAB_MINE   = 1;
    public  static final String[] TAB_NAMES = { "Browse", "My Listings" };

    // ── Row 1 slots ──────────────────────────────────────────────────────────
    private static final int SLOT_BALANCE = 11;
    /**
     * filterMode indexes FILTER_LABELS, so its range is 0 to 3.
     */
    private static final int SLOT_FILTER  = 13;  // item filter: All / Cheapest / Priciest / Newest
    private static final int SLOT_SORT    = 15;  // sort order
    private static final int SLOT_REFRESH = 16;
    private static final int SLOT_SELL  = 10;  // create a listing
    private static final int SLOT_SHOP  = 12;  // server shop

    // ── Listing slots (rows 2-4, cols 1-6) ───────────────────────────────────
    private static final int[] LISTING_SLOTS = { 19,20,21,22,23,24, 28,29,30,31,32,33, 37,38,39,40,41,42 };
    /**
     * Also the threshold for offering a Next page: a full page of 18 listings enables Next.
     */
    private static final int   SLOTS_PER_PAGE = LISTING_SLOTS.length;  // 18

    // ── Bottom row slots ──────────────────────────────────────────────────────
    private static final int SLOT_PREV  = 47;
    private static final int SLOT_INFO  = 49;
    private static final int SLOT_NEXT  = 51;
    private static final int SLOT_SEND  = 53;
    private static final int SLOT_INBOX = 48;

    // ── State ─────────────────────────────────────────────────────────────────
    private int  page   = 0;
    /**
     * Replaced whole by the thenAccept in loadListings, on whichever thread completes that future.
     * It is read in populateListings and by clicks.
     */
    private List<AuctionListing> listings = new ArrayList<>();
    /**
     * Stays 0 until the first balance future completes. It drives both the balance icon and each
     * listing's canAfford flag.
     */
    private double cachedBalance = 0;

    /**
     * Indexed by container slot number. A null entry means no listing is shown in that slot.
     */
    private final String[] slotListingId = new String[SIZE];

    // ── Filter / sort state ───────────────────────────────────────────────────
    private static final String[] FILTER_LABELS = {"All Items", "Cheapest", "Priciest", "Newest"};
    private static final String[] SORT_LABELS   = {"Sort: Default", "Sort: A-Z", "Sort: Z-A"};
    /**
     * Passed to getActiveListings only. The My Listings query ignores both modes.
     */
    private int filterMode = 0; // 0=all, 1=cheapest, 2=priciest, 3=recent
    private int sortMode   = 0; // 0=default, 1=A-Z, 2=Z-A

    /**
     * Constructor for the server side, which holds the ServerPlayer used for queries and messages.
     */
    public HubMenu(int id, Inventory playerInv, ServerPlayer player) {
        super(ModMenuTypes.HUB_MENU.get(), id, playerInv, player);
    }

    /**
     * Constructor that builds the menu from a network buffer instead of a ServerPlayer.
     */
    public HubMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        super(ModMenuTypes.HUB_MENU.get(), id, playerInv, buf);
    }

    @Override
    public void setTab(int tab) {
        // A new tab starts at its first page, as a new filter or sort does.
        page = 0;
        // The page is cleared before the base tab change, so GuiManager.setTab's later refresh
        // loads page 0.
        super.setTab(tab);
    }

    @Override
    public void refresh() {
        // The shell is painted and m_38946_ called before the asynchronous load, so the layout
        // appears while data is still pending.
        paintShell();
        m_38946_();
        loadData();
    }

    // ── Shell ─────────────────────────────────────────────────────────────────

    private void paintShell() {
        ItemStack filler = glassPane(Items.f_42191_, " ");
        // Every slot gets its own filler copy, and every id is cleared, so ids from an earlier
        // page cannot match a click.
        for (int i = 0; i < SIZE; i++) { inv.m_6836_(i, filler.m_41777_()); slotListingId[i] = null; }

        ItemStack sep = glassPane(Items.f_42183_, " ");
        // sidebar columns; these are repainted by the animated border on tick
        for (int i : new int[]{9,17, 18,26, 27,35, 36,44}) inv.m_6836_(i, sep.m_41777_());
        // bottom row: separators around prev/info/next
        for (int i : new int[]{45,46, 48, 50, 52}) inv.m_6836_(i, sep.m_41777_());

        // row 1: balance + nav icons
        inv.m_6836_(SLOT_BALANCE, buildBalanceItem(cachedBalance));
        // Labels come from the current filterMode and sortMode, so a full refresh keeps the chosen
        // modes.
        inv.m_6836_(SLOT_FILTER,  buildFilterItem());
        inv.m_6836_(SLOT_SORT,    buildSortItem());
        inv.m_6836_(SLOT_REFRESH, named(new ItemStack(Items.f_42524_), "§e↺ Refresh"));
        inv.m_6836_(SLOT_SEND, named(new ItemStack(Items.f_42168_), "§a§l$ Send Money"));
        // Sell icon
        var sellBtn = named(new ItemStack(Items.f_42516_), "§e§l＋ Sell Item");
        lore(sellBtn, List.of(Component.m_237113_("§7List an item from your inventory")));
        inv.m_6836_(SLOT_SELL, sellBtn);
        // Shop icon
        var shopBtn = named(new ItemStack(Items.f_42616_), "§a§l🏪 Shop");
        lore(shopBtn, List.of(Component.m_237113_("§7Sell items to the server for $")));
        inv.m_6836_(SLOT_SHOP, shopBtn);

        // bottom row: pagination
        inv.m_6836_(SLOT_PREV, glassPane(Items.f_42127_, "§8No previous page"));
        // The page is zero-based internally, so page 0 shows "Page 1".
        inv.m_6836_(SLOT_INFO, named(new ItemStack(Items.f_42686_),
                "§bAuction House §7— Page " + (page + 1)));
        inv.m_6836_(SLOT_NEXT, glassPane(Items.f_42127_, "§8No more listings"));

        // inbox button
        var inbox = named(new ItemStack(Items.f_42108_), "§b✉ Inbox");
        lore(inbox, List.of(Component.m_237113_("§7Claim sold items & cancelled listings")));
        inv.m_6836_(SLOT_INBOX, inbox);
    }

    // ── Data loading ──────────────────────────────────────────────────────────

    private void loadData() {
        // The balance lands in cachedBalance. It is drawn only after both futures finish.
        CompletableFuture<Void> balanceFuture = BankManager.get()
                .getBalance(player.m_20148_())
                .thenAccept(b -> cachedBalance = b);

        CompletableFuture<Void> listingsFuture = loadListings();

        // allOf completes exceptionally if either future fails. thenRun is then skipped, and the
        // shell's placeholders stay.
        CompletableFuture.allOf(balanceFuture, listingsFuture)
                .thenRun(() -> player.f_8924_.execute(() -> {
                    inv.m_6836_(SLOT_BALANCE, buildBalanceItem(cachedBalance));
                    populateListings();
                }));
    }

    private CompletableFuture<Void> loadListings() {
        // The tab decides the query: own listings by player key and page, or active listings by
        // page, filter and sort.
        if (getTab() == TAB_MINE) {
            return AuctionManager.get()
                    .getPlayerListings(player.m_20148_(), page)
                    .thenAccept(l -> listings = l);
        } else {
            return AuctionManager.get()
                    .getActiveListings(page, filterMode, sortMode)
                    .thenAccept(l -> listings = l);
        }
    }

    private void populateListings() {
        ItemStack empty = glassPane(Items.f_42183_,
                getTab() == TAB_MINE ? "§8No active listings" : "§8No listings found");

        // All 18 listing slots are reset to the tab-specific empty pane first, so a short page
        // leaves no old listings behind.
        for (int slot : LISTING_SLOTS) { inv.m_6836_(slot, empty.m_41777_()); slotListingId[slot] = null; }

        // Capped at 18. With a list of 25, only entries 0 to 17 are shown.
        for (int i = 0; i < Math.min(LISTING_SLOTS.length, listings.size()); i++) {
            AuctionListing listing = listings.get(i);
            boolean isOwn     = listing.sellerUuid().equals(player.m_20148_());
            // Compared against the cached balance. For example, a balance of 100 and a price of
            // 150 pass false to auctionLore.
            boolean canAfford = cachedBalance >= listing.buyNowPrice();

            // The lore is written on a copy, leaving the listing's own item stack unchanged.
            ItemStack display = listing.item().m_41777_();
            if (getTab() == TAB_MINE) {
                lore(display, TextUtil.myListingLore(listing.buyNowPrice(), listing.expiresAt()));
            } else {
                lore(display, TextUtil.auctionLore(
                        listing.sellerName(), listing.buyNowPrice(), listing.taxAmount(),
                        listing.expiresAt(), canAfford));
            }

            inv.m_6836_(LISTING_SLOTS[i], display);
            slotListingId[LISTING_SLOTS[i]] = listing.id();
        }

        // Pagination
        inv.m_6836_(SLOT_PREV, page > 0
                ? named(new ItemStack(Items.f_42412_), "§e◀ Previous Page")
                : glassPane(Items.f_42127_, "§8No previous page"));

        inv.m_6836_(SLOT_INFO, named(new ItemStack(Items.f_42686_),
                (getTab() == TAB_MINE ? "§dMy Listings" : "§bAuction House")
                        + " §7— Page " + (page + 1)));

        // Next becomes active when at least 18 listings came back. Exactly 18 on the last page
        // still shows Next.
        inv.m_6836_(SLOT_NEXT, listings.size() >= SLOTS_PER_PAGE
                ? named(new ItemStack(Items.f_42412_), "§e▶ Next Page")
                : glassPane(Items.f_42127_, "§8No more listings"));

        // The container is marked changed once, after all slots on the page have been written.
        m_38946_();
    }

    // ── Animation tick ────────────────────────────────────────────────────────

    public void tick() {
        // 17 slots: all of row 0 plus the side columns of rows 1 to 4. These overwrite the
        // separators paintShell put at 9 to 44.
        int[] border = {0,1,2,3,4,5,6,7,8,9,17, 18,26,27,35,36,44};
        for (int i = 0; i < border.length; i++) {
            // anim.getBorderBlock gets the position and the total count, and the resulting block
            // is turned into its item.
            ItemStack g = new ItemStack(anim.getBorderBlock(i, border.length).m_60734_().m_5456_());
            // The blank name keeps the border panes from showing a label.
            g.m_41714_(Component.m_237113_(" "));
            inv.m_6836_(border[i], g);
        }
        m_38946_();
    }

    // ── Interaction ───────────────────────────────────────────────────────────

    @Override
    protected void onSlotClicked(int slot, boolean rightClick) {
        // Bank shortcut
        if (slot == SLOT_SEND) { GuiManager.openBank(player); return; }

        // Sell item
        if (slot == SLOT_SELL) { GuiManager.openCreateListing(player); return; }

        // Shop
        if (slot == SLOT_SHOP) { GuiManager.openShop(player); return; }

        // Inbox
        if (slot == SLOT_INBOX) { GuiManager.openInbox(player); return; }

        // Refresh
        if (slot == SLOT_REFRESH) { page = 0; refresh(); return; }

        // Filter item — cycle filter mode
        if (slot == SLOT_FILTER) {
            // Cycles 0, 1, 2, 3, then back to 0, using modulo 4.
            filterMode = (filterMode + 1) % FILTER_LABELS.length;
            page = 0;
            // Only this button is repainted at once. loadData then refetches, without repainting
            // the rest of the shell.
            inv.m_6836_(SLOT_FILTER, buildFilterItem());
            loadData();
            return;
        }

        // Sort item — cycle sort mode
        if (slot == SLOT_SORT) {
            // Cycles 0, 1, 2, then back to 0, using modulo 3.
            sortMode = (sortMode + 1) % SORT_LABELS.length;
            page = 0;
            inv.m_6836_(SLOT_SORT, buildSortItem());
            loadData();
            return;
        }

        // Pagination
        if (slot == SLOT_PREV && page > 0) {
            // The page changes before loadListings, so the query uses the new page. The balance is
            // not refetched.
            page--;
            loadListings().thenRun(() -> player.f_8924_.execute(this::populateListings));
            return;
        }
        // Uses the same test as the Next button, so a click on a disabled Next falls through to
        // the listing lookup.
        if (slot == SLOT_NEXT && listings.size() >= SLOTS_PER_PAGE) {
            page++;
            loadListings().thenRun(() -> player.f_8924_.execute(this::populateListings));
            return;
        }

        // Listing slots
        String listingId = slotListingId[slot];
        // Slots that are not listings, and pages still loading, have no id, so the click is
        // ignored.
        if (listingId == null) return;

        // Cancelling needs both the My Listings tab and a right click. Other combinations fall
        // through to the browse check or do nothing.
        if (getTab() == TAB_MINE && rightClick) {
            AuctionManager.get()
                    .cancelListing(listingId, player.m_20148_())
                    .thenRun(() -> player.f_8924_.execute(() -> {
                        // After a successful cancel the view goes back to page 0 with a full
                        // repaint.
                        player.m_213846_(TextUtil.success("Listing cancelled. Check your inbox."));
                        page = 0;
                        refresh();
                    }))
                    .exceptionally(ex -> {
                        // Shows the cause's message when there is one, because a failure inside
                        // the async chain usually arrives wrapped.
                        player.f_8924_.execute(() ->
                                player.m_213846_(TextUtil.error(
                                        ex.getCause() != null
                                                ? ex.getCause().getMessage() : ex.getMessage())));
                        return null;
                    });
        } else if (getTab() == TAB_BROWSE && !rightClick) {
            // Looks the id up in the current listings list. If that list has been replaced since
            // painting and the id is gone, nothing opens.
            listings.stream()
                    .filter(l -> l.id().equals(listingId))
                    .findFirst()
                    .ifPresent(l -> GuiManager.openBuyConfirm(player, l));
        }
    }

    // ── Item builders ─────────────────────────────────────────────────────────

    private ItemStack buildBalanceItem(double balance) {
        ItemStack item = named(new ItemStack(Items.f_42417_),
                "§6§l" + TextUtil.formatCoins(balance));
        lore(item, List.of(
                TextUtil.divider(),
                Component.m_237113_("§7Your current balance"),
                TextUtil.divider()));
        return item;
    }

    private ItemStack buildFilterItem() {
        // The label is read from FILTER_LABELS[filterMode], so filterMode must stay within 0 to 3.
        var s = named(new ItemStack(Items.f_42155_), "§e⚙ Filter: §f" + FILTER_LABELS[filterMode]);
        lore(s, List.of(Component.m_237113_("§7Click to cycle filters")));
        return s;
    }

    private ItemStack buildSortItem() {
        // The label is read from SORT_LABELS[sortMode], so sortMode must stay within 0 to 2.
        var s = named(new ItemStack(Items.f_42351_), "§e⚙ " + SORT_LABELS[sortMode]);
        lore(s, List.of(Component.m_237113_("§7Click to cycle sort order")));
        return s;
    }
}
