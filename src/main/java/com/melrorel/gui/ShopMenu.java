/*
 * A shop screen for selling items, built on a 6×9 slot layout. Five top slots switch category, a
 * 24-slot grid lists that category's ShopItems with prices from ShopManager, and the bottom row
 * holds a preview, quantity readouts, a price total, a back button and a sell button. Four int
 * fields (category, selected item, quantity, held count) are the whole menu state; an indexed
 * ContainerData block exposes them and every paint step reads them. Clicks pass range and throttle
 * checks and then reach onSlotClicked, which either changes state and calls refresh or hands the
 * player to GuiManager. refresh repaints every slot from that state in a fixed order: shell, tabs,
 * grid, controls.
 */
package com.melrorel.gui;

import com.melrorel.listeners.MenuClickListener;
import com.melrorel.shop.ShopCategory;
import com.melrorel.shop.ShopItem;
import com.melrorel.shop.ShopManager;
import com.melrorel.util.TextUtil;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Shop menu — 6×9 grid.
 *
 * Layout:
 *  Slots 0-4:            category tabs
 *  Rows 1-4, cols 1-6:   item grid for the current category
 *  Row 5 (45-53): [0]=preview [1]=qty- [2]=qty display [3]=qty+
 *                 [4]=price info [7]=back to hub [8]=sell button
 */
public class ShopMenu extends BaseMenu {

    // ── Slot constants ───────────────────────────────────────────────────
    public static final int[] CATEGORY_SLOTS = {0, 1, 2, 3, 4};
    /**
     * Filled once by the static block below with 24 slot numbers, row by row, so grid position i
     * matches index i of the current category's item list.
     */
    public static final int[] ITEM_SLOTS;

    static {
        // rows 1-4, columns 1-6 for item display
        int[] s = new int[24];
        // n counts filled entries, and 4 rows × 6 columns exactly fills the array. For a nine-wide
        // grid, row 1 col 1 gives slot 10 and row 4 col 6 gives slot 42, leaving columns 0, 7 and
        // 8 of those rows to the shell.
        int n = 0;
        for (int row = 1; row <= 4; row++)
            for (int col = 1; col <= 6; col++)
                s[n++] = row * COLS + col;
        ITEM_SLOTS = s;
    }

    // bottom row controls
    public static final int SLOT_PREVIEW   = 45;
    /**
     * Slot 45 begins the last row, so SLOT_BACK and SLOT_SELL are its final two slots; slots 50
     * and 51 get no control and keep the shell filler.
     */
    public static final int SLOT_QTY_DOWN  = 46;
    public static final int SLOT_QTY_DISP  = 47;
    public static final int SLOT_QTY_UP    = 48;
    public static final int SLOT_PRICE_INFO = 49;
    public static final int SLOT_BACK      = 52;
    public static final int SLOT_SELL      = 53;

    // ── State ────────────────────────────────────────────────────────────
    private int categoryIdx = 0;
    /**
     * -1 means no selection; getSelectedShopItem also treats an index past the end of the list as
     * no selection.
     */
    private int selectedItem = -1;  // index within current category list
    private int quantity = 1;
    private int maxQty = 0;         // how many of selected item the player has

    /**
     * Maps indexes 0-3 to categoryIdx, selectedItem, quantity and maxQty; any other index reads 0
     * and ignores writes. The count of 4 must stay in step with these cases.
     */
    private final ContainerData data = new ContainerData() {
        @Override public int m_6413_(int index) {
            return switch (index) {
                case 0 -> categoryIdx;
                case 1 -> selectedItem;
                case 2 -> quantity;
                case 3 -> maxQty;
                default -> 0;
            };
        }
        @Override public void m_8050_(int index, int value) {
            switch (index) {
                case 0 -> categoryIdx  = value;
                case 1 -> selectedItem = value;
                case 2 -> quantity     = value;
                case 3 -> maxQty       = value;
            }
        }
        @Override public int m_6499_() { return 4; }
    };

    /**
     * Both constructors attach the same data block, so the index layout is the same whichever path
     * builds the menu.
     */
    public ShopMenu(int id, Inventory playerInv, ServerPlayer player) {
        super(ModMenuTypes.SHOP_MENU.get(), id, playerInv, player);
        m_38884_(data);
    }

    public ShopMenu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        super(ModMenuTypes.SHOP_MENU.get(), id, playerInv, buf);
        m_38884_(data);
    }

    // ── Click handling ───────────────────────────────────────────────────

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player clicker) {
        if (clicker.m_9236_().m_5776_()) return;
        // Ignores ids outside the menu's own slots, including negative ones, so only the painted
        // grid reacts.
        if (slotId < 0 || slotId >= SIZE) return;
        // Any slot from 45 up counts as fast, so the whole bottom row skips the per-player click
        // throttle; all other slots must pass MenuClickListener.allowClick first.
        boolean isFast = slotId == SLOT_QTY_DOWN || slotId == SLOT_QTY_UP || slotId >= 45;
        if (!isFast && !MenuClickListener.allowClick(clicker.m_20148_())) return;
        // Button 1 is passed on as a right-click.
        onSlotClicked(slotId, button == 1);
    }

    // ── Refresh ──────────────────────────────────────────────────────────

    @Override
    public void refresh() {
        if (player == null) return;
        // The shell goes first so the later passes overwrite only the slots they own; any slot
        // they skip keeps the filler.
        paintShell();
        paintCategories();
        paintItemGrid();
        paintControls();
        m_38946_();
    }

    private void paintShell() {
        // Every slot gets the plain pane, and then the column-0 and column-8 slots of rows 1-4 get
        // the other pane as side borders.
        ItemStack filler = glassPane(Items.f_42191_, " ");
        for (int i = 0; i < SIZE; i++) inv.m_6836_(i, filler.m_41777_());

        // side separators
        ItemStack sep = glassPane(Items.f_42183_, " ");
        for (int i : new int[]{9, 17, 18, 26, 27, 35, 36, 44})
            inv.m_6836_(i, sep.m_41777_());
    }

    private void paintCategories() {
        ShopCategory[] cats = ShopCategory.values();
        // Bounded by both arrays, so at most five categories get a tab.
        for (int i = 0; i < cats.length && i < CATEGORY_SLOTS.length; i++) {
            ShopCategory cat = cats[i];
            boolean active = (i == categoryIdx);
            ItemStack btn = new ItemStack(cat.icon);
            // The § codes are chat formatting: the active tab is yellow and bold, the others grey.
            btn.m_41714_(Component.m_237113_((active ? "§e§l" : "§7") + cat.displayName));
            lore(btn, List.of(
                    Component.m_237113_(active ? "§a▶ Active" : "§7Click to browse"),
                    Component.m_237113_("§8" + ShopManager.getByCategory(cat).size() + " items")
            ));
            inv.m_6836_(CATEGORY_SLOTS[i], btn);
        }
    }

    private void paintItemGrid() {
        List<ShopItem> items = currentItems();
        ItemStack empty = glassPane(Items.f_42183_, "§8—");
        for (int i = 0; i < ITEM_SLOTS.length; i++) {
            // Grid positions past the end of the list get a dash pane; a category with more than
            // 24 items shows only its first 24.
            if (i >= items.size()) { inv.m_6836_(ITEM_SLOTS[i], empty.m_41777_()); continue; }
            ShopItem si = items.get(i);
            boolean sel = (i == selectedItem);
            // Formatted with two decimals, so a price of 1.5 shows as $1.50.
            double price = ShopManager.get().currentPrice(si);

            ItemStack disp = new ItemStack(si.item());
            disp.m_41714_(Component.m_237113_((sel ? "§a§l" : "§f") + si.item().m_41466_().getString()));
            lore(disp, List.of(
                    Component.m_237113_("§8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"),
                    Component.m_237113_("§7Sell price: §6$" + String.format("%.2f", price) + " §7each"),
                    Component.m_237113_(sel ? "§a▶ Selected" : "§7Click to select")
            ));
            inv.m_6836_(ITEM_SLOTS[i], disp);
        }
    }

    private void paintControls() {
        ShopItem selected = getSelectedShopItem();

        // preview item
        if (selected != null && maxQty > 0) {
            ItemStack prev = new ItemStack(selected.item());
            prev.m_41764_(quantity);
            double price = ShopManager.get().currentPrice(selected);
            long timeLeft = ShopManager.get().msUntilNextUpdate();
            lore(prev, List.of(
                    Component.m_237113_("§8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"),
                    Component.m_237113_("§7Sell price: §6$" + String.format("%.2f", price) + " §7each"),
                    Component.m_237113_("§7Quantity:   §f" + quantity + " §7/ §f" + maxQty),
                    Component.m_237113_("§7You receive: §a$" + String.format("%.2f", price * quantity)),
                    Component.m_237113_("§8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"),
                    Component.m_237113_("§8Price changes in: §7" + TextUtil.formatTimeLeft(timeLeft))
            ));
            inv.m_6836_(SLOT_PREVIEW, prev);
        } else if (selected != null) {
            ItemStack prev = new ItemStack(selected.item());
            lore(prev, List.of(Component.m_237113_("§c✗ You have none of this item")));
            inv.m_6836_(SLOT_PREVIEW, prev);
        } else {
            inv.m_6836_(SLOT_PREVIEW, glassPane(Items.f_42191_, "§8Select an item"));
        }

        // qty down
        ItemStack qDown = new ItemStack(Items.f_42497_);
        qDown.m_41714_(Component.m_237113_("§c− (Right-click: −10)"));
        inv.m_6836_(SLOT_QTY_DOWN, qDown);

        // qty display
        ItemStack qDisp = new ItemStack(Items.f_42516_);
        qDisp.m_41714_(Component.m_237113_("§fQty: " + quantity + " / " + maxQty));
        inv.m_6836_(SLOT_QTY_DISP, qDisp);

        // qty up
        ItemStack qUp = new ItemStack(Items.f_42540_);
        qUp.m_41714_(Component.m_237113_("§a+ (Right-click: +10)"));
        inv.m_6836_(SLOT_QTY_UP, qUp);

        // price info
        if (selected != null) {
            double price = ShopManager.get().currentPrice(selected);
            ItemStack info = new ItemStack(Items.f_42417_);
            info.m_41714_(Component.m_237113_("§6$" + String.format("%.2f", price * quantity)));
            lore(info, List.of(Component.m_237113_("§7" + quantity + "x at §6$" + String.format("%.2f", price) + " §7each")));
            inv.m_6836_(SLOT_PRICE_INFO, info);
        } else {
            inv.m_6836_(SLOT_PRICE_INFO, glassPane(Items.f_42191_, " "));
        }

        // back
        ItemStack back = new ItemStack(Items.f_42412_);
        back.m_41714_(Component.m_237113_("§7◀ Back to Hub"));
        inv.m_6836_(SLOT_BACK, back);

        // sell button
        boolean canSell = (selected != null && maxQty > 0 && quantity > 0);
        if (canSell) {
            double total = ShopManager.get().currentPrice(selected) * quantity;
            ItemStack sell = new ItemStack(Items.f_42168_);
            sell.m_41714_(Component.m_237113_("§a§l$ Sell " + quantity + "×"));
            lore(sell, List.of(Component.m_237113_("§7Receive §6$" + String.format("%.2f", total))));
            inv.m_6836_(SLOT_SELL, sell);
        } else {
            inv.m_6836_(SLOT_SELL, glassPane(Items.f_42183_,
                    (maxQty == 0 && selected != null) ? "§cYou have none" : "§8Select an item first"));
        }
    }

    // ── Click actions ────────────────────────────────────────────────────

    @Override
    protected void onSlotClicked(int slot, boolean rightClick) {
        if (player == null) return;
        // Category tabs
        for (int i = 0; i < CATEGORY_SLOTS.length; i++) {
            if (slot == CATEGORY_SLOTS[i]) {
                // Switching category clears the selection and resets quantity to 1 and held count
                // to 0, because the old index points into another list.
                categoryIdx = i; selectedItem = -1; quantity = 1; maxQty = 0;
                refresh(); return;
            }
        }
        // Item grid
        for (int i = 0; i < ITEM_SLOTS.length; i++) {
            if (slot == ITEM_SLOTS[i]) {
                List<ShopItem> items = currentItems();
                if (i < items.size()) {
                    ShopItem si = items.get(i);
                    // A grid click opens a separate sell screen for that item; clicks on empty
                    // grid positions do nothing.
                    GuiManager.openSellItem(player, si);
                }
                return;
            }
        }
        // Back
        if (slot == SLOT_BACK) { GuiManager.openHub(player); return; }
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    /** Item list for the current category. */
    private List<ShopItem> currentItems() {
        // categoryIdx indexes ShopCategory.values(), the same order paintCategories uses for the
        // tabs.
        return ShopManager.getByCategory(ShopCategory.values()[categoryIdx]);
    }

    private ShopItem getSelectedShopItem() {
        if (selectedItem < 0) return null;
        List<ShopItem> items = currentItems();
        if (selectedItem >= items.size()) return null;
        return items.get(selectedItem);
    }

    /**
     * Adds up the counts of every non-empty stack of the same item across the player's inventory;
     * stacks of 64 and 10 give 74.
     */
    private int countPlayerHas(ShopItem si) {
        Inventory inv = player.m_150109_();
        int total = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() == si.item()) total += s.m_41613_();
        }
        return total;
    }

    /** Remove qty of shopItem from player inventory. Returns items removed. */
    private int removeItems(ShopItem si, int qty) {
        Inventory playerInv = player.m_150109_();
        int remaining = qty;
        // Takes from matching stacks in slot order until remaining reaches 0. For qty 70 with
        // stacks of 64 and 10, it takes 64 and then 6 and returns 70; if only 50 are held, it
        // returns 50.
        for (int i = 0; i < playerInv.m_6643_() && remaining > 0; i++) {
            ItemStack s = playerInv.m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() == si.item()) {
                int take = Math.min(remaining, s.m_41613_());
                s.m_41774_(take);
                remaining -= take;
            }
        }
        // The inventory is notified once, after all stacks have been reduced.
        player.m_150109_().m_6596_();
        return qty - remaining;
    }

    /**
     * Read-only access to the four state fields, matching data indexes 0-3.
     */
    public int getCategoryIdx()  { return categoryIdx; }
    public int getSelectedItem() { return selectedItem; }
    public int getQuantity()     { return quantity; }
    public int getMaxQty()       { return maxQty; }
}
