/*
 * Shows a player's inbox 28 entries per page and lets them claim each one. refresh repaints
 * filler, navigation and loading placeholders, then, if initDb has supplied a database, fetches
 * the player's whole inbox. populateEntries then slices that list by page through
 * player.f_8924_.execute. Clicking an entry calls claimInbox, then gives the stored item or
 * credits the coin amount, and reloads. Paging also goes through loadEntries, so every page change
 * refetches the full list.
 */
package com.melrorel.gui;

import com.melrorel.MelroRel;
import com.melrorel.database.DatabaseManager;
import com.melrorel.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Inbox GUI — 54 slots (6 rows).
 *
 * Animated border: row 0 and the side columns of rows 1-4
 * Content area:    rows 1-4, columns 1-7 (28 items per page)
 * Navigation:      bottom row — previous / back / next
 */
public class InboxMenu extends BaseMenu {

    public static final String TAB_NAME = "Inbox";

    // Item slots: rows 1-4, columns 1-7
    private static final int[] ITEM_SLOTS = {
        10, 11, 12, 13, 14, 15, 16,   // row 1
        19, 20, 21, 22, 23, 24, 25,   // row 2
        28, 29, 30, 31, 32, 33, 34,   // row 3
        37, 38, 39, 40, 41, 42, 43    // row 4
    };
    /**
     * 28 entries per page. It sets both the slice start and the Next check.
     */
    private static final int SLOTS_PER_PAGE = ITEM_SLOTS.length; // 28

    private static final int SLOT_PREV = 47;
    private static final int SLOT_BACK = 49;
    private static final int SLOT_NEXT = 51;

    private int  page     = 0;
    /**
     * Holds the full inbox list, not just one page. It is reassigned on the thread that completes
     * getInbox.
     */
    private List<DatabaseManager.InboxEntry> entries = new ArrayList<>();
    /**
     * Indexed by container slot. A null entry means no inbox entry is shown there.
     */
    private final String[] slotEntryId = new String[SIZE];
    /**
     * Stays null until initDb is called. While it is null, refresh shows only placeholders.
     */
    private DatabaseManager db;

    public InboxMenu(int id, Inventory playerInv, ServerPlayer player) {
        super(ModMenuTypes.INBOX_MENU.get(), id, playerInv, player);
    }

    public InboxMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        super(ModMenuTypes.INBOX_MENU.get(), id, playerInv, buf);
    }

    /**
     * GuiManager.openInbox calls this before the first refresh.
     */
    public void initDb(DatabaseManager db) { this.db = db; }

    @Override
    public void refresh() {
        ItemStack filler = glassPane(Items.f_42191_, " ");
        // Every slot is reset and every id cleared before the repaint.
        for (int i = 0; i < SIZE; i++) { inv.m_6836_(i, filler.m_41777_()); slotEntryId[i] = null; }

        // Navigation row
        for (int i : new int[]{45,46, 48, 50, 52, 53})
            inv.m_6836_(i, glassPane(Items.f_42183_, " "));

        inv.m_6836_(SLOT_PREV, named(new ItemStack(Items.f_42412_), "§e◀ Previous"));
        inv.m_6836_(SLOT_BACK, named(new ItemStack(Items.f_42127_), "§cBack to Hub"));
        inv.m_6836_(SLOT_NEXT, named(new ItemStack(Items.f_42412_), "§e▶ Next"));

        // Loading placeholders
        ItemStack loading = glassPane(Items.f_42180_, "§eLoading...");
        // The placeholders remain until populateEntries overwrites them. If loading fails, they
        // stay.
        for (int slot : ITEM_SLOTS) inv.m_6836_(slot, loading.m_41777_());

        m_38946_();

        if (db != null) loadEntries();
    }

    private void loadEntries() {
        if (db == null) return;
        // The list is stored first, then filling is queued with execute. A failure is only logged.
        db.getInbox(player.m_20148_()).thenAccept(list -> {
            entries = list;
            player.f_8924_.execute(this::populateEntries);
        }).exceptionally(ex -> {
            MelroRel.LOGGER.error("Inbox load error", ex);
            return null;
        });
    }

    private void populateEntries() {
        // For example, page 2 starts at 56 and shows entries 56 through 83.
        int start = page * SLOTS_PER_PAGE;
        for (int i = 0; i < ITEM_SLOTS.length; i++) {
            int slot     = ITEM_SLOTS[i];
            int entryIdx = start + i;
            if (entryIdx < entries.size()) {
                var e = entries.get(entryIdx);
                // A null or empty item is shown as a "Coin Reward" icon instead.
                ItemStack display = (e.item() != null && !e.item().m_41619_())
                        ? e.item().m_41777_()
                        : named(new ItemStack(Items.f_42587_), "§6Coin Reward");
                lore(display, TextUtil.inboxLore(e.reason(), e.createdAt()));
                inv.m_6836_(slot, display);
                slotEntryId[slot] = e.id();
            } else {
                // Slots past the end of the list are emptied and their ids cleared.
                inv.m_6836_(slot, ItemStack.f_41583_);
                slotEntryId[slot] = null;
            }
        }
        m_38946_();
    }

    public void tick() {
        // The same 17 border slots as the hub: row 0 and the side columns of rows 1 to 4.
        int[] border = {0,1,2,3,4,5,6,7,8,9,17, 18,26,27,35,36,44};
        for (int i = 0; i < border.length; i++) {
            ItemStack g = new ItemStack(anim.getBorderBlock(i, border.length).m_60734_().m_5456_());
            g.m_41714_(Component.m_237113_(" "));
            inv.m_6836_(border[i], g);
        }
        m_38946_();
    }

    @Override
    protected void onSlotClicked(int slot, boolean rightClick) {
        // Navigation
        if (slot == SLOT_PREV && page > 0)  { page--; loadEntries(); return; }
        // Next needs more entries than the pages so far hold. For example, 30 entries on page 0
        // gives 30 > 28, so page 1 shows entries 28 and 29.
        if (slot == SLOT_NEXT && entries.size() > (page+1)*SLOTS_PER_PAGE) { page++; loadEntries(); return; }
        if (slot == SLOT_BACK) { GuiManager.openHub(player); return; }

        // Navigation panes and empty slots have no id, so those clicks stop here.
        String entryId = slotEntryId[slot];
        if (entryId == null) return;

        // Find and claim the entry
        entries.stream().filter(e -> e.id().equals(entryId)).findFirst().ifPresent(e ->
            db.claimInbox(entryId).thenRun(() -> player.f_8924_.execute(() -> {
                // Entries with an item give the item. Otherwise a positive coinAmount is credited.
                // An entry with neither is just reloaded.
                if (e.item() != null && !e.item().m_41619_()) {
                    // The player receives a copy; m_36054_ takes what fits from it, and if it
                    // reports that not all was added, the rest goes to m_36176_.
                    ItemStack claimed = e.item().m_41777_();
                    boolean added = player.m_150109_().m_36054_(claimed);
                    if (!added) player.m_36176_(claimed, false);
                    player.m_213846_(TextUtil.success("Item claimed!"));
                } else if (e.coinAmount() > 0) {
                    // Credits the coins with the "inbox-claim" tag. The success message follows
                    // only after addBalance completes.
                    db.addBalance(player.m_20148_(), e.coinAmount(), "inbox-claim")
                            .thenRun(() -> player.f_8924_.execute(() ->
                                    player.m_213846_(TextUtil.success(
                                            "Claimed " + TextUtil.formatCoins(e.coinAmount())))));
                }
                // The reload does not wait for addBalance to finish.
                loadEntries();
            })).exceptionally(ex -> {
                // Only a failed claimInbox reaches this handler. The player gets a generic error
                // message.
                player.f_8924_.execute(() ->
                        player.m_213846_(TextUtil.error("Could not claim item.")));
                return null;
            }));
    }
}
