/*
 * Draws a three-tab bank view whose content comes entirely from the menu's slots: balances,
 * transactions, player names and button states are read from the item stacks in fixed slots.
 * renderContent picks the tab's renderer each frame, and onContentClicked hit-tests the same
 * rectangles and forwards a hit to slot(), which sends it as a PICKUP click on the matching slot.
 * The hub button is the one exception; it sends its own packet. Render and click code each compute
 * the same geometry, so any change to a position or size must be made in both places.
 */
package com.melrorel.client.screen;

import com.melrorel.gui.BankMenu;
import com.melrorel.network.C2SOpenHubPacket;
import com.melrorel.network.ModNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Bank screen (270×248) with three tabs: balance, send and history.
 *
 * The screen reads the server-side menu slots and draws its own cards,
 * rows, keypad and buttons on top of them; clicks on those drawn
 * elements are forwarded as PICKUP clicks on the matching slot.
 *
 *  BALANCE TAB
 *    Balance card from slot 11, then recent transaction rows
 *
 *  SEND TAB
 *    Split at divX = w × 42 / 100
 *    Player column  slots 19,20,21,28,29,30,37, paging via 38/39
 *    Right panel    recipient from slot 15, 3×4 keypad, send via slot 53
 *
 *  HISTORY TAB
 *    Column headers, fixed-pitch data rows, navigation via 47/51; the Hub
 *    button asks the server for the hub
 */
public class BankScreen extends MelroRelScreen<BankMenu> {

    /** GUI width/height. */
    private static final int IMG_W = 270, IMG_H = 248;

    //  BALANCE slot map
    private static final int     SLOT_BALANCE  = 11;
    /**
     * Twenty-one slots in three rows of seven, read in this order by both the balance and history
     * lists; each slot becomes one row until the content area runs out.
     */
    private static final int[]   CONTENT_SLOTS = {
            19,20,21,22,23,24,25,
            28,29,30,31,32,33,34,
            37,38,39,40,41,42,43,
    };

    //  SEND slot map
    private static final int SLOT_RECIPIENT = 15;
    /**
     * Seven player rows, drawn top to bottom in this order; these indices overlap CONTENT_SLOTS,
     * so their meaning depends on the active tab.
     */
    private static final int[] PLAYER_SLOTS = {19, 20, 21, 28, 29, 30, 37};
    private static final int SLOT_PREV_PL = 38;
    private static final int SLOT_NEXT_PL = 39;
    // Keypad button slots, in the same order as PAD_KEYS
    private static final int[]  PAD_SLOTS  = { 23, 24, 25, 32, 33, 34, 41, 42, 43, 50, 51, 52 };
    /**
     * PAD_KEYS[i] labels PAD_SLOTS[i], laid out three per row, so index 9 ("0") sits at row 3,
     * column 0; the back and clear labels are matched by string when picking colours.
     */
    private static final String[] PAD_KEYS = {"7","8","9","4","5","6","1","2","3","0","⌫","✕"};
    private static final int SLOT_SEND = 53;

    //  HISTORY slot map
    private static final int SLOT_BACK      = 47;
    /**
     * Same index as SLOT_BACK; clicks on the Newer button always go to slot 47.
     */
    private static final int SLOT_HIST_PREV = 47;
    private static final int SLOT_HIST_NEXT = 51;

    /**
     * Stores the 270×248 size, the menu's tab names and the title on the base screen before it
     * lays anything out.
     */
    public BankScreen(BankMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = IMG_W;
        this.f_97727_ = IMG_H;
        this.tabNames = BankMenu.TAB_NAMES;
        this.screenTitle = "Bank";
    }

    //  renderContent
    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        // A tab value that matches none of the three cases draws no content.
        switch (f_97732_.getTab()) {
            case BankMenu.TAB_OVERVIEW -> renderBalance(g, mx, my);
            case BankMenu.TAB_SEND     -> renderSend(g, mx, my);
            case BankMenu.TAB_HISTORY  -> renderHistory(g, mx, my);
        }
    }

    //  BALANCE TAB
    private void renderBalance(GuiGraphics g, int mx, int my) {
        int cx = cx(), cy = cy(), cw = cw();

        // Info card background
        drawCard(g, cx, cy, cw, 52, C_CARD);
        // Left accent
        g.m_280509_(cx, cy + 1, cx + 3, cy + 51, C_GOLD);

        g.m_280056_(f_96547_, "$", cx + 10, cy + 10, C_GOLD_DIM, false);
        g.m_280056_(f_96547_, "Your Balance", cx + 22, cy + 8, C_TEXT2, false);

        Slot bs = f_97732_.f_38839_.get(SLOT_BALANCE);
        // The balance text is the stripped display name of slot 11; an empty slot shows a dash.
        String bal = bs.m_6657_() ? strip(bs.m_7993_().m_41786_().getString()) : "—";
        g.m_280056_(f_96547_, bal, cx + 22, cy + 20, C_GOLD_TXT, false);
        g.m_280056_(f_96547_, "Available to send", cx + 22, cy + 36, C_TEXT3, false);

        // Recent tx header
        int dy = cy + 60;
        g.m_280509_(cx, dy, cx + cw, dy + 1, C_BORDER);
        g.m_280056_(f_96547_, "Recent Transactions", cx + 2, dy + 7, C_TEXT2, false);
        g.m_280509_(cx, dy + 16, cx + cw, dy + 17, C_BORDER2);

        // Transaction rows, stopping at the bottom of the content area
        int rowY = dy + 20;
        // Each row needs 18 pixels, so the loop ends once the next row would cross the content
        // bottom. A glass slot, or an empty one, leaves an 18-pixel gap, while a drawn row
        // advances 19.
        for (int i = 0; i < CONTENT_SLOTS.length && rowY + 18 <= cy + ch(); i++) {
            Slot s = f_97732_.f_38839_.get(CONTENT_SLOTS[i]);
            if (isGlass(s)) { rowY += 18; continue; }
            if (!s.m_6657_()) continue;
            drawTxRow(g, s, cx, rowY, cw, mx, my);
            rowY += 19;
        }
    }

    private void drawTxRow(GuiGraphics g, Slot s, int x, int ry,
                           int w, int mx, int my) {
        ItemStack item = s.m_7993_();
        // Credit or debit is decided only by the item type, which sets the icon and amount colour.
        boolean credit = item.m_41720_() == Items.f_42540_;
        boolean hov    = mx >= x && mx < x + w && my >= ry && my < ry + 18;
        if (hov) g.m_280509_(x, ry, x + w, ry + 18, 0x14FFFFFF);

        // Icon
        g.m_280509_(x + 3, ry + 6, x + 9, ry + 12,
                credit ? C_GREEN_TXT : C_RED_TXT);

        String amount = strip(item.m_41786_().getString());
        String type   = loreLine(item, 0);
        g.m_280056_(f_96547_, trunc(amount, w/2 - 16),
                x + 14, ry + 3, credit ? C_GREEN_TXT : C_RED_TXT, false);
        if (!type.isEmpty())
            g.m_280056_(f_96547_, trunc(type, w/2),
                    x + 14, ry + 11, C_TEXT3, false);

        // Reference right-aligned
        String ref = loreLine(item, 1);
        if (!ref.isEmpty()) {
            int refW = w/2 - 4;
            // The x position is measured on the truncated string, so its right edge lands 2 pixels
            // inside the row.
            g.m_280056_(f_96547_, trunc(ref, refW),
                    x + w - f_96547_.m_92895_(trunc(ref, refW)) - 2, ry + 7,
                    C_TEXT3, false);
        }
        if (hov) renderItemTooltip(g, item, mx, my);
    }

    //  SEND TAB
    private void renderSend(GuiGraphics g, int mx, int my) {
        int cx = cx(), cy = cy(), cw = cw(), ch = ch();
        // The divider falls 42% across the content; with cw = 250 it sits 105 pixels from cx.
        int divX = cx + cw * 42 / 100;

        // ── Left: player list ────────────────────────────────
        int lw = (divX - cx) - 4;
        drawCard(g, cx, cy, divX - cx - 2, ch, C_CARD);
        g.m_280509_(cx+1, cy+1, divX-3, cy+15, 0xFF0A1422);
        g.m_280056_(f_96547_, "Select Player", cx+5, cy+4, C_TEXT2, false);

        int py = cy + 18;
        for (int i = 0; i < PLAYER_SLOTS.length; i++) {
            Slot s = f_97732_.f_38839_.get(PLAYER_SLOTS[i]);
            // Skipped slots still consume 18 pixels so each drawn row stays at the y that
            // onContentClicked computes for the same index.
            if (!s.m_6657_() || isGlass(s)) { py += 18; continue; }
            ItemStack item = s.m_7993_();
            String name = strip(item.m_41786_().getString());
            // A leading "▶ " in the name marks the selected player; it is removed before drawing
            // and the row is tinted green.
            boolean selected = name.startsWith("▶ ");
            if (selected) name = name.substring(2).trim();
            boolean hov = mx >= cx+2 && mx < divX-2 && my >= py && my < py+16;
            int rowBg = selected ? 0xFF1A4228 : hov ? C_CARD2 : C_CARD;
            g.m_280509_(cx+2, py, divX-2, py+16, rowBg);
            g.m_280509_(cx+2, py, cx+4, py+16,
                    selected ? C_GREEN : (hov ? C_ACCENT : C_BORDER));
            g.m_280480_(item, cx+6, py);
            g.m_280056_(f_96547_, trunc(name, lw-28),
                    cx+25, py+4, selected ? C_GREEN_TXT : C_TEXT, false);
            py += 18;
        }

        // Scroll arrows
        int arY = cy + ch - 16;
        var prev = f_97732_.f_38839_.get(SLOT_PREV_PL);
        var next = f_97732_.f_38839_.get(SLOT_NEXT_PL);
        // An arrow is drawn only when its slot holds that one item type. The click handler
        // forwards clicks in the arrow area whether or not the arrow is drawn.
        if (prev.m_6657_() && prev.m_7993_().m_41720_() == Items.f_42412_)
            drawButton(g, cx+2,        arY, 30, 14, "◀", C_CARD2, C_ACCENT, C_TEXT2, mx, my);
        if (next.m_6657_() && next.m_7993_().m_41720_() == Items.f_42412_)
            drawButton(g, divX-32,     arY, 30, 14, "▶", C_CARD2, C_ACCENT, C_TEXT2, mx, my);

        // ── Right panel ──────────────────────────────────────
        g.m_280509_(divX, cy, divX+1, cy+ch, C_BORDER);
        // The right panel starts 4 pixels past the divider; with cw = 250, rw = 250 − 109 = 141.
        int rx = divX+4, rw = cx+cw-rx;

        drawCard(g, rx, cy, rw, 36, 0xFF090F1E);

        // Address bar — text from slot 15
        Slot rSlot = f_97732_.f_38839_.get(SLOT_RECIPIENT);
        // An empty recipient slot shows a prompt and a grey zero amount instead of a name.
        if (rSlot.m_6657_()) {
            String rName = strip(rSlot.m_7993_().m_41786_().getString());
            g.m_280056_(f_96547_, "→ " + trunc(rName, rw-10), rx+5, cy+5, C_TEXT2, false);
            // Lore line 1 holds the amount; line 0 is the divider. If it is empty, "$0.00" is
            // shown instead.
            String amtLine = loreLine(rSlot.m_7993_(), 1);
            g.m_280056_(f_96547_, amtLine.isEmpty() ? "$0.00" : amtLine,
                    rx+5, cy+19, C_GOLD_TXT, false);
        } else {
            g.m_280056_(f_96547_, "Select a player →", rx+5, cy+5, C_TEXT3, false);
            g.m_280056_(f_96547_, "$0.00", rx+5, cy+19, C_TEXT3, false);
        }

        // ── Keypad ───────────────────────────────────────────
        int padStartY = cy + 42;
        // With rw = 141, each button is (141 − 4) / 3 = 45 pixels wide. Rows are spaced 19 pixels
        // apart, so the four rows end 116 pixels below cy.
        int btnW = (rw - 2 * 2) / 3;   // 3 cols, gap 2
        int btnH = 17;
        for (int i = 0; i < PAD_SLOTS.length; i++) {
            int col = i % 3, row = i / 3;
            int bx  = rx + col * (btnW + 2);
            int by  = padStartY + row * (btnH + 2);
            String key = PAD_KEYS[i];
            boolean isBack  = "⌫".equals(key);
            boolean isClear = "✕".equals(key);
            int bgN = isClear ? C_RED : isBack ? C_ORANGE : C_CARD;
            int bgH = isClear ? C_RED_H : isBack ? C_ORANGE_H : C_CARD2;
            drawButton(g, bx, by, btnW, btnH, key, bgN, bgH, C_TEXT, mx, my);
        }

        // Send button
        int sendY = cy + ch - 22;
        Slot sendSlot = f_97732_.f_38839_.get(SLOT_SEND);
        // Only the colours depend on this check; a click on the button is forwarded to slot 53
        // either way.
        boolean canSend = sendSlot.m_6657_() && sendSlot.m_7993_().m_41720_() == Items.f_42168_;
        drawButton(g, rx, sendY, rw, 20, "$  Send Money",
                canSend ? C_GREEN : 0xFF0F1D2E, canSend ? C_GREEN_H : 0xFF0F1D2E,
                canSend ? C_GREEN_TXT : C_TEXT3, mx, my);
    }

    //  HISTORY TAB
    private void renderHistory(GuiGraphics g, int mx, int my) {
        int cx = cx(), cy = cy(), cw = cw(), ch = ch();
        // Four pixels of spacing separate the table from the 20-pixel navigation bar, so rows must
        // end by cy + ch − 24.
        int navH = 20, tableH = ch - navH - 4;

        // Column headers
        g.m_280509_(cx, cy, cx+cw, cy+16, 0xFF09121E);
        g.m_280509_(cx, cy+15, cx+cw, cy+16, C_BORDER);
        // Columns start at 0%, 24%, 50% and 76% of the width; with cw = 250 that is cx+2, cx+60,
        // cx+125 and cx+190.
        int[] colX = {cx+2, cx+cw*24/100, cx+cw*50/100, cx+cw*76/100};
        String[] hdr = {"Type","Amount","Reference","Date"};
        for (int c = 0; c < 4; c++)
            g.m_280056_(f_96547_, hdr[c], colX[c], cy+4, C_TEXT2, false);

        // Data rows — fixed pitch, stop before nav
        int rowH = 17, rowY = cy + 18;
        for (int i = 0; i < CONTENT_SLOTS.length && rowY + rowH <= cy + tableH; i++) {
            Slot s = f_97732_.f_38839_.get(CONTENT_SLOTS[i]);
            if (isGlass(s)) { rowY += rowH; continue; }
            if (!s.m_6657_()) continue;
            ItemStack item = s.m_7993_();
            // Striping follows the slot index, not the drawn row, so a skipped glass slot can
            // leave two neighbouring rows the same colour.
            boolean even = i % 2 == 0;
            boolean hov  = mx >= cx && mx < cx+cw && my >= rowY && my < rowY+rowH;

            g.m_280509_(cx, rowY, cx+cw, rowY+rowH, even ? C_CARD : 0xFF101824);
            if (hov) g.m_280509_(cx, rowY, cx+cw, rowY+rowH, 0x12FFFFFF);

            boolean credit = item.m_41720_() == Items.f_42540_;
            // Centres 7-pixel text in a 17-pixel row: (17 − 7) / 2 = 5.
            int ty = rowY + (rowH-7)/2;
            // The type, reference and date columns are c24 wide. With cw = 250, c24 = 56 and
            // c26 = 61.
            int c24 = cw*24/100-4, c26 = cw*26/100-4;
            g.m_280056_(f_96547_, trunc(loreLine(item,0), c24), colX[0], ty, C_TEXT2, false);
            g.m_280056_(f_96547_, trunc(strip(item.m_41786_().getString()), c26), colX[1], ty,
                    credit ? C_GREEN_TXT : C_RED_TXT, false);
            g.m_280056_(f_96547_, trunc(loreLine(item,1), c24), colX[2], ty, C_TEXT3, false);
            g.m_280056_(f_96547_, trunc(loreLine(item,4), c24), colX[3], ty, C_TEXT3, false);
            if (hov) renderItemTooltip(g, item, mx, my);
            rowY += rowH;
        }

        // Navigation bar
        int navY = cy + ch - navH;
        int btnY = navY + (navH - 14)/2;
        g.m_280509_(cx-5, navY, cx+cw+5, navY+navH, 0xFF0E1825);
        g.m_280509_(cx-5, navY, cx+cw+5, navY+1, C_BORDER);

        Slot prev = f_97732_.f_38839_.get(SLOT_HIST_PREV);
        Slot next = f_97732_.f_38839_.get(SLOT_HIST_NEXT);
        if (prev.m_6657_() && prev.m_7993_().m_41720_() == Items.f_42412_)
            drawButton(g, cx,             btnY, 54, 14, "◀ Newer", C_CARD,C_ACCENT,C_TEXT2, mx,my);
        // Unlike the arrows, the Hub button is always drawn, and its click sends a hub packet
        // rather than a slot click.
        drawButton(g, cx+cw/2-26, btnY, 52, 14, "◀ Hub", C_CARD,C_RED,C_TEXT2, mx,my);
        if (next.m_6657_() && next.m_7993_().m_41720_() == Items.f_42412_)
            drawButton(g, cx+cw-54,       btnY, 54, 14, "Older ▶", C_CARD,C_ACCENT,C_TEXT2, mx,my);
    }

    //  Input
    @Override
    protected void onContentClicked(int mx, int my, int button) {
        // Hit-tests in the same order the elements are drawn and returns after the first match, so
        // overlapping areas resolve to the earlier one.
        int cx = cx(), cy = cy(), cw = cw(), ch = ch();
        int tab = f_97732_.getTab();

        if (tab == BankMenu.TAB_SEND) {
            // Recomputes divX and the right panel exactly as renderSend does; the two must stay
            // identical.
            int divX = cx + cw*42/100; int rx = divX+4, rw = cx+cw-rx;

            // Players
            int py = cy+18;
            for (int i = 0; i < PLAYER_SLOTS.length; i++) {
                Slot s = f_97732_.f_38839_.get(PLAYER_SLOTS[i]);
                // Skipped rows advance py just as in renderSend, so a click on a visible row maps
                // to its own slot.
                if (!s.m_6657_() || isGlass(s)) { py += 18; continue; }
                if (mx>=cx+2 && mx<divX-2 && my>=py && my<py+16) {
                    slot(PLAYER_SLOTS[i], button); return;
                }
                py += 18;
            }
            // Scroll
            int arY = cy+ch-16;
            if (my>=arY && my<arY+14) {
                if (mx>=cx+2&&mx<cx+32)       { slot(SLOT_PREV_PL, button); return; }
                if (mx>=divX-32&&mx<divX-2)   { slot(SLOT_NEXT_PL, button); return; }
            }
            // Keypad
            int padStartY = cy+42, btnW=(rw-4)/3, btnH=17;
            for (int i = 0; i < PAD_SLOTS.length; i++) {
                int col=i%3, row=i/3;
                int bx=rx+col*(btnW+2), by=padStartY+row*(btnH+2);
                if (mx>=bx&&mx<bx+btnW&&my>=by&&my<by+btnH) {
                    slot(PAD_SLOTS[i], button); return;
                }
            }
            // Send
            int sendY=cy+ch-22;
            if (mx>=rx&&mx<rx+rw&&my>=sendY&&my<sendY+20) {
                slot(SLOT_SEND, button); return;
            }
        }
        if (tab == BankMenu.TAB_HISTORY) {
            int navH=20, navY=cy+ch-navH, btnY=navY+(navH-14)/2;
            if (my>=btnY&&my<btnY+14) {
                // The Newer and Older areas are tested whether or not their buttons are drawn.
                if (mx>=cx&&mx<cx+54)           { slot(SLOT_HIST_PREV,button); return;}
                // Slot 47 is Newer on pages past the first, so the hub button asks for the hub
                // itself, as key J does.
                if (mx>=cx+cw/2-26&&mx<cx+cw/2+26) { ModNetwork.CHANNEL.sendToServer(new C2SOpenHubPacket()); return;}
                if (mx>=cx+cw-54&&mx<cx+cw)     { slot(SLOT_HIST_NEXT,button); return;}
            }
        }
    }

    //  Helpers
    private void slot(int idx, int button) {
        // An index outside the menu's slot list is ignored rather than raising an exception.
        if (idx < 0 || idx >= f_97732_.f_38839_.size()) return;
        // The click goes to the slot as a PICKUP click with the original mouse button, so the menu
        // handles it like a normal slot click.
        m_6597_(f_97732_.f_38839_.get(idx), idx, button, ClickType.PICKUP);
    }

    private static boolean isGlass(Slot s) {
        // An empty slot counts as glass, which is why callers treat missing items as blank spacer
        // rows.
        if (!s.m_6657_()) return true;
        Item item = s.m_7993_().m_41720_();
        // Three item types count as filler; any other item is treated as real content.
        return item == Items.f_42191_ || item == Items.f_42183_ || item == Items.f_42180_;
    }
}
