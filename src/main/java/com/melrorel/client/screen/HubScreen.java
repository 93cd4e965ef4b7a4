/*
 * Draws an auction-hub view over a HubMenu and turns clicks on the drawn controls into PICKUP
 * clicks on fixed menu slots. renderContent stacks four regions from the cx()/cy() origin: a
 * balance pill, a filter bar, an 18-cell listing grid and a navigation bar. onContentClicked
 * recomputes the same geometry from the same constants, so what the user clicks lines up with what
 * was drawn. Every label comes from the names or lore of the stacks in the menu's slots, so the
 * menu contents decide all text, and a layout change must be made in both the drawing and click
 * code.
 */
package com.melrorel.client.screen;

import com.melrorel.gui.HubMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class HubScreen extends MelroRelScreen<HubMenu> {

    // ── Slot indices ──────────────────────────────────────────────────────────
    private static final int   SLOT_BALANCE    = 11;
    private static final int   SLOT_FILTER     = 13;
    private static final int   SLOT_SORT       = 15;
    private static final int   SLOT_REFRESH    = 16;
    /**
     * Array position sets grid position: entry i goes to column i % COLS and row i / COLS. For
     * example, slot 28 is entry 6 and is drawn at row 1, column 0. Each run of six starts 9 after
     * the previous one.
     */
    private static final int[] LISTING_SLOTS   = {
        19, 20, 21, 22, 23, 24,
        28, 29, 30, 31, 32, 33,
        37, 38, 39, 40, 41, 42
    };
    private static final int SLOT_PREV  = 47;
    private static final int SLOT_INBOX = 48;
    private static final int SLOT_INFO  = 49;
    private static final int SLOT_NEXT  = 51;
    private static final int SLOT_SEND  = 53;

    // ── Layout constants ──────────────────────────────────────────────────────
    private static final int COLS = 6;
    private static final int ROWS = 3;

    private static final int CELL_W     = 44;   // 6 × 44 + 5 × 2 = 274px grid
    /**
     * Three rows give 3 × 52 + 2 × 2 = 160px of grid height, which pushes the navigation bar down
     * in both renderContent and onContentClicked.
     */
    private static final int CELL_H     = 52;
    private static final int GAP        = 2;

    /**
     * The grid starts 4px below this bar, and clicks count as filter-bar clicks only for y in [cy,
     * cy + 20).
     */
    private static final int FILTER_H = 20;
    private static final int NAV_H    = 22;

    // Canvas
    private static final int IMG_W = 290;
    private static final int IMG_H = 268;

    // Button widths
    private static final int BTN_FILTER_W = 90;
    private static final int BTN_SORT_W   = 72;
    private static final int BTN_REF_W    = 18;
    private static final int BTN_SELL_W   = 54;

    // Sell and shop button slots
    private static final int SLOT_SELL = 10;
    private static final int SLOT_SHOP = 12;

    public HubScreen(HubMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // The left edge f_97735_ plus this width is used to right-align the balance pill.
        this.f_97726_ = IMG_W;
        this.f_97727_ = IMG_H;
        this.tabNames = HubMenu.TAB_NAMES;
        this.screenTitle = "Auction House";
    }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int cx = cx(), cy = cy();

        // ── Balance pill (top-right, no row) ─────────────────────────────────
        drawBalancePill(g);

        // ── Filter bar ────────────────────────────────────────────────────────
        drawFilterBar(g, cx, cy, mx, my);

        // ── Listing grid ──────────────────────────────────────────────────────
        int gridY = cy + FILTER_H + 4;
        drawListingGrid(g, cx, gridY, mx, my);

        // ── Navigation bar ────────────────────────────────────────────────────
        int navY = gridY + CELL_H * ROWS + GAP * (ROWS - 1) + 4;
        drawNavBar(g, cx, navY, mx, my);
    }

    // ── Balance pill ──────────────────────────────────────────────────────────

    private void drawBalancePill(GuiGraphics g) {
        // Nothing is drawn when slot 11 fails its m_6657_ check.
        Slot s = f_97732_.f_38839_.get(SLOT_BALANCE);
        if (!s.m_6657_()) return;
        String bal = strip(s.m_7993_().m_41786_().getString());
        // The pill's width is the text width plus 10, and its right edge sits 9px inside the
        // canvas. For 40px of text, pw = 50 and px = left + 290 − 59 = left + 231.
        int pw = f_96547_.m_92895_(bal) + 10;
        int px = f_97735_ + f_97726_ - 1 - pw - 8;
        int py = f_97736_ + 1 + 4;
        // A gradient fill comes first, then four 1px edges drawn over it: the top and left edges
        // in C_GOLD, the bottom and right edges in C_GOLD_DIM.
        g.m_280024_(px, py, px + pw, py + 16, 0xFF0A1520, 0xFF0E1F30);
        g.m_280509_(px,          py,          px + pw, py + 1,  C_GOLD);
        g.m_280509_(px,          py + 15,     px + pw, py + 16, C_GOLD_DIM);
        g.m_280509_(px,          py,          px + 1,  py + 16, C_GOLD);
        g.m_280509_(px + pw - 1, py,          px + pw, py + 16, C_GOLD_DIM);
        g.m_280056_(f_96547_, bal, px + 5, py + 4, C_GOLD_TXT, false);
    }

    // ── Filter bar ────────────────────────────────────────────────────────────

    private void drawFilterBar(GuiGraphics g, int cx, int cy, int mx, int my) {
        g.m_280509_(cx - 5, cy, cx + cw() + 5, cy + FILTER_H, 0xFF0E1825);
        g.m_280509_(cx - 5, cy + FILTER_H - 1, cx + cw() + 5, cy + FILTER_H, C_BORDER);

        // (20 − 14) / 2 = 3, so each 14px button is centred vertically in the 20px bar.
        int btnH = 14, btnY = cy + (FILTER_H - btnH) / 2;

        Slot fSlot = f_97732_.f_38839_.get(SLOT_FILTER);
        // After strip(), three symbol characters and every case-insensitive "filter" word with its
        // trailing colon or spaces are removed. For example, "⚙ Filter: Tools" becomes "Tools".
        // The text falls back to "All Items" when the slot check fails.
        String fRaw = fSlot.m_6657_() ? strip(fSlot.m_7993_().m_41786_().getString())
            .replaceAll("[☆⚙✦]", "").replaceAll("(?i)filter[:\\s]*", "").trim() : "All Items";
        // The text given to trunc is limited to the button width minus 16, which leaves room for
        // the prefix.
        String fTxt = "▾  " + trunc(fRaw, BTN_FILTER_W - 16);
        drawButton(g, cx, btnY, BTN_FILTER_W, btnH, fTxt, C_CARD, C_CARD2, C_TEXT2, mx, my);

        Slot sSlot = f_97732_.f_38839_.get(SLOT_SORT);
        String sRaw = sSlot.m_6657_() ? strip(sSlot.m_7993_().m_41786_().getString())
            .replaceAll("[☆⚙✦]", "").replaceAll("(?i)sort[:\\s]*", "").trim() : "Default";

        String sTxt = "⇅  " + trunc(sRaw, BTN_SORT_W - 16);
        drawButton(g, cx + BTN_FILTER_W + 4, btnY, BTN_SORT_W, btnH, sTxt, C_CARD, C_CARD2, C_TEXT2, mx, my);

        // refX = cx + 90 + 4 + 72 + 4 = cx + 170, with 4px gaps between buttons. The same sum
        // appears in onContentClicked.
        int refX = cx + BTN_FILTER_W + 4 + BTN_SORT_W + 4;
        boolean rHov = drawBtn(g, refX, btnY, BTN_REF_W, btnH, C_CARD, C_CARD2, mx, my);
        // drawBtn returns whether the button is hovered. While it is hovered, the icon swaps each
        // time animTime / 4 changes parity.
        String refIcon = rHov && (animTime / 4) % 2 == 0 ? "↻" : "↺";
        g.m_280056_(f_96547_, refIcon, refX + (BTN_REF_W - f_96547_.m_92895_(refIcon)) / 2, btnY + (btnH - 7) / 2 + 1, rHov ? C_TEXT : C_TEXT2, false);

        // The Sell button is right-aligned, so its left edge is cx + cw() − 54.
        int sellX = cx + cw() - BTN_SELL_W;
        drawButton(g, sellX, btnY, BTN_SELL_W, btnH, "＋  Sell", C_GOLD_DIM, multiply(C_GOLD_DIM, 1.4f), C_GOLD_TXT, mx, my);
    }

    // ── Listing grid ──────────────────────────────────────────────────────────

    private void drawListingGrid(GuiGraphics g, int cx, int gridY, int mx, int my) {
        // On the TAB_MINE tab, cells use red accents and a CANCEL badge instead of BUY.
        boolean mine = f_97732_.getTab() == HubMenu.TAB_MINE;
        int gridW     = COLS * CELL_W + (COLS - 1) * GAP;
        // The 274px grid is centred in cw(). If cw() is narrower than the grid, the offset turns
        // negative and the grid spills left.
        int gridOffX  = (cw() - gridW) / 2;
        for (int i = 0; i < LISTING_SLOTS.length; i++) {
            int col = i % COLS;
            int row = i / COLS;
            int cellX = cx + gridOffX + col * (CELL_W + GAP);
            int cellY = gridY + row * (CELL_H + GAP);
            drawCell(g, i, cellX, cellY, mine, mx, my);
        }
    }

    private void drawCell(GuiGraphics g, int idx, int cx, int cy, boolean mine, int mx, int my) {
        Slot s = f_97732_.f_38839_.get(LISTING_SLOTS[idx]);
        // A slot that fails its check, or that holds one of the isGlass items, is drawn as a
        // placeholder with a centred plus sign. It has no tooltip, and onContentClicked ignores
        // clicks on it.
        boolean isEmpty = !s.m_6657_() || isGlass(s);

        if (isEmpty) {
            // Empty: recessed dark with a centred +
            g.m_280509_(cx, cy, cx + CELL_W, cy + CELL_H, 0xFF0C1622);
            g.m_280509_(cx, cy, cx + CELL_W, cy + 1, C_BORDER2);
            g.m_280509_(cx, cy + CELL_H - 1, cx + CELL_W, cy + CELL_H, C_BORDER2);
            g.m_280509_(cx, cy, cx + 1, cy + CELL_H, C_BORDER2);
            g.m_280509_(cx + CELL_W - 1, cy, cx + CELL_W, cy + CELL_H, C_BORDER2);
            int midX = cx + CELL_W / 2, midY = cy + CELL_H / 2;
            g.m_280509_(midX - 5, midY, midX + 5, midY + 1, 0xFF1A2D42);
            g.m_280509_(midX, midY - 5, midX + 1, midY + 5, 0xFF1A2D42);
            return;
        }

        ItemStack item = s.m_7993_();
        // The bounds are half-open, matching the hit test in onContentClicked.
        boolean hov = mx >= cx && mx < cx + CELL_W && my >= cy && my < cy + CELL_H;

        // Base
        g.m_280509_(cx, cy, cx + CELL_W, cy + CELL_H, hov ? C_CARD2 : C_CARD);

        // Top accent stripe, brighter when hovered
        int accent = hov ? (mine ? C_RED_H : C_ACCENT_H) : (mine ? multiply(C_RED, 1.2f) : C_ACCENT);
        g.m_280509_(cx, cy, cx + CELL_W, cy + 2, accent);

        // Border
        int bc = hov ? accent : C_BORDER2;
        g.m_280509_(cx, cy + 2, cx + CELL_W, cy + 3, 0x20FFFFFF); // faint highlight under stripe
        g.m_280509_(cx, cy + CELL_H - 1, cx + CELL_W, cy + CELL_H, bc);
        g.m_280509_(cx, cy, cx + 1, cy + CELL_H, bc);
        g.m_280509_(cx + CELL_W - 1, cy, cx + CELL_W, cy + CELL_H, bc);

        // Lower info area: price + name — reserve bottom 19px for text
        int textY = cy + CELL_H - 19;
        g.m_280509_(cx, textY, cx + CELL_W, cy + CELL_H, 0xFF080F1B); // text bg wash
        g.m_280509_(cx, textY, cx + CELL_W, textY + 1, C_BORDER2);

        // Item icon — centred in the area above the text strip
        int iconAreaH = textY - cy - 2;
        int iconX = cx + (CELL_W - 16) / 2;
        int iconY = cy  + 2 + (iconAreaH - 16) / 2;
        g.m_280480_(item, iconX, iconY);
        g.m_280370_(f_96547_, item, iconX, iconY);

        // Price from lore
        String price = "";
        for (int ln = 0; ln < 6; ln++) {
            String l = loreLine(item, ln);
            if (l.toLowerCase().contains("price")) {
                price = l.replaceAll("(?i)price[:\\s]*", "").trim();
                break;
            }
        }
        if (!price.isEmpty()) {
            String pt = trunc(price, CELL_W - 4);
            int pw = f_96547_.m_92895_(pt);
            g.m_280056_(f_96547_, pt, cx + (CELL_W - pw) / 2, textY + 3, C_GOLD_TXT, false);
        }

        // Item name
        String name = strip(item.m_41786_().getString());
        String nt = trunc(name, CELL_W - 4);
        int nw = f_96547_.m_92895_(nt);
        // The name sits 8px below the price line, and both are horizontally centred after
        // truncation.
        g.m_280056_(f_96547_, nt, cx + (CELL_W - nw) / 2, textY + 11, C_TEXT3, false);

        // Hover overlay with action badge
        if (hov) {
            String badge = mine ? "CANCEL" : "BUY";
            int badgeColor = mine ? C_RED_TXT : C_ACCENT_H;
            // The translucent wash covers the price and name strip, so the badge reads over them.
            // The item tooltip follows.
            g.m_280509_(cx + 1, textY + 1, cx + CELL_W - 1, cy + CELL_H - 1, mine ? 0xAA1E0505 : 0xAA051422);
            int bw = f_96547_.m_92895_(badge);
            g.m_280056_(f_96547_, badge, cx + (CELL_W - bw) / 2, textY + 6, badgeColor, false);
            renderItemTooltip(g, item, mx, my);
        }
    }

    // ── Navigation bar ────────────────────────────────────────────────────────

    private void drawNavBar(GuiGraphics g, int cx, int navY, int mx, int my) {
        g.m_280509_(cx - 5, navY, cx + cw() + 5, navY + NAV_H, 0xFF0E1825);
        g.m_280509_(cx - 5, navY, cx + cw() + 5, navY + 1, C_BORDER);

        int btnY = navY + 4;
        // These widths are repeated in onContentClicked. Prev spans cx to cx + 52, Inbox cx + 56
        // to cx + 102, and Shop cx + 106 to cx + 152.
        int pw = 52, iw = 46, hw = 46, nw = 52, pad = 4;
        int navCW = cw();

        Slot prev = f_97732_.f_38839_.get(SLOT_PREV);
        // Prev counts as available only when its slot holds Items.f_42412_. Otherwise the button
        // is still drawn, just in dimmer colours.
        boolean hasPrev = prev.m_6657_() && prev.m_7993_().m_41720_() == Items.f_42412_;
        drawButton(g, cx, btnY, pw, 14, "◀ Prev",
            hasPrev ? C_CARD : 0xFF0A1222, C_CARD2,
            hasPrev ? C_TEXT2 : C_TEXT3, mx, my);

        drawButton(g, cx + pw + pad, btnY, iw, 14, "✉ Inbox", C_CARD, C_ACCENT, C_TEXT2, mx, my);
        drawButton(g, cx + pw + pad + iw + pad, btnY, hw, 14, "Shop", C_GREEN, C_GREEN_H, C_GREEN_TXT, mx, my);

        Slot next = f_97732_.f_38839_.get(SLOT_NEXT);
        boolean hasNext = next.m_6657_() && next.m_7993_().m_41720_() == Items.f_42412_;
        // From the right edge, space is reserved for the 60px Send button, a 4px gap and the 52px
        // Next button, so nextX = cx + cw() − 116.
        int nextX = cx + navCW - nw - pad - 60;
        drawButton(g, nextX, btnY, nw, 14, "Next ▶",
            hasNext ? C_CARD : 0xFF0A1222, C_CARD2,
            hasNext ? C_TEXT2 : C_TEXT3, mx, my);

        int sendX = cx + navCW - 60;
        drawButton(g, sendX, btnY, 60, 14, "$ Send", C_GREEN, C_GREEN_H, C_GREEN_TXT, mx, my);

        Slot info = f_97732_.f_38839_.get(SLOT_INFO);
        if (info.m_6657_()) {
            // The greedy regex drops everything up to the last hyphen and its following spaces, so
            // "Listings - 2/5" becomes "2/5".
            String pg = strip(info.m_7993_().m_41786_().getString()).replaceAll(".*-\\s*", "").trim();
            int centerLeft  = cx + pw + pad + iw + pad + hw + pad;
            int centerRight = nextX - pad;
            int pgW = f_96547_.m_92895_(pg);
            // The page text is drawn only if it fits between the Shop button and Next (each with a
            // 4px gap). Otherwise it is left out entirely.
            if (pgW <= centerRight - centerLeft) {
                int px = centerLeft + (centerRight - centerLeft - pgW) / 2;
                g.m_280056_(f_96547_, pg, px, navY + 7, C_TEXT2, false);
            }
        }
    }

    // ── Click handling ────────────────────────────────────────────────────────

    @Override
    protected void onContentClicked(int mx, int my, int button) {
        int cx = cx(), cy = cy();

        int gridY    = cy + FILTER_H + 4;
        int gridW    = COLS * CELL_W + (COLS - 1) * GAP;
        int gridOffX = (cw() - gridW) / 2;
        int navY     = gridY + ROWS * CELL_H + GAP * (ROWS - 1) + 4;
        int btnY     = navY + 4;

        // Each hit returns at once. A miss in the filter bar falls through to the grid and nav
        // tests, which cannot match there.
        if (my >= cy && my < cy + FILTER_H) {
            int btnH = 14, btnBarY = cy + (FILTER_H - btnH) / 2;
            if (my >= btnBarY && my < btnBarY + btnH) {
                int refX = cx + BTN_FILTER_W + 4 + BTN_SORT_W + 4;
                if      (mx >= cx && mx < cx + BTN_FILTER_W) { slot(SLOT_FILTER,  button); return; }
                else if (mx >= cx + BTN_FILTER_W + 4 && mx < cx + BTN_FILTER_W + 4 + BTN_SORT_W) { slot(SLOT_SORT, button); return; }
                else if (mx >= refX && mx < refX + BTN_REF_W) { slot(SLOT_REFRESH, button); return; }
                int sellX = cx + cw() - BTN_SELL_W;
                if (mx >= sellX && mx < sellX + BTN_SELL_W) { slot(SLOT_SELL, button); return; }
            }
        }

        for (int i = 0; i < LISTING_SLOTS.length; i++) {
            int col = i % COLS, row = i / COLS;
            int cellX = cx + gridOffX + col * (CELL_W + GAP);
            int cellY = gridY + row * (CELL_H + GAP);
            if (mx >= cellX && mx < cellX + CELL_W && my >= cellY && my < cellY + CELL_H) {
                Slot s = f_97732_.f_38839_.get(LISTING_SLOTS[i]);
                // A click on a placeholder cell is consumed without sending any slot click.
                if (!isGlass(s)) slot(LISTING_SLOTS[i], button);
                return;
            }
        }

        // Same row geometry as drawNavBar, tested from left to right.
        if (my >= btnY && my < btnY + 14) {
            int pad = 4, pw = 52, iw = 46, hw = 46, nw = 52, navCW = cw();
            int nextX = cx + navCW - nw - pad - 60, sendX = cx + navCW - 60;
            if      (mx >= cx && mx < cx + pw)                             { slot(SLOT_PREV,  button); return; }
            else if (mx >= cx + pw + pad && mx < cx + pw + pad + iw)      { slot(SLOT_INBOX, button); return; }
            else if (mx >= cx + pw + pad + iw + pad && mx < cx + pw + pad + iw + pad + hw) { slot(SLOT_SHOP, button); return; }
            else if (mx >= nextX && mx < nextX + nw)                      { slot(SLOT_NEXT,  button); return; }
            else if (mx >= sendX && mx < sendX + 60)                       { slot(SLOT_SEND,  button); return; }
        }
    }

    /**
     * The index is bounds-checked against the menu's slot list before a PICKUP click with the
     * given mouse button is passed to m_6597_.
     */
    private void slot(int idx, int button) {
        if (idx >= 0 && idx < f_97732_.f_38839_.size())
            m_6597_(f_97732_.f_38839_.get(idx), idx, button, ClickType.PICKUP);
    }

    /**
     * A slot that fails m_6657_ counts here as filler, alongside three specific item types.
     */
    private static boolean isGlass(Slot s) {
        if (!s.m_6657_()) return true;
        Item item = s.m_7993_().m_41720_();
        return item == Items.f_42183_ || item == Items.f_42191_ || item == Items.f_42176_;
    }
}
