/*
 * Draws and handles input for a sell screen over SellItemMenu. On the left is a 9-column grid of
 * the player's menu slots. On the right is a panel with the preview slot's item, a quantity
 * stepper and the price slot's name, and along the bottom is a footer with back and confirm
 * buttons. Every action (a grid cell, a stepper button, a footer button or the mouse wheel) is
 * passed to m_6597_ as a PICKUP click on a menu slot index. The quantity and price text are read
 * back from the menu and its SLOT_PREVIEW and SLOT_PRICE stacks on each render. Rendering and
 * onContentClicked compute the same coordinates separately, so any geometry change must be made in
 * both.
 */
package com.melrorel.client.screen;

import com.melrorel.gui.SellItemMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Sell item screen.
 *
 * Layout (286 × 210):
 * ─── Content area ─────────────────────────────────────────────────────────
 *   LEFT col   Inventory 3 rows + hotbar  (click to add)
 *   RIGHT col  Controls panel
 *       ┌──────────────────────────────────┐
 *       │  [icon]  Item Name               │  card 36 px tall
 *       │          × qty                   │
 *       └──────────────────────────────────┘
 *       Qty row:  [−][  3/8  ][+]
 *       ┌──────────────────────────────────┐
 *       │  Receive:                        │
 *       │  $150.00                         │
 *       └──────────────────────────────────┘
 * ─── Footer ───────────────────────────────────────────────────────────────
 *   [◀ Back]   [ price text ]   [$ Sell 3×  Confirm]
 * ──────────────────────────────────────────────────────────────────────────
 */
public class SellItemScreen extends MelroRelScreen<SellItemMenu> {

    // ── geometry ─────────────────────────────────────────────────────────────
    private static final int CELL   = 18;
    private static final int CGAP   = 1;         // gap between cells
    /**
     * 9 cells of 18 plus 8 gaps of 1 gives 9*19-1 = 170, so CTL_OFF is 176.
     */
    private static final int INV_W  = 9 * (CELL + CGAP) - CGAP;  // 170
    private static final int RDIV   = 6;         // spacing between left inv & right panel
    private static final int CTL_OFF = INV_W + RDIV;  // x offset for right panel
    private static final int CTL_W  = 96;
    private static final int IMG_W  = 286;
    private static final int IMG_H  = 210;
    private static final int NAV_H  = 18;

    // qty stepper buttons
    private static final int QW = 16, QH = 14;
    private static final int VAL_W = 38;

    /**
     * Sets the two size fields to 286 and 210 and gives an empty tabNames array.
     */
    public SellItemScreen(SellItemMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_  = IMG_W;
        this.f_97727_  = IMG_H;
        this.tabNames  = new String[0];
        this.screenTitle = "Sell Item";
    }

    // ── override layout so content area fills from tab-bar bottom ────────────
    @Override protected int cy() { return f_97736_ + HDR_H + SEP_H + 5; }
    /**
     * Because f_97727_ is set to 210 in the constructor, the content height is 210 minus HDR_H,
     * SEP_H and 9, and the footer takes its bottom NAV_H pixels.
     */
    @Override protected int ch() { return f_97727_ - HDR_H - SEP_H - 9; }

    // ── main content render ───────────────────────────────────────────────────
    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int cx = cx(), cy = cy();

        // 1. Inventory grid (left)
        drawInventoryPanel(g, cx, cy, mx, my);

        // 2. Vertical divider between columns
        int divX = cx + CTL_OFF - 2;
        // The divider is one pixel wide at cx+174, two pixels left of the right panel. It ends
        // NAV_H+RDIV (24) pixels above the content bottom, so it stops before the footer.
        g.m_280509_(divX, cy, divX + 1, cy + ch() - NAV_H - RDIV, C_BORDER);

        // 3. Controls panel (right)
        int rx = cx + CTL_OFF + 2;
        // The panel starts at cx+178. The same 92 is hard-coded in onContentClicked, so the two
        // must change together.
        int rw = 92;
        drawControlsPanel(g, rx, cy, rw, mx, my);

        // 4. Footer nav bar
        drawNavBar(g, cx, cy + ch() - NAV_H, mx, my);
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  INVENTORY GRID
    // ═════════════════════════════════════════════════════════════════════════

    private void drawInventoryPanel(GuiGraphics g, int cx, int cy, int mx, int my) {
        // Header
        g.m_280056_(f_96547_, "Click items to sell", cx, cy, C_TEXT3, false);
        // The grid starts 14 pixels below the header text, matching the invY offset in
        // onContentClicked.
        int y = cy + 14;

        // Main inventory, 3 rows
        drawInvRow(g, cx, y,           9,  18, mx, my);
        // Menu slots 9–35 fill the three rows in order (9–17, 18–26, 27–35) and slots 0–8 form the
        // hotbar row, matching the indices onContentClicked computes.
        drawInvRow(g, cx, y + CELL+CGAP, 18, 27, mx, my);
        drawInvRow(g, cx, y + 2*(CELL+CGAP), 27, 36, mx, my);

        // Hotbar
        int hotbarY = y + 3 * (CELL+CGAP) + 4;
        // With y = cy+14, hotbarY is y+61 and the hotbar cells start at y+71. That equals the invY
        // + 3*19 + 14 used for hotbar hit-testing, and the separator sits two pixels above the
        // label.
        g.m_280509_(cx, hotbarY - 2, cx + INV_W, hotbarY - 1, C_BORDER);
        g.m_280056_(f_96547_, "Hotbar", cx, hotbarY, C_TEXT3, false);
        drawInvRow(g, cx, hotbarY + 10, 0, 9, mx, my);
    }

    private void drawInvRow(GuiGraphics g, int cx, int ry, int from, int to, int mx, int my) {
        for (int i = from; i < to; i++) {
            // col restarts at 0 for each row, so x depends only on the position within the range,
            // not on the slot index.
            int col = i - from;
            drawInvCell(g, i, cx + col * (CELL+CGAP), ry, mx, my);
        }
    }

    private void drawInvCell(GuiGraphics g, int menuSlot, int cx, int cy, int mx, int my) {
        Slot s        = f_97732_.f_38839_.get(menuSlot);
        // has is false when m_6657_ is false or the stack's m_41619_ is true, and such cells draw
        // only background and border.
        boolean has   = s.m_6657_() && !s.m_7993_().m_41619_();
        boolean hov   = has && mx >= cx && mx < cx+CELL && my >= cy && my < cy+CELL;
        // A display name containing ▶ marks the cell as a match, which draws a dark green
        // background and a green border instead of the card colours.
        boolean match = has && s.m_7993_().m_41786_().getString().contains("▶");

        int bg = match ? 0xFF0F2218 : hov ? C_CARD2 : C_CARD;
        g.m_280509_(cx, cy, cx+CELL, cy+CELL, bg);
        int bc = match ? (hov ? C_GREEN : 0xFF1A5E34)
                       : (hov ? C_ACCENT_H : C_BORDER2);
        // The four calls span the top, bottom, left and right one-pixel edges of the 18-pixel
        // cell, drawn over the background.
        g.m_280509_(cx,      cy,      cx+CELL, cy+1,    bc);
        g.m_280509_(cx,      cy+CELL-1, cx+CELL, cy+CELL, bc);
        g.m_280509_(cx,      cy,      cx+1,    cy+CELL, bc);
        g.m_280509_(cx+CELL-1, cy,  cx+CELL, cy+CELL, bc);

        if (!has) return;
        ItemStack item = s.m_7993_();
        g.m_280480_(item, cx+1, cy+1);
        g.m_280370_(f_96547_, item, cx+1, cy+1);
        if (hov) {
            ItemStack tip = item.m_41777_();
            // The tooltip stack's name is set to the stripped name with a leading ▶ and the
            // whitespace after it removed, so the highlight marker does not show in the tooltip.
            String rawName = strip(tip.m_41786_().getString()).replaceAll("^▶\\s*","").trim();
            tip.m_41714_(Component.m_237113_(rawName));
            renderItemTooltip(g, tip, mx, my);
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  CONTROLS PANEL  (right column)
    // ═════════════════════════════════════════════════════════════════════════

    private void drawControlsPanel(GuiGraphics g, int rx, int cy, int rw,
                                   int mx, int my) {
        // ── Item card ─────────────────────────────────────────────────────────
        int cardY = cy;
        int cardH = 36;
        drawCard(g, rx, cardY, rw, cardH, C_CARD);

        Slot prev = f_97732_.f_38839_.get(SellItemMenu.SLOT_PREVIEW);
        // The card shows the preview only when the slot's item differs from Items.f_42191_.
        // Otherwise it shows the prompt text.
        boolean hasQ = prev.m_6657_() && prev.m_7993_().m_41720_() != Items.f_42191_;

        if (hasQ) {
            ItemStack it = prev.m_7993_();
            g.m_280480_(it, rx + 3, cardY + 3);
            g.m_280370_(f_96547_, it, rx + 3, cardY + 3);

            String name = strip(it.m_41786_().getString());
            // Name text starts at rx+22, right of the icon at rx+3, and trunc limits it to rw-26
            // so it stays inside the card.
            g.m_280056_(f_96547_, trunc(name, rw - 26), rx + 22, cardY + 4, C_TEXT, false);
            g.m_280056_(f_96547_, "× " + it.m_41613_(), rx + 22, cardY + 14, C_TEXT2, false);
        } else {
            g.m_280056_(f_96547_, trunc("No items added", rw - 6), rx + 4, cardY + 4, C_TEXT3, false);
            g.m_280056_(f_96547_, trunc("← click inv items", rw - 6), rx + 4, cardY + 14, C_TEXT3, false);
        }

        // ── Qty row ───────────────────────────────────────────────────────────
        int qy  = cardY + cardH + 4;
        g.m_280056_(f_96547_, "Qty", rx, qy + 3, C_TEXT2, false);

        // 16+2+38+2+16 = 74, so with rw 92 the minus button starts at rx+18 and the plus button at
        // rx+76, flush with the panel's right edge.
        int totalQW = QW + 2 + VAL_W + 2 + QW;
        int qStartX = rx + rw - totalQW;

        // MINUS
        boolean qDH = drawBtn(g, qStartX, qy, QW, QH, C_RED, C_RED_H, mx, my);
        // The boolean from drawBtn picks the label colour. The label is centred by subtracting its
        // width from QW and halving.
        g.m_280056_(f_96547_, "−", qStartX + (QW - f_96547_.m_92895_("−")) / 2, qy + 3 + 1,
                qDH ? C_TEXT : C_RED_TXT, false);

        // SHOW qty value
        g.m_280509_(qStartX + QW + 2, qy, qStartX + QW + 2 + VAL_W, qy + QH, 0xFF090F1C);
        g.m_280509_(qStartX + QW + 2, qy, qStartX + QW + 2 + VAL_W, qy+1, C_BORDER);
        g.m_280509_(qStartX + QW + 2, qy+QH-1, qStartX + QW + 2 + VAL_W, qy+QH, C_BORDER);
        // Shows the menu's current and maximum quantity, e.g. 3/8, centred in the 38-pixel box.
        String qStr = f_97732_.getQuantity() + "/" + f_97732_.getMaxQty();
        g.m_280056_(f_96547_, qStr, qStartX + QW + 2 + (VAL_W - f_96547_.m_92895_(qStr)) / 2,
                qy + 3 + 1, C_TEXT, false);

        // PLUS
        int qUX = qStartX + QW + 2 + VAL_W + 2;
        boolean qUH = drawBtn(g, qUX, qy, QW, QH, C_GREEN, C_GREEN_H, mx, my);
        g.m_280056_(f_96547_, "+", qUX + (QW - f_96547_.m_92895_("+")) / 2, qy + 3 + 1,
                qUH ? C_TEXT : C_GREEN_TXT, false);

        // ── Price box ─────────────────────────────────────────────────────────
        int py = cardY + cardH + 22;
        // The box sits at cardY+58, below the 14-pixel stepper row at cardY+40, and is 20 pixels
        // tall with a one-pixel border on each side.
        g.m_280509_(rx, py, rx + rw, py + 20, 0xFF080F1C);
        g.m_280509_(rx, py, rx + rw, py + 1, C_BORDER);
        g.m_280509_(rx, py + 19, rx + rw, py + 20, C_BORDER);
        g.m_280509_(rx, py, rx + 1, py + 20, C_BORDER);
        g.m_280509_(rx + rw - 1, py, rx + rw, py + 20, C_BORDER);

        Slot priceSlot = f_97732_.f_38839_.get(SellItemMenu.SLOT_PRICE);
        // The text is the price slot's stripped display name, or $0.00 when m_6657_ is false or
        // the slot's item is Items.f_42191_.
        String priceTxt = (priceSlot.m_6657_() && priceSlot.m_7993_().m_41720_() != Items.f_42191_)
                ? strip(priceSlot.m_7993_().m_41786_().getString()) : "$0.00";
        g.m_280056_(f_96547_, "Receive:", rx + 4,  py + 3, C_TEXT3, false);
        g.m_280056_(f_96547_, priceTxt, rx + 4, py + 12, C_GREEN_TXT, false);
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  NAV BAR
    // ═════════════════════════════════════════════════════════════════════════

    private void drawNavBar(GuiGraphics g, int cx, int navY, int mx, int my) {
        g.m_280509_(cx - 5, navY, cx + cw() + 5, navY + NAV_H, 0xFF0E1825);
        g.m_280509_(cx - 5, navY, cx + cw() + 5, navY + 1, C_BORDER);

        int btnY = navY + 2;
        // back
        drawButton(g, cx, btnY, 60, 14, "◀  Back", C_CARD, C_CARD2, C_TEXT2, mx, my);

        // confirm
        boolean canSell = f_97732_.getQuantity() > 0;
        int confW = 110;
        // With quantity 3 the label reads "$ Sell 3×  Confirm". At zero the button shows "Add
        // items first" with the same colour for normal and hover.
        String confLabel = canSell ? "$ Sell " + f_97732_.getQuantity() + "×  Confirm" : "Add items first";
        drawButton(g, cx + cw() - confW, btnY, confW, 14,
                confLabel,
                canSell ? C_GREEN : 0xFF0F1D2E,
                canSell ? C_GREEN_H : 0xFF0F1D2E,
                canSell ? C_GREEN_TXT : C_TEXT3, mx, my);

        // Center hint text
        if (canSell) {
            Slot ps = f_97732_.f_38839_.get(SellItemMenu.SLOT_PRICE);
            if (ps.m_6657_() && ps.m_7993_().m_41720_() != Items.f_42191_) {
                String t = strip(ps.m_7993_().m_41786_().getString());
                int tw = f_96547_.m_92895_(t);
                // The price is drawn only if it fits between the back button (60) and confirm
                // (110) with 8 spare pixels, i.e. tw < cw()-178. It is then centred in the span
                // from cx+64 to the confirm button.
                if (tw < cw() - 60 - confW - 8)
                    g.m_280056_(f_96547_, t,
                            cx + 64 + (cw() - 64 - confW - tw) / 2, navY + 5, C_GOLD_TXT, false);
            }
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    //  INPUT
    // ═════════════════════════════════════════════════════════════════════════

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // scroll up clicks the plus slot, scroll down the minus slot
        int slot = delta > 0 ? SellItemMenu.SLOT_QTY_UP : SellItemMenu.SLOT_QTY_DOWN;
        // A positive delta steps up, and zero or negative steps down. Button 0 is passed and true
        // is returned, so every scroll event is consumed here.
        m_6597_(f_97732_.f_38839_.get(slot), slot, 0, ClickType.PICKUP);
        return true;
    }

    /**
     * Hit-tests the rectangles renderContent draws in the order inventory, hotbar, stepper,
     * footer, and stops at the first match. Clicks outside them do nothing.
     */
    @Override
    protected void onContentClicked(int mx, int my, int button) {
        int cx = cx(), cy = cy();
        int rx = cx + CTL_OFF + 2;
        int rw = 92;

        // Inventory cells
        int invY = cy + 14;
        for (int row = 0; row < 3; row++) {
            int ry = invY + row * (CELL + CGAP);
            for (int col = 0; col < 9; col++) {
                int cellX = cx + col * (CELL + CGAP);
                if (mx >= cellX && mx < cellX + CELL && my >= ry && my < ry + CELL) {
                    // Row 1, column 4 gives slot 9+9+4 = 22, the same cell drawInvRow draws for
                    // index 22.
                    int slot = 9 + row * 9 + col;
                    m_6597_(f_97732_.f_38839_.get(slot), slot, button, ClickType.PICKUP);
                    return;
                }
            }
        }
        // Hotbar
        int hotbarY = invY + 3 * (CELL + CGAP) + 14;
        for (int col = 0; col < 9; col++) {
            int cellX = cx + col * (CELL + CGAP);
            if (mx >= cellX && mx < cellX + CELL && my >= hotbarY && my < hotbarY + CELL) {
                // Hotbar cells map directly to menu slots 0–8.
                m_6597_(f_97732_.f_38839_.get(col), col, button, ClickType.PICKUP);
                return;
            }
        }

        // Qty buttons
        int qy = cy + 36 + 4;
        // The 36 and 4 in qy repeat cardH and the gap from drawControlsPanel. The value box
        // between the two buttons does not respond to clicks.
        int totalQW = QW + 2 + VAL_W + 2 + QW;
        int qStartX = rx + rw - totalQW;
        if (my >= qy && my < qy + QH) {
            if (mx >= qStartX && mx < qStartX + QW) {
                m_6597_(f_97732_.f_38839_.get(SellItemMenu.SLOT_QTY_DOWN),
                        SellItemMenu.SLOT_QTY_DOWN, button, ClickType.PICKUP); return;
            }
            int qUX = qStartX + QW + 2 + VAL_W + 2;
            if (mx >= qUX && mx < qUX + QW) {
                m_6597_(f_97732_.f_38839_.get(SellItemMenu.SLOT_QTY_UP),
                        SellItemMenu.SLOT_QTY_UP, button, ClickType.PICKUP); return;
            }
        }

        // Nav bar buttons
        int navY = cy + ch() - NAV_H;
        // Back and Confirm share the 14-pixel row starting two pixels below the footer top, as
        // drawn in drawNavBar.
        int btnY = navY + 2;
        // Back
        if (my >= btnY && my < btnY + 14) {
            if (mx >= cx && mx < cx + 60) {
                m_6597_(f_97732_.f_38839_.get(SellItemMenu.SLOT_BACK),
                        SellItemMenu.SLOT_BACK, button, ClickType.PICKUP); return;
            }
            // Confirm
            int confW = 110;
            // Confirm sends SLOT_SELL whatever the quantity. The "Add items first" state changes
            // only the label and colours.
            if (mx >= cx + cw() - confW && mx < cx + cw()) {
                m_6597_(f_97732_.f_38839_.get(SellItemMenu.SLOT_SELL),
                        SellItemMenu.SLOT_SELL, button, ClickType.PICKUP);
            }
        }
    }
}
