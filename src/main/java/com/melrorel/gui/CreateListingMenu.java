/*
 * Lets a player pick a stack from their own inventory, type a unit price on a numpad and choose a
 * quantity, then list that many items through AuctionManager. Slots 0–35 mirror the player's
 * inventory and are rebuilt by refresh and tick, while slots 36–53 are controls drawn by
 * updateControls. selectedInvSlot, priceStr, quantity and maxQty hold the shared state. Inventory
 * clicks set the selection and maxQty, and numpad clicks edit priceStr through handlePad. Confirm
 * calls doCreateListing, which takes the items out of the inventory before the asynchronous
 * listing call and returns them if that call fails.
 */
package com.melrorel.gui;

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
 * Create Auction Listing menu — single page, no steps.
 *
 * Layout (54 slots 0-53):
 *   Slots 0-35:  Player inventory (4 rows of 9) — click to select item
 *   Slot 36: Selected item preview + stats lore
 *   Slot 37: Current price display  (shows 0.00 until numpad used)
 *   Slots 38-49:  Numpad  (4 rows × 3: 7 8 9 / 4 5 6 / 1 2 3 / 0 . ⌫)
 *   Slot 50: Qty [-]
 *   Slot 51: Qty [+]
 *   Slot 52: Back
 *   Slot 53: Confirm / Create Listing (once an item and price are set)
 */
public class CreateListingMenu extends BaseMenu {

    // ── Slot layout ───────────────────────────────────────────────────
    public static final int SLOT_PREVIEW    = 36;
    /**
     * Shows the typed unit price and the amount per item after the 5% cut.
     */
    public static final int SLOT_PRICE_DISP = 37;

    // 3×4 numpad: rows [7,8,9] [4,5,6] [1,2,3] [0,.,⌫]
    public static final int[] PAD_SLOTS = {38,39,40, 41,42,43, 44,45,46, 47,48,49};
    /**
     * PAD_KEYS[i] is the key for PAD_SLOTS[i]. The last entry is the backspace symbol, which
     * handlePad matches as a literal character.
     */
    public static final String[] PAD_KEYS = {"7","8","9","4","5","6","1","2","3","0",".","\u232b"};

    public static final int SLOT_QTY_DOWN = 50;
    public static final int SLOT_QTY_UP   = 51;
    public static final int SLOT_BACK     = 52;
    public static final int SLOT_CONFIRM  = 53;

    // ── State ─────────────────────────────────────────────────────────
    private int    selectedInvSlot = -1;   // -1 = none selected
    /**
     * The price is kept as typed text so partial input such as "12." survives between clicks. "0"
     * means nothing typed yet, and the first digit replaces it.
     */
    private String priceStr        = "0";
    private int    quantity        = 1;
    /**
     * Stack count of the selected item. It stays 1 until an item is selected, so quantity cannot
     * rise before then.
     */
    private int    maxQty          = 1;

    /**
     * Indices into listingData. selectedInvSlot is exposed as well, including −1 for no selection.
     */
    private static final int IDX_QUANTITY = 0, IDX_MAX_QTY = 1, IDX_SEL_SLOT = 2;
    private final ContainerData listingData = new ContainerData() {
        // Unknown indices read as 0, and writes to them are ignored.
        @Override public int m_6413_(int i) {
            return switch (i) {
                case IDX_QUANTITY -> quantity;
                case IDX_MAX_QTY  -> maxQty;
                case IDX_SEL_SLOT -> selectedInvSlot;
                default -> 0;
            };
        }
        @Override public void m_8050_(int i, int value) {
            switch (i) {
                case IDX_QUANTITY -> quantity = value;
                case IDX_MAX_QTY  -> maxQty   = value;
                case IDX_SEL_SLOT -> selectedInvSlot = value;
            }
        }
        // Three values, one per index constant.
        @Override public int m_6499_() { return 3; }
    };

    public CreateListingMenu(int containerId, Inventory playerInv, ServerPlayer player) {
        super(ModMenuTypes.CREATE_LISTING_MENU.get(), containerId, playerInv, player);
        m_38884_(listingData);
    }

    /**
     * Both constructors register listingData. Neither sets a selection or a price, so these start
     * at −1 and "0".
     */
    public CreateListingMenu(int containerId, Inventory playerInv, FriendlyByteBuf buf) {
        super(ModMenuTypes.CREATE_LISTING_MENU.get(), containerId, playerInv, buf);
        m_38884_(listingData);
    }

    // ── Click handler ─────────────────────────────────────────────────
    @Override
    public void m_150399_(int slotId, int button,
                           ClickType clickType,
                           Player clicker) {
        if (clicker.m_9236_().m_5776_()) return;
        if (slotId < 0 || slotId >= SIZE) return;
        // Inventory clicks (slots 0-35) are throttled; control slots (36+) are not.
        boolean isFast = slotId >= 36;
        if (!isFast && !MenuClickListener.allowClick(clicker.m_20148_())) return;
        // Button 1 counts as right-click for the ±10 quantity steps.
        onSlotClicked(slotId, button == 1);
    }

    // ── Refresh ───────────────────────────────────────────────────────
    @Override
    public void refresh() {
        if (player == null) return;
        var playerInv = player.m_150109_();

        // Slots 0-35: real player inventory items
        // Mark the selected slot by prefixing its name
        for (int i = 0; i < 36; i++) {
            // Copies are placed, so the menu's stacks are separate objects from the player's.
            ItemStack copy = playerInv.m_8020_(i).m_41777_();
            // An empty slot is never marked, even if it is the selected one.
            if (i == selectedInvSlot && !copy.m_41619_()) {
                copy.m_41714_(Component.m_237113_("§a▶ " + copy.m_41786_().getString()));
            }
            inv.m_6836_(i, copy);
        }

        updateControls();
        m_38946_();
    }

    private void updateControls() {
        // Slot 36: Preview
        if (selectedInvSlot >= 0 && player != null) {
            // The selected slot is re-read on each redraw, because the player's stack may have
            // changed or emptied since it was chosen.
            ItemStack src = player.m_150109_().m_8020_(selectedInvSlot);
            if (!src.m_41619_()) {
                ItemStack preview = src.m_41777_();
                preview.m_41764_(quantity);
                // Amounts use parsePrice. At price 10 and quantity 3, the total is 30.00 and the
                // amount received is 10 × 0.95 × 3 = 28.50. The tax line uses
                // AuctionManager.TAX_RATE.
                lore(preview, List.of(
                    Component.m_237113_("§8────────────────────"),
                    Component.m_237113_("§7Quantity: §f" + quantity + " §7/ §f" + maxQty),
                    Component.m_237113_("§7Price each: §6$" + formatPrice()),
                    Component.m_237113_("§7Total value: §6$" + formatTotal()),
                    Component.m_237113_("§7Tax (5%): §c-$" + String.format("%.2f", parsePrice() * AuctionManager.TAX_RATE * quantity)),
                    Component.m_237113_("§7You receive: §a+$" + String.format("%.2f", parsePrice() * 0.95 * quantity)),
                    Component.m_237113_("§8────────────────────")
                ));
                inv.m_6836_(SLOT_PREVIEW, preview);
            } else {
                inv.m_6836_(SLOT_PREVIEW, noItemStack());
                // If the selected stack has emptied, the selection is dropped so that confirm
                // falls back to the disabled pane.
                selectedInvSlot = -1;
            }
        } else {
            inv.m_6836_(SLOT_PREVIEW, noItemStack());
        }

        // Slot 37: Price display
        ItemStack priceItem = new ItemStack(Items.f_42417_);
        double pv = parsePrice();
        // Zero or unparsable input shows 0.00 and a numpad hint instead of a price.
        priceItem.m_41714_(Component.m_237113_(pv > 0
            ? "§6" + formatPrice() : "§80.00"));
        lore(priceItem, List.of(
            Component.m_237113_("§7Price per item"),
            Component.m_237113_(pv > 0
                ? "§7You receive: §a$" + String.format("%.2f", pv * 0.95) + " §7(after 5% tax)"
                : "§8Enter a price using the numpad")
        ));
        inv.m_6836_(SLOT_PRICE_DISP, priceItem);

        // Numpad
        for (int i = 0; i < PAD_SLOTS.length; i++) {
            ItemStack pad = new ItemStack(Items.f_42083_);
            pad.m_41714_(Component.m_237113_("§e" + PAD_KEYS[i]));
            inv.m_6836_(PAD_SLOTS[i], pad);
        }

        // Qty [-]
        ItemStack qDown = new ItemStack(Items.f_42497_);
        qDown.m_41714_(Component.m_237113_("§c− (Right-click: −10)"));
        inv.m_6836_(SLOT_QTY_DOWN, qDown);

        // Qty [+]
        ItemStack qUp = new ItemStack(Items.f_42540_);
        qUp.m_41714_(Component.m_237113_("§a+ (Right-click: +10)"));
        inv.m_6836_(SLOT_QTY_UP, qUp);

        // Back
        ItemStack back = new ItemStack(Items.f_42412_);
        back.m_41714_(Component.m_237113_("§7◀ Back to Hub"));
        inv.m_6836_(SLOT_BACK, back);

        // Confirm
        boolean can = selectedInvSlot >= 0 && parsePrice() > 0;
        // Confirm is only a button when a slot is selected and the price is above zero. Otherwise
        // a hint pane is shown, but clicking it still reaches doCreateListing, which repeats both
        // checks.
        if (can) {
            ItemStack confirm = new ItemStack(Items.f_42168_);
            confirm.m_41714_(Component.m_237113_("§a$ Create Listing"));
            lore(confirm, List.of(
                Component.m_237113_("§7" + quantity + "x for §6$" + formatPrice() + " §7each"),
                Component.m_237113_("§7You receive: §a$" + String.format("%.2f", parsePrice() * 0.95 * quantity))
            ));
            inv.m_6836_(SLOT_CONFIRM, confirm);
        } else {
            ItemStack confirm = glassPane(Items.f_42183_, "§8Select an item and enter price");
            inv.m_6836_(SLOT_CONFIRM, confirm);
        }
    }

    @Override
    protected void onSlotClicked(int slot, boolean rightClick) {
        if (player == null) return;

        // ── Player inventory slots 0–35 ───────────────────────────────
        if (slot < 36) {
            // Clicks on empty inventory slots keep the current selection.
            ItemStack item = player.m_150109_().m_8020_(slot);
            if (!item.m_41619_()) {
                // Deselect previous, select new
                selectedInvSlot = slot;
                maxQty = item.m_41613_();
                // quantity keeps its value if it fits the new stack and otherwise drops to the
                // stack size. For example, a quantity of 10 followed by selecting a stack of 4
                // gives 4.
                quantity = Math.min(quantity, maxQty);
                refresh();
            }
            return;
        }

        // ── Numpad ────────────────────────────────────────────────────
        for (int i = 0; i < PAD_SLOTS.length; i++) {
            // The pad slot's index selects the matching key.
            if (slot == PAD_SLOTS[i]) { handlePad(PAD_KEYS[i]); return; }
        }

        // ── Control buttons ───────────────────────────────────────────
        if      (slot == SLOT_QTY_DOWN) {
            // Quantity steps redraw only the controls, not the 36 inventory slots. The value never
            // drops below 1.
            quantity = Math.max(1, quantity - (rightClick ? 10 : 1));
            updateControls(); m_38946_();
        }
        else if (slot == SLOT_QTY_UP) {
            // Cannot exceed maxQty, so before any selection it stays at 1.
            quantity = Math.min(maxQty, quantity + (rightClick ? 10 : 1));
            updateControls(); m_38946_();
        }
        else if (slot == SLOT_BACK)
            GuiManager.openHub(player);
        else if (slot == SLOT_CONFIRM)
            doCreateListing();
    }

    private void handlePad(String key) {
        switch (key) {
            // Backspace removes the last character, and removing the only one leaves "0". For
            // example, "7" becomes "0" and "7.5" becomes "7.".
            case "⌫" -> priceStr = priceStr.length() > 1
                ? priceStr.substring(0, priceStr.length() - 1) : "0";
            // A second decimal point is ignored.
            case "." -> { if (!priceStr.contains(".")) priceStr += "."; }
            default  -> {
                // At most two decimal places
                int dot = priceStr.indexOf('.');
                // Once two digits follow the point, further digits are dropped. For "1.25", the
                // length 4 minus the point index 1 is 3, which is above 2. For "1.2" it is 2, so
                // the 5 in "1.25" can still be typed. break only leaves the switch, so the redraw
                // below still runs.
                if (dot >= 0 && (priceStr.length() - dot) > 2) break;
                // A lone "0" is replaced rather than extended, so 0 then 5 gives "5", while "0."
                // then 5 gives "0.5".
                priceStr = priceStr.equals("0") ? key : priceStr + key;
                // Input is capped at 12 characters.
                if (priceStr.length() > 12) priceStr = priceStr.substring(0, 12);
            }
        }
        updateControls(); m_38946_();
    }

    private void doCreateListing() {
        // These checks repeat the confirm button's conditions, because the slot can be clicked
        // whichever pane it shows.
        if (selectedInvSlot < 0) return;
        double price = parsePrice();
        if (price <= 0) return;

        // Take the actual item from player inventory
        ItemStack src = player.m_150109_().m_8020_(selectedInvSlot);
        // If the stack emptied since it was selected, the menu just redraws, which clears the
        // selection.
        if (src.m_41619_()) { refresh(); return; }

        // qty is capped by what the stack holds now. For example, a quantity of 10 with 6 items
        // left lists 6.
        int    qty    = Math.min(quantity, src.m_41613_());
        // A copy of qty items is listed, while the same count is taken from the source stack
        // before the asynchronous call. The items are therefore out of the inventory while the
        // listing is pending.
        ItemStack toList = src.m_41777_();
        toList.m_41764_(qty);
        // Remove from player inventory
        src.m_41774_(qty);
        player.m_150109_().m_6596_();

        // Formatting codes (§ plus the next character) are stripped for the chat message, so
        // "§aSword" becomes "Sword".
        String itemName = toList.m_41786_().getString().replaceAll("§.", "");
        AuctionManager.get()
            .createListing(player.m_20148_(), player.m_7755_().getString(), toList, price)
            .thenRun(() ->
                player.f_8924_.execute(() -> {
                    // Runs through player.f_8924_.execute, then reopens the hub.
                    player.m_213846_(TextUtil.success(
                        "Listed " + qty + "x " + itemName + " for $" + formatPrice() + " each!"));
                    GuiManager.openHub(player);
                }))
            .exceptionally(ex -> {
                // If the exception wraps another, the wrapped cause's message is shown. The menu
                // stays open.
                Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                player.f_8924_.execute(() -> {
                    // No listing was stored, so the items taken for it go back to the player.
                    if (!player.m_150109_().m_36054_(toList)) player.m_36176_(toList, false);
                    player.m_213846_(TextUtil.error(cause.getMessage()));
                });
                return null;
            });
    }

    // ── Tick refresh (live player inventory updates) ──────────────────
    public void tick() {
        // Rebuilds the 36 mirrored slots the same way refresh does, but leaves the controls
        // untouched. It never clears a selection whose stack has emptied, since only
        // updateControls does that.
        if (player == null) return;
        var playerInv = player.m_150109_();
        for (int i = 0; i < 36; i++) {
            ItemStack copy = playerInv.m_8020_(i).m_41777_();
            if (i == selectedInvSlot && !copy.m_41619_())
                copy.m_41714_(Component.m_237113_("§a▶ " + copy.m_41786_().getString()));
            inv.m_6836_(i, copy);
        }
        m_38946_();
    }

    // ── Helpers ───────────────────────────────────────────────────────
    public int    getSelectedInvSlot() { return selectedInvSlot; }
    public String getPriceStr()        { return priceStr; }
    public int    getQuantity()        { return quantity; }
    public int    getMaxQty()          { return maxQty; }

    private double parsePrice() {
        // Negative, zero and unparsable text all give 0. Text ending in a point, such as "5.",
        // parses as 5.
        try { double v = Double.parseDouble(priceStr); return v > 0 ? v : 0; }
        catch (NumberFormatException e) { return 0; }
    }
    private String formatPrice() {
        double v = parsePrice();
        // A zero value with a trailing point, such as "0.", is shown as typed so the point stays
        // visible. Any other zero shows the raw text. Positive values show two decimals, so "12.5"
        // appears as 12.50.
        if (v == 0 && priceStr.endsWith(".")) return priceStr;
        return v == 0 ? priceStr : String.format("%.2f", v);
    }
    private String formatTotal() {
        // Total before tax, the unit price times quantity.
        return String.format("%.2f", parsePrice() * quantity);
    }

    /**
     * Placeholder for the preview slot when no valid item is selected.
     */
    private static ItemStack noItemStack() {
        return glassPane(Items.f_42191_, "§8No item selected");
    }
}
