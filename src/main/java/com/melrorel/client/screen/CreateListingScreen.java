/*
 * Draws a listing-creation screen and turns every click on it into a menu slot click. Rendering
 * reads the menu on each frame: its slots 0–35 fill a 9×4 inventory grid, and the preview, price
 * and confirm slots and the quantity getters fill a control column and a bottom nav bar.
 * onContentClicked rebuilds the same geometry on its own to hit-test the mouse, and the first
 * match sends a PICKUP click on the matching slot. The screen keeps no listing state, so quantity,
 * price and whether the listing can be confirmed all come back from the menu. Any layout change in
 * the draw methods must be mirrored in the hit-test code.
 */
package com.melrorel.client.screen;

import com.melrorel.gui.CreateListingMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Create Listing screen.
 *
 * Player inventory on the left, item preview, quantity, price and numpad
 * on the right, Back / Create Listing nav bar at the bottom.
 * All clicks are forwarded to the menu's slots.
 */
public class CreateListingScreen extends MelroRelScreen<CreateListingMenu> {

    private static final int CELL  = 18;
    private static final int CGAP  = 1;
    /**
     * Nine 18-pixel cells with eight 1-pixel gaps give 9*18 + 8 = 170.
     */
    private static final int INV_W = 9 * CELL + 8 * CGAP;   // 170
    private static final int RDIV  = 6;

    /**
     * The control column starts 6 pixels past the 170-pixel grid, at x offset 176.
     */
    private static final int CTL_OFF = INV_W + RDIV;         // 176
    private static final int CTL_W   = 96;
    /**
     * Total width is 176 + 96 + 14 = 286.
     */
    private static final int IMG_W   = CTL_OFF + CTL_W + 14; // 286

    private static final int NAV_H = 18;

    private static final int IMG_H   = 210;
    private static final int PAD_COLS = 3;
    private static final int PAD_ROWS = 4;
    private static final int PAD_H   = 14;
    private static final int PAD_GAP = 2;

    // Control section Y offsets from cy()
    private static final int Y_PREVIEW = 0;   // item preview card: 0..36
    private static final int Y_QTY     = 40;  // qty row
    private static final int Y_PRICE   = 58;  // price display: 58..78
    private static final int Y_NUMPAD  = 82;  // numpad

    public CreateListingScreen(CreateListingMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_   = IMG_W;
        this.f_97727_ = IMG_H;
        this.tabNames   = new String[]{};
        this.screenTitle = "Create Listing";
    }

    /**
     * With this pair, cy() + ch() works out to f_97736_ + f_97727_ - 4, and the nav bar sits NAV_H
     * above that sum.
     */
    @Override protected int cy() { return f_97736_ + HDR_H + SEP_H + 5; }
    @Override protected int ch() { return f_97727_ - HDR_H - SEP_H - 9; }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int cx = cx(); int cy = cy();

        drawInventoryPanel(g, cx, cy, mx, my);

        int divX = cx + CTL_OFF - 2;
        // The divider is a 1-pixel column at cx+174, between the grid (which ends at cx+170) and
        // the controls (which start at cx+178). It stops RDIV pixels above the nav bar.
        g.m_280509_(divX, cy, divX+1, cy+ch()-NAV_H-RDIV, C_BORDER);

        int rx = cx + CTL_OFF + 2;
        int rw = CTL_W - 4;
        drawControlsPanel(g, rx, cy, rw, mx, my);

        drawNavBar(g, cx, cy + ch() - NAV_H, mx, my);
    }

    // =========================================================================
    //  Player inventory
    // =========================================================================

    private void drawInventoryPanel(GuiGraphics g, int cx, int cy, int mx, int my) {
        g.m_280056_(f_96547_, "Main Inventory", cx, cy, C_TEXT2, false);

        // The three main rows map to menu slots 9–17, 18–26 and 27–35, and the hotbar uses slots
        // 0–8, as onContentClicked also assumes.
        int y = cy + 14;
        drawInvRow(g, cx, y, 9, 18, mx, my);
        drawInvRow(g, cx, y + CELL + CGAP, 18, 27, mx, my);
        drawInvRow(g, cx, y + (CELL+CGAP)*2, 27, 36, mx, my);

        // The hotbar label sits 4 pixels below the third row and its cells 10 pixels below that,
        // so the cells start at cy+85. The hit test reaches the same place with its +14.
        int hotbarY = y + (CELL+CGAP)*3 + 4;
        g.m_280509_(cx, hotbarY-2, cx + INV_W, hotbarY-1, C_BORDER);
        g.m_280056_(f_96547_, "Hotbar", cx, hotbarY, C_TEXT3, false);
        drawInvRow(g, cx, hotbarY + 10, 0, 9, mx, my);
    }

    /**
     * Slot index i lands in column i - from, so every row starts at cx whatever slot range it
     * draws.
     */
    private void drawInvRow(GuiGraphics g, int cx, int ry, int from, int to, int mx, int my) {
        for (int i = from; i < to; i++) {
            int col = i - from;
            drawInvCell(g, i, cx + col*(CELL+CGAP), ry, mx, my);
        }
    }

    private void drawInvCell(GuiGraphics g, int menuSlot, int cx, int cy, int mx, int my) {
        Slot s = f_97732_.f_38839_.get(menuSlot);
        // The highlight follows the menu's selected slot, not the mouse, so it stays after the
        // pointer leaves.
        boolean selected = (menuSlot == f_97732_.getSelectedInvSlot());
        boolean hasItem  = s.m_6657_() && !s.m_7993_().m_41619_();
        // Only cells that pass both item checks can count as hovered, so empty cells never
        // highlight or show a tooltip.
        boolean hov      = hasItem && mx >= cx && mx < cx+CELL && my >= cy && my < cy+CELL;

        g.m_280509_(cx, cy, cx+CELL, cy+CELL,
                selected ? 0xFF1A3E28 : hov ? C_CARD2 : C_CARD);

        // The four calls below draw 1-pixel strips along the top, bottom, left and right edges in
        // this colour. Selection wins over hover.
        int bc = selected ? C_GREEN : hov ? C_ACCENT_H : C_BORDER2;
        g.m_280509_(cx,      cy,       cx+CELL, cy+1,    bc);
        g.m_280509_(cx,      cy+CELL-1,cx+CELL, cy+CELL, bc);
        g.m_280509_(cx,      cy,       cx+1,    cy+CELL, bc);
        g.m_280509_(cx+CELL-1,cy,      cx+CELL, cy+CELL, bc);

        if (!hasItem) return;
        ItemStack item = s.m_7993_();
        g.m_280480_(item, cx+1, cy+1);
        g.m_280370_(f_96547_, item, cx+1, cy+1);
        if (hov) {
            ItemStack tip = item.m_41777_();
            // The tooltip shows the display name with any leading ▶ and the whitespace after it
            // removed, then trimmed.
            String rawName = strip(tip.m_41786_().getString()).replaceAll("^▶\\s*","").trim();
            tip.m_41714_(Component.m_237113_(rawName));
            renderItemTooltip(g, tip, mx, my);
        }
    }

    // =========================================================================
    //  Controls panel
    // =========================================================================

    private void drawControlsPanel(GuiGraphics g, int rx, int cy, int rw, int mx, int my) {

        // ── Item preview card ────────────────────────────────────────────────
        drawCard(g, rx, cy + Y_PREVIEW, rw, 36, C_CARD);
        Slot prev = f_97732_.f_38839_.get(CreateListingMenu.SLOT_PREVIEW);
        // The card counts as empty when the slot check fails or when the preview item is
        // Items.f_42191_.
        boolean hasItem = prev.m_6657_() && prev.m_7993_().m_41720_() != Items.f_42191_;
        if (hasItem) {
            ItemStack it = prev.m_7993_();
            g.m_280480_(it, rx+3, cy+Y_PREVIEW+3);
            g.m_280370_(f_96547_, it, rx+3, cy+Y_PREVIEW+3);
            String name = strip(it.m_41786_().getString()).replaceAll("^▶\\s*","").trim();
            // Text starts at rx+22, so the name is cut to rw-24 = 68 pixels to stay inside the
            // card.
            g.m_280056_(f_96547_, trunc(name, rw-24), rx+22, cy+Y_PREVIEW+4, C_TEXT, false);
            g.m_280056_(f_96547_, "Count: "+it.m_41613_(), rx+22, cy+Y_PREVIEW+14, C_TEXT2, false);
        } else {
            g.m_280056_(f_96547_, trunc("No item selected", rw-6), rx+4, cy+Y_PREVIEW+4, C_TEXT3, false);
            g.m_280056_(f_96547_, trunc("← click from inv",   rw-6), rx+4, cy+Y_PREVIEW+14, C_TEXT3, false);
        }

        // ── Quantity row ─────────────────────────────────────────────────────
        int qy = cy + Y_QTY;
        g.m_280056_(f_96547_, "Qty", rx, qy+3, C_TEXT2, false);

        int qW  = 16, qH = 14, valW = 34;
        int totalQW = qW + 2 + valW + 2 + qW;
        // The stepper is 16 + 2 + 34 + 2 + 16 = 70 pixels wide and is right-aligned. With rw = 92
        // the minus button starts at rx+22.
        int qStartX = rx + rw - totalQW;

        boolean qDH = drawBtn(g, qStartX, qy, qW, qH, C_RED, C_RED_H, mx, my);
        // (qH-7)/2 + 1 = 4 gives the vertical text offset used for every 14-pixel button here.
        g.m_280056_(f_96547_, "\u2212",
                qStartX + (qW - f_96547_.m_92895_("\u2212"))/2,
                qy + (qH-7)/2 + 1, qDH ? C_TEXT : C_RED_TXT, false);

        int valX = qStartX + qW + 2;
        g.m_280509_(valX, qy, valX+valW, qy+qH, 0xFF090F1C);
        g.m_280509_(valX, qy,     valX+valW, qy+1,  C_BORDER);
        g.m_280509_(valX, qy+qH-1,valX+valW, qy+qH, C_BORDER);
        // Shows the menu's quantity over its maximum, for example "3/64", centred in the 34-pixel
        // box.
        String qStr = f_97732_.getQuantity() + "/" + f_97732_.getMaxQty();
        g.m_280056_(f_96547_, qStr,
                valX + (valW - f_96547_.m_92895_(qStr))/2,
                qy + (qH-7)/2 + 1, C_TEXT, false);

        int qUX = valX + valW + 2;
        boolean qUH = drawBtn(g, qUX, qy, qW, qH, C_GREEN, C_GREEN_H, mx, my);
        g.m_280056_(f_96547_, "+",
                qUX + (qW - f_96547_.m_92895_("+"))/2,
                qy + (qH-7)/2 + 1, qUH ? C_TEXT : C_GREEN_TXT, false);

        // ── Price display ────────────────────────────────────────────────────
        int py = cy + Y_PRICE;
        g.m_280509_(rx, py,    rx+rw, py+20, 0xFF080F1C);
        g.m_280509_(rx, py,    rx+rw, py+1,  C_BORDER);
        g.m_280509_(rx, py+19, rx+rw, py+20, C_BORDER);
        g.m_280509_(rx, py,    rx+1,  py+20, C_BORDER);
        g.m_280509_(rx+rw-1,py,rx+rw, py+20, C_BORDER);

        g.m_280056_(f_96547_, "$", rx+4, py+6, C_GOLD_DIM, false);

        Slot pSlot = f_97732_.f_38839_.get(CreateListingMenu.SLOT_PRICE_DISP);
        // The price text comes from the price slot's display name with every "$" removed. If the
        // slot check fails it falls back to "0".
        String priceDisplay = pSlot.m_6657_()
                ? strip(pSlot.m_7993_().m_41786_().getString()).replace("$","").trim() : "0";
        // Only the exact strings "0" and "0.00" count as zero and are drawn dimmed.
        boolean isZero = priceDisplay.equals("0") || priceDisplay.equals("0.00");
        // The cursor blinks on an 8-step cycle: animTime 0–7 shows ▌, 8–15 hides it, and so on.
        String cursor = (animTime/8)%2==0 ? "▌" : "";
        g.m_280056_(f_96547_, priceDisplay + cursor, rx+14, py+6,
                isZero ? C_TEXT3 : C_GOLD_TXT, false);

        // ── Numpad ───────────────────────────────────────────────────────────
        int pBtnW = (rw - PAD_GAP * (PAD_COLS - 1)) / PAD_COLS;
        // Keys fill a grid row by row, three per row. With pBtnW = (92-4)/3 = 29, key 4 falls at
        // column 1, row 1, so bx = rx+31 and by = cy+98.
        for (int i = 0; i < CreateListingMenu.PAD_KEYS.length; i++) {
            int col = i % PAD_COLS;
            int row = i / PAD_COLS;
            int bx  = rx + col * (pBtnW + PAD_GAP);
            int by  = cy + Y_NUMPAD + row * (PAD_H + PAD_GAP);
            String key = CreateListingMenu.PAD_KEYS[i];
            // The ⌫ key is matched by its text and gets orange colours.
            boolean isBack = "⌫".equals(key);
            boolean hov = drawBtn(g, bx, by, pBtnW, PAD_H,
                    isBack ? C_ORANGE : C_CARD,
                    isBack ? C_ORANGE_H : C_CARD2, mx, my);
            g.m_280056_(f_96547_, key,
                    bx + (pBtnW - f_96547_.m_92895_(key))/2,
                    by + (PAD_H-7)/2 + 1,
                    hov ? C_TEXT : isBack ? C_GOLD_TXT : C_TEXT2, false);
        }
    }

    // =========================================================================
    //  Bottom nav bar
    // =========================================================================

    private void drawNavBar(GuiGraphics g, int cx, int navY, int mx, int my) {
        // The bar runs 5 pixels past the content on both sides.
        int fullW = cw();
        g.m_280509_(cx-5, navY, cx+fullW+5, navY+NAV_H, 0xFF0E1825);
        g.m_280509_(cx-5, navY, cx+fullW+5, navY+1,    C_BORDER);

        int btnY = navY + 2;
        drawButton(g, cx, btnY, 60, 14, "◀  Back",
                C_CARD, C_CARD2, C_TEXT2, mx, my);

        Slot confirm = f_97732_.f_38839_.get(CreateListingMenu.SLOT_CONFIRM);
        // The confirm button is drawn enabled only when the confirm slot holds Items.f_42168_. The
        // hit test still forwards clicks when it is disabled.
        boolean canConfirm = confirm.m_6657_() &&
                             confirm.m_7993_().m_41720_() == Items.f_42168_;
        int confW = 108;
        drawButton(g, cx+fullW-confW, btnY, confW, 14,
                "$  Create Listing",
                canConfirm ? C_GREEN : 0xFF0F1D2E,
                canConfirm ? C_GREEN_H : 0xFF0F1D2E,
                canConfirm ? C_GREEN_TXT : C_TEXT3, mx, my);

        if (canConfirm) {
            Slot ps = f_97732_.f_38839_.get(CreateListingMenu.SLOT_PRICE_DISP);
            String priceTxt = ps.m_6657_()
                    ? strip(ps.m_7993_().m_41786_().getString()).replace("$","").trim() : "";
            // The summary is the quantity followed by the price text with "$" removed, for example
            // "3x  @  $12.50".
            String info = f_97732_.getQuantity() + "x  @  $" + priceTxt;
            int iw = f_96547_.m_92895_(info);
            // The summary is drawn only if it fits the gap between the Back and confirm buttons,
            // fullW - 176 pixels. It is centred between cx+64 and the confirm button's left edge.
            if (iw < fullW - 60 - confW - 8)
                g.m_280056_(f_96547_, info, cx+64+(fullW-64-confW-iw)/2, navY+5, C_TEXT2, false);
        }
    }

    // =========================================================================
    //  Input
    // =========================================================================

    public boolean m_6050_(double mx, double my, double delta) {
        // Scroll wheel adjusts quantity: up = +, down = −
        int slot = delta > 0 ? CreateListingMenu.SLOT_QTY_UP : CreateListingMenu.SLOT_QTY_DOWN;
        // The scroll goes through the same slot-click path as the buttons, with button 0. A zero
        // delta counts as scroll down, and the event is always reported as handled.
        m_6597_(f_97732_.f_38839_.get(slot), slot, 0, ClickType.PICKUP);
        return true;
    }

    @Override
    protected void onContentClicked(int mx, int my, int button) {
        // The control column x and width are recomputed exactly as in renderContent, so the hit
        // boxes match what is drawn.
        int cx = cx(); int cy = cy();
        int rx = cx + CTL_OFF + 2;
        int rw = CTL_W - 4;

        // Inventory cells
        int invY = cy + 14;
        // Checks run in drawing order and return on the first hit, so gaps between cells fall
        // through to the later checks.
        for (int row = 0; row < 3; row++) {
            int ry = invY + row*(CELL+CGAP);
            for (int col = 0; col < 9; col++) {
                int cell = cx + col*(CELL+CGAP);
                if (mx>=cell && mx<cell+CELL && my>=ry && my<ry+CELL) {
                    // Row 0 col 0 maps to slot 9 and row 2 col 8 to slot 35, matching
                    // drawInvPanel's ranges.
                    int slot = 9 + row*9 + col;
                    m_6597_(f_97732_.f_38839_.get(slot), slot, button, ClickType.PICKUP); return;
                }
            }
        }
        // 14 + 57 + 14 = 85 pixels below cy, the same hotbar cell position drawInvPanel reaches
        // with its +4 and +10.
        int hotbarY = invY + (CELL+CGAP)*3 + 14;
        for (int col = 0; col < 9; col++) {
            int cell = cx + col*(CELL+CGAP);
            if (mx>=cell && mx<cell+CELL && my>=hotbarY && my<hotbarY+CELL) {
                m_6597_(f_97732_.f_38839_.get(col), col, button, ClickType.PICKUP); return;
            }
        }

        // Qty − / +
        int qy = cy + Y_QTY;
        int qW = 16, qH = 14, valW = 34;
        int totalQW = qW + 2 + valW + 2 + qW;
        int qStartX = rx + rw - totalQW;
        // Only the minus and plus buttons react; the value box between them has no hit box.
        if (my >= qy && my < qy+qH) {
            if (mx >= qStartX && mx < qStartX+qW) {
                m_6597_(f_97732_.f_38839_.get(CreateListingMenu.SLOT_QTY_DOWN), CreateListingMenu.SLOT_QTY_DOWN, button, ClickType.PICKUP); return;
            }
            // The plus button starts at qStartX+54, past the minus button, the value box and both
            // 2-pixel gaps.
            int qUX = qStartX+qW+2+valW+2;
            if (mx >= qUX && mx < qUX+qW) {
                m_6597_(f_97732_.f_38839_.get(CreateListingMenu.SLOT_QTY_UP), CreateListingMenu.SLOT_QTY_UP, button, ClickType.PICKUP); return;
            }
        }

        // Numpad
        int pBtnW = (rw - PAD_GAP*(PAD_COLS-1)) / PAD_COLS;
        int padTopY = cy + Y_NUMPAD;
        for (int i = 0; i < CreateListingMenu.PAD_KEYS.length; i++) {
            int col = i % PAD_COLS;
            int row = i / PAD_COLS;
            int bx  = rx + col*(pBtnW+PAD_GAP);
            int by  = padTopY + row*(PAD_H+PAD_GAP);
            if (mx>=bx && mx<bx+pBtnW && my>=by && my<by+PAD_H) {
                // PAD_SLOTS is indexed in step with PAD_KEYS, so key i forwards to the slot at the
                // same index.
                int padSlot = CreateListingMenu.PAD_SLOTS[i];
                m_6597_(f_97732_.f_38839_.get(padSlot), padSlot, button, ClickType.PICKUP); return;
            }
        }

        // Nav buttons
        int navY = cy + ch() - NAV_H;
        // Both nav buttons share this 14-pixel band starting 2 pixels into the bar.
        int btnY = navY + 2;
        if (my >= btnY && my < btnY+14) {
            if (mx >= cx && mx < cx+60) {
                m_6597_(f_97732_.f_38839_.get(CreateListingMenu.SLOT_BACK), CreateListingMenu.SLOT_BACK, button, ClickType.PICKUP); return;
            }
            int confW = 108;
            // This box matches the confirm button's drawn bounds, cw()-108 up to cw() from cx.
            if (mx >= cx+cw()-confW && mx < cx+cw()) {
                m_6597_(f_97732_.f_38839_.get(CreateListingMenu.SLOT_CONFIRM), CreateListingMenu.SLOT_CONFIRM, button, ClickType.PICKUP); return;
            }
        }
    }
}
