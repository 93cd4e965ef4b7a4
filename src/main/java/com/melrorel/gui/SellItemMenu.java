/*
 * Runs a sell screen for one shop item: slots 0-35 mirror the player's main inventory as copies,
 * and a bottom bar shows a cart quantity, its price and the controls. Clicks come in through the
 * slot-click override and are routed by slot number to cart edits, going back, or the sale; each
 * change redraws the bar and sends it out. quantity and maxQty are shared by the click handlers,
 * the redraw code and a two-value data block, and maxQty is re-counted whenever tick runs and
 * after a sale. A sale removes the items first, then asks ShopManager to pay asynchronously, and
 * on the server executor it either refreshes or gives the items back.
 */
package com.melrorel.gui;

import com.melrorel.listeners.MenuClickListener;
import com.melrorel.shop.ShopItem;
import com.melrorel.shop.ShopManager;
import com.melrorel.util.TextUtil;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Sell-to-shop GUI.
 *
 * Top section (rows 0-3): player's full inventory — items matching the
 *   shopped item are decorated with a marker label but remain normal items.
 *   Clicking one adds it to the sell cart.
 *
 * Bottom bar (rows 4-5):
 *   Slot 36  — sell cart preview (matching item with qty + price labels)
 *   Slot 37  — sell price display
 *   Slot 38  — − quantity
 *   Slot 39  — quantity display
 *   Slot 40  — + quantity
 *   Slot 52  — back to shop
 *   Slot 53  — SELL CONFIRM
 */
public class SellItemMenu extends BaseMenu {

    /**
     * Bottom-bar ids start right after the mirrored inventory slots 0-35; slots 41-51 only ever
     * hold filler.
     */
    public static final int SLOT_PREVIEW   = 36;
    public static final int SLOT_PRICE     = 37;
    public static final int SLOT_QTY_DOWN  = 38;
    public static final int SLOT_QTY_DISP  = 39;
    public static final int SLOT_QTY_UP    = 40;
    public static final int SLOT_BACK      = 52;
    public static final int SLOT_SELL      = 53;

    /**
     * Null in the buffer constructor, which turns every branch that needs a shop item into a
     * placeholder or a no-op.
     */
    private final ShopItem shopItem;

    private int quantity = 0;
    private int maxQty   = 0;   // max the player can sell (count in inventory)

    /**
     * Index 0 is quantity and index 1 is maxQty; other indexes read 0 and writes to them are
     * ignored. Both constructors register it, so the two sides have the same two-slot layout.
     */
    private final ContainerData data = new ContainerData() {
        @Override public int m_6413_(int i) {
            return i == 0 ? quantity : i == 1 ? maxQty : 0;
        }
        @Override public void m_8050_(int i, int v) {
            if (i == 0) quantity = v;
            else if (i == 1) maxQty = v;
        }
        @Override public int m_6499_() { return 2; }
    };

    /**
     * maxQty is counted here, so the cart limit is known before the first redraw.
     */
    public SellItemMenu(int containerId, Inventory playerInv, ServerPlayer player, ShopItem shopItem) {
        super(ModMenuTypes.SELL_ITEM_MENU.get(), containerId, playerInv, player);
        this.shopItem = shopItem;
        this.maxQty   = countPlayerHas();
        m_38884_(data);
    }

    /**
     * Takes nothing from buf itself, so shopItem stays null and quantity and maxQty arrive only
     * through the data block.
     */
    public SellItemMenu(int containerId, Inventory playerInv, FriendlyByteBuf buf) {
        super(ModMenuTypes.SELL_ITEM_MENU.get(), containerId, playerInv, buf);
        this.shopItem = null;
        m_38884_(data);
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, Player clicker) {
        // Ids outside 0..SIZE-1 are dropped. Bottom-bar slots (36 and up) skip the
        // MenuClickListener gate, while inventory slots must pass allowClick for the player's
        // UUID. Button 1 counts as a right click.
        if (clicker.m_9236_().m_5776_()) return;
        if (slotId < 0 || slotId >= SIZE) return;
        boolean isFast = slotId >= 36;
        if (!isFast && !MenuClickListener.allowClick(clicker.m_20148_())) return;
        onSlotClicked(slotId, button == 1);
    }

    @Override
    public void refresh() {
        if (player == null) return;

        // ── Player inventory: decorate matching slots ─────────────────────────
        Inventory playerInv = player.m_150109_();
        // Mirrors each slot at the same index, so onSlotClicked can read the player's real stack
        // by the clicked slot number.
        for (int i = 0; i < 36; i++) {
            ItemStack stack = playerInv.m_8020_(i);
            ItemStack copy  = stack.m_41777_();
            if (shopItem != null && !copy.m_41619_() && copy.m_41720_() == shopItem.item()) {
                // Decorate with a marker label on the copy — the real item is unchanged
                copy.m_41714_(Component.m_237113_("§a▶ " + copy.m_41786_().getString()));
            }
            inv.m_6836_(i, copy);
        }

        // ── Bottom bar ────────────────────────────────────────────────────────
        updateControls();
        m_38946_();
    }

    private void updateControls() {
        // Resetting slots 41-51 on every redraw keeps the unused part of the bar as filler.
        for (int i = 41; i < 52; i++) inv.m_6836_(i, glassPane(Items.f_42191_, " "));

        // Preview
        if (shopItem != null && quantity > 0) {
            ItemStack prev = new ItemStack(shopItem.item());
            prev.m_41764_(quantity);
            // The price is read again on each redraw, so the labels follow price changes; e.g.
            // price 2.50 and quantity 4 show "You receive: $10.00".
            double price = ShopManager.get().currentPrice(shopItem);
            lore(prev, List.of(
                    Component.m_237113_("§8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"),
                    Component.m_237113_("§7Sell price: §6$" + String.format("%.2f", price) + " §7each"),
                    Component.m_237113_("§7Quantity:   §f" + quantity),
                    Component.m_237113_("§7You receive: §a$" + String.format("%.2f", price * quantity)),
                    Component.m_237113_("§8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500")
            ));
            inv.m_6836_(SLOT_PREVIEW, prev);
        } else if (shopItem != null) {
            ItemStack hint = glassPane(Items.f_42191_,
                    "§8Click " + shopItem.item().m_41466_().getString() + " from inventory");
            inv.m_6836_(SLOT_PREVIEW, hint);
        } else {
            inv.m_6836_(SLOT_PREVIEW, glassPane(Items.f_42191_, " "));
        }

        // Price display
        if (shopItem != null && quantity > 0) {
            double price = ShopManager.get().currentPrice(shopItem);
            ItemStack pi = new ItemStack(Items.f_42417_);
            pi.m_41714_(Component.m_237113_("§6$" + String.format("%.2f", price * quantity)));
            lore(pi, List.of(Component.m_237113_("§7" + quantity + "x at §6$" + String.format("%.2f", price) + " §7each")));
            inv.m_6836_(SLOT_PRICE, pi);
        } else {
            inv.m_6836_(SLOT_PRICE, glassPane(Items.f_42191_, " "));
        }

        // Qty controls
        ItemStack qD = new ItemStack(Items.f_42497_);
        qD.m_41714_(Component.m_237113_("§c− (Right-click: −10)")); inv.m_6836_(SLOT_QTY_DOWN, qD);

        ItemStack qDisp = new ItemStack(Items.f_42516_);
        qDisp.m_41714_(Component.m_237113_("§fQty: " + quantity + " / " + maxQty)); inv.m_6836_(SLOT_QTY_DISP, qDisp);

        ItemStack qU = new ItemStack(Items.f_42540_);
        qU.m_41714_(Component.m_237113_("§a+ (Right-click: +10)")); inv.m_6836_(SLOT_QTY_UP, qU);

        // Back
        ItemStack back = new ItemStack(Items.f_42412_);
        back.m_41714_(Component.m_237113_("§7◀ Back to Shop")); inv.m_6836_(SLOT_BACK, back);

        // Sell confirm
        if (shopItem != null && quantity > 0) {
            double total = ShopManager.get().currentPrice(shopItem) * quantity;
            ItemStack sell = new ItemStack(Items.f_42168_);
            sell.m_41714_(Component.m_237113_("§a§l$ Sell " + quantity + "×"));
            lore(sell, List.of(Component.m_237113_("§7Receive §6$" + String.format("%.2f", total))));
            inv.m_6836_(SLOT_SELL, sell);
        } else {
            // An empty cart shows a filler whose label tells apart holding none (maxQty 0) from
            // holding some but not having added any.
            inv.m_6836_(SLOT_SELL, glassPane(Items.f_42183_, maxQty == 0 ? "§cYou have none" : "§8Add items above"));
        }
    }

    @Override
    protected void onSlotClicked(int slot, boolean rightClick) {
        if (player == null || shopItem == null) return;

        if (slot < 36) {
            // Clicking a player inventory item — add to sell cart
            ItemStack item = player.m_150109_().m_8020_(slot);
            if (!item.m_41619_() && item.m_41720_() == shopItem.item()) {
                // Left click adds the whole clicked stack, right click adds one, both capped at
                // maxQty; e.g. maxQty 70, quantity 64 and a stack of 10 give min(70, 74) = 70.
                // Empty or non-matching slots change nothing.
                int add = rightClick ? 1 : item.m_41613_();
                quantity = Math.min(maxQty, quantity + add);
                updateControls();
                m_38946_();
            }
        } else if (slot == SLOT_QTY_DOWN) {
            // Steps by 10 on right click and 1 otherwise, never below 0; e.g. 7 minus 10 gives 0.
            quantity = Math.max(0, quantity - (rightClick ? 10 : 1));
            updateControls(); m_38946_();
        } else if (slot == SLOT_QTY_UP) {
            quantity = Math.min(maxQty, quantity + (rightClick ? 10 : 1));
            updateControls(); m_38946_();
        } else if (slot == SLOT_BACK) {
            GuiManager.openShop(player);
        } else if (slot == SLOT_SELL) {
            doSell();
        }
    }

    private void doSell() {
        if (shopItem == null || quantity <= 0) return;
        // Clamped again because tick can lower maxQty after the cart was filled; sell is then
        // asked to pay only for the count actually removed.
        int qty = Math.min(quantity, maxQty);
        int removed = removeItems(qty);
        if (removed == 0) {
            player.m_213846_(TextUtil.error("You don't have any " + shopItem.item().m_41466_().getString() + "!"));
            return;
        }
        UUID uuid = player.m_20148_();
        ShopManager.get().sell(uuid, shopItem, removed).thenAccept(newBalance -> {
            player.f_8924_.execute(() -> {
                // Runs on the server executor because the future may complete on another thread.
                // The payout shown comes from the current price, not the sell result, rounded to
                // cents: price 1.235 with 3 removed gives 370.5, rounded to 371, so $3.71.
                double earned = Math.round(ShopManager.get().currentPrice(shopItem) * removed * 100.0) / 100.0;
                player.m_213846_(TextUtil.success("Sold " + removed + "x " + shopItem.item().m_41466_().getString()
                        + " for $" + String.format("%.2f", earned) + "!"));
                // Re-counts the inventory and caps the cart to it before the full redraw.
                maxQty = countPlayerHas();
                quantity = Math.min(quantity, maxQty);
                refresh();
            });
        }).exceptionally(ex -> {
            // Unwraps a wrapping exception so the player sees the underlying message.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            player.f_8924_.execute(() -> {
                // Nothing was paid, so the removed items go back to the player.
                ItemStack back = new ItemStack(shopItem.item(), removed);
                // Items that no longer fit in the inventory are dropped at the player.
                if (!player.m_150109_().m_36054_(back)) player.m_36176_(back, false);
                player.m_213846_(TextUtil.error(cause.getMessage()));
            });
            return null;
        });
    }

    /**
     * Sums the shop item's counts over the 36 main inventory slots; 0 when there is no shop item.
     */
    private int countPlayerHas() {
        if (shopItem == null) return 0;
        int total = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() == shopItem.item()) total += s.m_41613_();
        }
        return total;
    }

    private int removeItems(int qty) {
        int remaining = qty;
        // Takes from the lowest slots first, shrinking stacks in place; e.g. qty 20 over two
        // stacks of 16 takes 16 then 4 and returns 20. Returns less than qty when the inventory
        // holds fewer.
        for (int i = 0; i < 36 && remaining > 0; i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (!s.m_41619_() && s.m_41720_() == shopItem.item()) {
                int take = Math.min(remaining, s.m_41613_());
                s.m_41774_(take); remaining -= take;
            }
        }
        player.m_150109_().m_6596_();
        return qty - remaining;
    }

    public ShopItem getShopItem() { return shopItem; }
    public int getQuantity() { return quantity; }
    public int getMaxQty() { return maxQty; }

    /**
     * Re-counts maxQty from the live inventory and redraws; quantity is left as is until the next
     * click or sale.
     */
    public void tick() {
        if (player == null) return;
        maxQty = countPlayerHas();
        refresh();
    }
}
