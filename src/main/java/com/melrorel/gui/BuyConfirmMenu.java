/*
 * Shows a purchase confirmation for one auction listing and lets the buyer choose how many items
 * to buy before confirming. Clicks pass through m_150399_, which filters them and hands them to
 * onSlotClicked. onSlotClicked changes quantity and redraws through refresh, reopens the hub, or
 * calls doPurchase. quantity and maxQty are exposed through the data object that both constructors
 * register. The purchase runs asynchronously through AuctionManager, and its outcome is reported
 * to the player through the executor in player.f_8924_.
 */
package com.melrorel.gui;

import com.melrorel.auction.AuctionListing;
import com.melrorel.auction.AuctionManager;
import com.melrorel.listeners.MenuClickListener;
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
 * Purchase confirmation for AH listings.
 *
 * Layout (54 slots, filler everywhere else):
 *   Slot 4:  listing preview
 *   Slot 20: [-]   Slot 22: [qty display]   Slot 24: [+]
 *   Slot 31: price display
 *   Slot 45: Back
 *   Slot 53: Confirm
 *
 * Quantity adjusts by one on left-click and by ten on right-click.
 * Confirm calls AuctionManager.purchasePartial().
 */
public class BuyConfirmMenu extends BaseMenu {

    public static final int SLOT_ITEM      = 4;
    public static final int SLOT_QTY_DOWN  = 20;
    public static final int SLOT_QTY_DISP  = 22;
    public static final int SLOT_QTY_UP    = 24;
    public static final int SLOT_PRICE     = 31;
    public static final int SLOT_BACK      = 45;
    public static final int SLOT_CONFIRM   = 53;

    /**
     * Null in the buffer constructor, so refresh only draws listing-based slots when it is set,
     * and onSlotClicked only calls doPurchase when it is set.
     */
    private final AuctionListing            listing;
    private final String                    listingId;
    private       int                       quantity = 1;
    /**
     * Upper bound for quantity. The listing constructor sets it from the listing item's count. The
     * buffer constructor leaves it at 1 unless data's setter writes it.
     */
    private       int                       maxQty   = 1;

    // ContainerData indices: 0=quantity, 1=maxQty
    private final ContainerData data = new ContainerData() {
        // Any index other than 0 or 1 reads as 0.
        @Override public int m_6413_(int index) {
            return switch (index) {
                case 0  -> quantity;
                case 1  -> maxQty;
                default -> 0;
            };
        }
        // Writes to any index other than 0 or 1 are ignored.
        @Override public void m_8050_(int index, int value) {
            switch (index) {
                case 0 -> quantity = value;
                case 1 -> maxQty   = value;
            }
        }
        // Reports two values, one for each index handled above.
        @Override public int m_6499_() { return 2; }
    };

    /**
     * Starts at quantity 1, with maxQty taken from the listing item's count, so a listing of 16
     * allows a quantity from 1 to 16.
     */
    public BuyConfirmMenu(int containerId, Inventory playerInv,
                             ServerPlayer player, AuctionListing listing) {
        super(ModMenuTypes.BUY_CONFIRM_MENU.get(), containerId, playerInv, player);
        this.listing    = listing;
        this.listingId  = listing.id();
        this.maxQty     = listing.item().m_41613_();
        this.quantity   = 1;
        this.m_38884_(data);
    }

    /**
     * Keeps no listing, so refresh draws no preview, price or confirm button, and onSlotClicked
     * never reaches doPurchase.
     */
    public BuyConfirmMenu(int containerId, Inventory playerInv, FriendlyByteBuf buf) {
        super(ModMenuTypes.BUY_CONFIRM_MENU.get(), containerId, playerInv, buf);
        this.listing   = null;
        this.listingId = null;
        this.m_38884_(data);
    }

    // ── Click handler ─────────────────────────────────────────────────
    @Override
    public void m_150399_(int slotId, int button,
                           ClickType clickType,
                           Player clicker) {
        if (clicker.m_9236_().m_5776_()) return;
        // Slot ids outside the menu's SIZE slots, negative ones included, are ignored.
        if (slotId < 0 || slotId >= SIZE) return;
        // Confirm goes through the click listener, as the base does, so a quick second click
        // starts no second purchase; the quantity buttons stay unthrottled.
        if (slotId == SLOT_CONFIRM && !MenuClickListener.allowClick(clicker.m_20148_())) return;
        // Button 1 counts as right-click, which moves quantity in steps of ten.
        onSlotClicked(slotId, button == 1);
    }

    // ── Refresh ───────────────────────────────────────────────────────
    @Override
    public void refresh() {
        // Every slot is first reset to its own filler copy, so any slot not drawn below stays
        // filler. When listing is null, that includes the preview, price and confirm slots.
        if (player == null) return;
        ItemStack filler = glassPane(Items.f_42191_, " ");
        for (int i = 0; i < SIZE; i++) inv.m_6836_(i, filler.m_41777_());

        if (listing != null) {
            // Item preview (center top)
            ItemStack preview = listing.item().m_41777_();
            // The preview's stack count shows the chosen quantity, for example 5 items of a
            // 16-item listing.
            preview.m_41764_(quantity);
            // Total is the price each times quantity, for example 2.50 × 4 = 10.00, shown with two
            // decimals.
            double totalCost = listing.buyNowPrice() * quantity;
            lore(preview, List.of(
                Component.m_237113_("§8────────────────────"),
                Component.m_237113_("§7Seller:     §e" + listing.sellerName()),
                Component.m_237113_("§7Price each: §6$" + String.format("%.2f", listing.buyNowPrice())),
                Component.m_237113_("§7Quantity:   §f" + quantity + " §7/ §f" + maxQty),
                Component.m_237113_("§7Total:      §6$" + String.format("%.2f", totalCost)),
                Component.m_237113_("§8────────────────────")
            ));
            inv.m_6836_(SLOT_ITEM, preview);

            // Price display
            ItemStack priceItem = new ItemStack(Items.f_42417_);
            priceItem.m_41714_(Component.m_237113_(
                "§6$" + String.format("%.2f", totalCost)));
            lore(priceItem, List.of(
                Component.m_237113_("§7" + quantity + "x at §6$" +
                    String.format("%.2f", listing.buyNowPrice()) + " §7each")
            ));
            inv.m_6836_(SLOT_PRICE, priceItem);

            // Confirm button
            ItemStack confirm = new ItemStack(Items.f_42168_);
            confirm.m_41714_(Component.m_237113_("§a✔ Buy " + quantity + "x"));
            lore(confirm, List.of(
                Component.m_237113_("§7Pay §6$" + String.format("%.2f", totalCost)),
                Component.m_237113_("§7Item(s) delivered to your inbox")
            ));
            inv.m_6836_(SLOT_CONFIRM, confirm);
        }

        // Qty [-]
        ItemStack qDown = new ItemStack(Items.f_42497_);
        qDown.m_41714_(Component.m_237113_("§c− (Right-click: −10)"));
        inv.m_6836_(SLOT_QTY_DOWN, qDown);

        // Qty display
        ItemStack qDisp = new ItemStack(Items.f_42516_);
        qDisp.m_41714_(Component.m_237113_("§fQty: " + quantity + " / " + maxQty));
        inv.m_6836_(SLOT_QTY_DISP, qDisp);

        // Qty [+]
        ItemStack qUp = new ItemStack(Items.f_42540_);
        qUp.m_41714_(Component.m_237113_("§a+ (Right-click: +10)"));
        inv.m_6836_(SLOT_QTY_UP, qUp);

        // Back
        ItemStack back = new ItemStack(Items.f_42412_);
        back.m_41714_(Component.m_237113_("§7◀ Back to Auction House"));
        inv.m_6836_(SLOT_BACK, back);

        m_38946_();
    }

    @Override
    protected void onSlotClicked(int slot, boolean rightClick) {
        // Clicks on slots not handled below do nothing.
        if (player == null) return;
        if (slot == SLOT_QTY_DOWN) {
            // Left-click lowers quantity by 1 and right-click by 10, but never below 1. For
            // example, 3 with right-click gives max(1, −7) = 1.
            quantity = Math.max(1, quantity - (rightClick ? 10 : 1));
            refresh();
        } else if (slot == SLOT_QTY_UP) {
            // Capped at maxQty. For example, 60 with right-click on a 64-item listing gives
            // min(64, 70) = 64.
            quantity = Math.min(maxQty, quantity + (rightClick ? 10 : 1));
            refresh();
        } else if (slot == SLOT_BACK) {
            GuiManager.openHub(player);
        } else if (slot == SLOT_CONFIRM && listing != null) {
            doPurchase();
        }
    }

    // ── Purchase ──────────────────────────────────────────────────────
    private void doPurchase() {
        // qty and total are captured before the asynchronous call, so the success message reports
        // the amount that was requested even if quantity changes before the result arrives.
        int    qty = quantity;
        double total = listing.buyNowPrice() * qty;
        // The result is handled through player.f_8924_.execute, so the chat message and the hub
        // reopening run on that executor, not on the thread that completes the future.
        AuctionManager.get().purchasePartial(
            listingId,
            player.m_20148_(),
            player.m_7755_().getString(),
            qty
        ).thenAccept(result ->
            player.f_8924_.execute(() -> {
                if (result.isSuccess()) {
                    player.m_213846_(TextUtil.success(
                        "Purchased " + qty + "x for $" +
                        String.format("%.2f", total) + "! Check your inbox."));
                } else {
                    // Known failures get readable text. Any other non-success value is shown as
                    // its constant name in lower case.
                    String reason = switch (result) {
                        case ALREADY_SOLD        -> "already sold";
                        case EXPIRED             -> "listing expired";
                        case OWN_LISTING         -> "can't buy your own listing";
                        case INSUFFICIENT_FUNDS  -> "insufficient funds";
                        default                  -> result.name().toLowerCase();
                    };
                    player.m_213846_(TextUtil.error("Failed: " + reason));
                }
                // The hub reopens after both success and failure results.
                GuiManager.openHub(player);
            })
        ).exceptionally(ex -> {
            // If the exception wraps another, the wrapped cause's message is shown. Unlike a
            // returned result, this path leaves the menu open.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            player.f_8924_.execute(() ->
                player.m_213846_(TextUtil.error(cause.getMessage())));
            return null;
        });
    }

    // ── Accessors ─────────────────────────────────────────────────────
    public int getQuantity() { return quantity; }
    public int getMaxQty()   { return maxQty; }
    public AuctionListing getListing() { return listing; }
}
