/*
 * Draws a shop menu as a flat panel with a category strip, an item grid, a sell panel with
 * quantity controls and a bottom nav bar, all laid out from cx()/cy()/cw()/ch(). Every element
 * reads its state from ShopMenu slots: labels and prices come from stack names and lore lines, and
 * selection, quantity and max come from menu getters. Clicks and scrolls never change state here.
 * They are turned back into PICKUP slot clicks on the matching ShopMenu slot index, so the screen
 * only reflects what the menu sends. renderContent and onContentClicked repeat the same geometry,
 * so any layout change must be made in both.
 */
package com.melrorel.client.screen;

import com.melrorel.gui.ShopMenu;
import com.melrorel.shop.ShopCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * NPC Shop screen.
 *
 * Layout (290 × 268 px):
 * ┌──────────────────────────────────────────┐
 * │ Title (24 px) │
 * ├──────────────────────────────────────────┤
 * │ [cat] [cat] [cat] [cat] [cat] │ ← categories
 * ├──────────────────────────────────────────┤
 * │ [grid — 6 cols × 3 rows ] │ ← item slots
 * ├──────────────────────────────────────────┤
 * │ [sell preview · qty · total] │ ← preview + qty
 * ├──────────────────────────────────────────┤
 * │ ◀ Back [Sell confirm] │ ← nav buttons
 * └──────────────────────────────────────────┘
 */
public class ShopScreen extends MelroRelScreen<ShopMenu> {

    private static final int IMG_W = 290, IMG_H = 268;
    private static final int CAT_H = 20; // category tab row
    private static final int CAT_GAP = 3; // gap between category buttons
    private static final int CAT_COLS = 5; // categories per row

    // Three rows hold the largest category (15 items) and leave room for the sell panel above the
    // nav bar: 24 + 142 + 4 + 46 + 18 = 234 px, the content height.
    private static final int COLS = 6, ROWS = 3;
    private static final int CELL_W = 44, CELL_H = 46, GAP = 2;
    /**
     * 6 × (44 + 2) − 2 = 274 px: the trailing gap after the last column is dropped.
     */
    private static final int GRID_W = COLS * (CELL_W + GAP) - GAP;
    private static final int RDIV = 6; // separator bar between panels
    /**
     * 274 + 6 = 280.
     */
    private static final int RX_OFF = GRID_W + RDIV; // 280

    private static final int NAV_H = 18; // nav bar height (internal)
    private static final int SELL_H = 46; // sell panel height (internal) — fits thumbnail+lore+qty

    private static final int QW = 16;
    private static final int QH = 14;
    private static final int VAL_W = 38;

    /**
     * The size fields must hold IMG_W/IMG_H before any layout call, because ch() derives the
     * content height from f_97727_.
     */
    public ShopScreen(ShopMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = IMG_W;
        this.f_97727_ = IMG_H;
        // An empty array rather than a list of names leaves the bottom tab row with nothing to
        // show.
        this.tabNames = new String[0]; // no bottom nav tabs
        this.screenTitle = "Shop";
    }

    // Flat layout: title only, no tab bar — cy() = topEdge + 24 + 1 + 5
    @Override protected int cy() { return f_97736_ + HDR_H + SEP_H + 5; }

    /**
     * Content height is the image height minus header, separator and 9 px of padding. The nav bar
     * is anchored to its bottom edge.
     */
    @Override protected int ch() { return f_97727_ - HDR_H - SEP_H - 9; }

    // ── Override content rendering ──────────────────────────────────────────

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int cx = cx(), cy = cy();

        // Categories: cy .. cy + 20 (CAT_H)
        drawCategoryStrip(g, cx, cy, mx, my);

        // Grid: cy + 24, 3 rows × 48 px
        int gridY = cy + CAT_H + 4;
        drawItemGrid(g, cx, gridY, mx, my);

        // Sell panel: gridY + 144 - 2 + 4 = just below grid, ending where the nav bar starts
        int sellY = gridY + ROWS * (CELL_H + GAP) - GAP + 4;
        drawSellPanel(g, cx, sellY, mx, my);

        // Nav bar: bottom of content
        drawNavBar(g, cx, cy + ch() - NAV_H, mx, my);
    }

    // ── Category strip ──────────────────────────────────────────────────────

    private int catBtnW() {
        // Integer division splits the width minus four 3 px gaps into five equal buttons. For
        // example, a content width of 274 gives (274 − 12) / 5 = 52 px, and the leftover 2 px stay
        // unused on the right.
        return (cw() - (CAT_GAP * (CAT_COLS - 1))) / CAT_COLS;
    }

    private void drawCategoryStrip(GuiGraphics g, int cx, int cy, int mx, int my) {
        g.m_280509_(cx - 5, cy,    cx + cw() + 5, cy + CAT_H, 0xFF0E1825);
        g.m_280509_(cx - 5, cy + CAT_H - 1, cx + cw() + 5, cy + CAT_H, C_BORDER);
        int btnW = catBtnW();
        // Buttons are QH = 14 px tall, placed 3 px below the strip top, so they sit inside the 20
        // px strip with 3 px to spare below.
        int btnY = cy + CAT_GAP;
        ShopCategory[] cats = ShopCategory.values();
        // Every enum value is drawn and indexes CATEGORY_SLOTS[i], so that array must be at least
        // as long as ShopCategory.values().
        for (int i = 0; i < cats.length; i++) {
            int bx = cx + i * (btnW + CAT_GAP);
            boolean active = (i == f_97732_.getCategoryIdx());
            Slot s = f_97732_.f_38839_.get(ShopMenu.CATEGORY_SLOTS[i]);
            // The menu slot's display name takes priority, and the enum's displayName is the
            // fallback when the slot holds nothing.
            String label = s.m_6657_()
                ? strip(s.m_7993_().m_41786_().getString())
                : cats[i].displayName;
            drawButton(g, bx, btnY, btnW, QH,
                label,
                active ? C_ACCENT : C_CARD,
                active ? C_ACCENT_H : C_CARD2,
                active ? C_TEXT : C_TEXT2,
                mx, my);
        }
    }

    // ── Item grid ───────────────────────────────────────────────────────────

    private void drawItemGrid(GuiGraphics g, int cx, int gridY, int mx, int my) {
        // The menu's selected index is compared against the grid position i, not against the slot
        // number in ITEM_SLOTS.
        int selected = f_97732_.getSelectedItem();
        for (int i = 0; i < ShopMenu.ITEM_SLOTS.length; i++) {
            int col = i % COLS;
            int row = i / COLS;
            // Only COLS × ROWS = 18 cells are drawn, even if ITEM_SLOTS is longer. The click
            // handler uses the same cap.
            if (row >= ROWS) break;
            // The column stride is 46 px and the row stride 48 px. For example, i = 7 gives col 1
            // and row 1, so the cell is drawn at (cx + 46, gridY + 48).
            int cellX = cx + col * (CELL_W + GAP);
            int cellY = gridY + row * (CELL_H + GAP);
            boolean sel = (selected == i);
            drawItemCell(g, i, cellX, cellY, sel, mx, my);
        }
    }

    /**
     * Draws one card. Placeholders get a flat dark box. Real items get a background, an accent
     * stripe, a border, the icon, a price and a hover overlay, with selection taking colour
     * priority over hover.
     */
    private void drawItemCell(GuiGraphics g, int idx, int cx, int cy, boolean sel, int mx, int my) {
        Slot s = f_97732_.f_38839_.get(ShopMenu.ITEM_SLOTS[idx]);

        // Empty or glass → dark panel placeholder
        boolean empty = !s.m_6657_() || isGlass(s);
        if (empty) {
            g.m_280509_(cx,          cy,          cx+CELL_W, cy+CELL_H, 0xFF0C1622);
            drawCellBorder(g, cx, cy, CELL_W, CELL_H, C_BORDER2);
            return;
        }

        ItemStack item = s.m_7993_();
        // The bounds are half-open, so the pixel at cx + CELL_W belongs to the next cell and never
        // counts as a hover.
        boolean hov = mx >= cx && mx < cx+CELL_W && my >= cy && my < cy+CELL_H;

        // ── Card background ──────────────────────────────────────────────────
        g.m_280509_(cx, cy, cx+CELL_W, cy+CELL_H,
            sel ? 0xFF0B2218 : hov ? C_CARD2 : C_CARD);

        // Top color accent stripe (2 px)
        int accent = sel ? C_GREEN : hov ? C_ACCENT_H : C_ACCENT;
        g.m_280509_(cx, cy,     cx+CELL_W, cy+2,        accent);

        // Border
        drawCellBorder(g, cx, cy, CELL_W, CELL_H,
            sel ? C_GREEN : hov ? C_ACCENT_H : C_BORDER2);

        // ── Price label area (bottom 18px of card) ───────────────────────────
        int textY   = cy + CELL_H - 18;
        g.m_280509_(cx, textY,   cx+CELL_W, cy+CELL_H, 0xFF080F1B);
        g.m_280509_(cx, textY,   cx+CELL_W, textY+1,   C_BORDER2); // divider line

        // ── Item icon (vertically centered in top area) ──────────────────────
        int iconAreaY = cy + 2 + (textY - cy - 2 - 16) / 2;
        g.m_280480_(item, cx + (CELL_W - 16)/2, iconAreaY);
        g.m_280370_(f_96547_, item, cx + (CELL_W - 16)/2, iconAreaY);

        // ── Sell price in text area ──────────────────────────────────────────
        String price = "";
        // Only the first five lore lines are searched, and the first one containing "sell price"
        // in any letter case wins.
        for (int ln = 0; ln < 5; ln++) {
            String l = loreLine(item, ln);
            if (l.toLowerCase().contains("sell price")) {
                // The case-insensitive regex removes the label plus any colons or spaces after it.
                // For example, "Sell Price: 12 coins" becomes "12 coins".
                price = l.replaceAll("(?i)sell price[:\\s]*","").trim();
                break;
            }
        }
        if (!price.isEmpty()) {
            // Truncated to 40 px so the centred text cannot spill past the card's 44 px width.
            String pt = trunc(price, CELL_W - 4);
            g.m_280056_(f_96547_, pt,
                cx + (CELL_W - f_96547_.m_92895_(pt))/2, textY + 3, C_GOLD_TXT, false);
        }

        // Hover tooltip label
        if (hov) {
            // The translucent fill covers the price text, and the SELL badge is drawn over it
            // while hovered.
            g.m_280509_(cx+1, textY+1, cx+CELL_W-1, cy+CELL_H-1, 0xAA051422);
            String badge = "SELL";
            int bw = f_96547_.m_92895_(badge);
            g.m_280056_(f_96547_, badge, cx+(CELL_W-bw)/2, textY+5, C_ACCENT_H, false);
            renderItemTooltip(g, item, mx, my);
        }
    }

    // ── Sell panel ──────────────────────────────────────────────────────────

    private void drawSellPanel(GuiGraphics g, int cx, int sellY, int mx, int my) {
        // Panel background + top border
        g.m_280509_(cx - 5, sellY, cx + cw() + 5, sellY + SELL_H, 0xFF0B1520);
        g.m_280509_(cx - 5, sellY, cx + cw() + 5, sellY + 1, C_BORDER); // accent top
        g.m_280509_(cx - 5, sellY + SELL_H - 1, cx + cw() + 5, sellY + SELL_H, C_BORDER2); // border bottom

        // Slot 45 = selected item preview (icon + name + per-item price)
        Slot previewSlot = f_97732_.f_38839_.get(ShopMenu.SLOT_PREVIEW);
        // A preview only counts as a selection when its item is not Items.f_42191_, the same item
        // isGlass treats as filler.
        boolean hasSelected = previewSlot.m_6657_()
            && previewSlot.m_7993_().m_41720_() != Items.f_42191_;

        if (hasSelected) {
            ItemStack it = previewSlot.m_7993_();
            g.m_280480_(it, cx, sellY+18);
            g.m_280370_(f_96547_, it, cx, sellY+18);
            String name = strip(it.m_41786_().getString());
            g.m_280056_(f_96547_, trunc(name, 100), cx+20, sellY+6, C_TEXT, false);
            String priceEach = "";
            // This search reads up to six lore lines, one more than the grid card search.
            for (int ln=0; ln<6; ln++) {
                String l = loreLine(it, ln);
                if (l.toLowerCase().contains("sell price")) {
                    priceEach = l.replaceAll("(?i)sell price[:\\s]*","").trim(); break;
                }
            }
            if (!priceEach.isEmpty())
                g.m_280056_(f_96547_, priceEach+" each", cx+20, sellY+15, C_GOLD_TXT, false);

            // ── Quantity row — Qty:  [-]  [1/64]  [+]  = total ──────────────
            int qy       = sellY + 19 + 6; // below icon: sellY+25
            // labels: "Qty:", "−", value, "+", "= total"
            int totalQW = QW + 2 + VAL_W + 2 + QW;  // 74
            // The row is 16 + 2 + 38 + 2 + 16 = 74 px wide, so it starts 37 px left of the content
            // centre. The click handler repeats this arithmetic, so change both together.
            int qStartX = cx + cw() / 2 - totalQW / 2;

            // label “Qty:” just left of minus button
            g.m_280056_(f_96547_, "Qty:", qStartX - f_96547_.m_92895_("Qty:") - 4, qy+3+1, C_TEXT3, false);

            // minus
            boolean qDH = drawBtn(g, qStartX, qy, QW, QH, C_RED, C_RED_H, mx, my);
            // drawBtn reports hover, and the result only switches the glyph colour.
            g.m_280056_(f_96547_, "−", qStartX+(QW-f_96547_.m_92895_("−"))/2, qy+3+1,
                qDH ? C_TEXT : C_RED_TXT, false);

            // value: just "4/64" — no separate "max" span
            int qvX = qStartX + QW + 2;
            g.m_280509_(qvX, qy, qvX+VAL_W, qy+QH, 0xFF090F1C);
            g.m_280509_(qvX, qy, qvX+VAL_W, qy+1,   C_BORDER);
            g.m_280509_(qvX, qy+QH-1,qvX+VAL_W,qy+QH,C_BORDER);
            // Shows the menu's current quantity over its maximum, for example "4/64".
            String qStr = f_97732_.getQuantity() + "/" + f_97732_.getMaxQty();
            g.m_280056_(f_96547_, qStr, qvX + (VAL_W - f_96547_.m_92895_(qStr))/2, qy+3+1, C_TEXT, false);

            // plus
            int qUX = qvX + VAL_W + 2;
            boolean qUH = drawBtn(g, qUX, qy, QW, QH, C_GREEN, C_GREEN_H, mx, my);
            g.m_280056_(f_96547_, "+", qUX+(QW-f_96547_.m_92895_("+"))/2, qy+3+1,
                qUH ? C_TEXT : C_GREEN_TXT, false);

            // total on same row
            Slot priceSlot = f_97732_.f_38839_.get(ShopMenu.SLOT_PRICE_INFO);
            // The total is the price-info slot's stripped display name, placed 6 px right of the
            // plus button. It is omitted when that slot is empty.
            if (priceSlot.m_6657_()) {
                String total = strip(priceSlot.m_7993_().m_41786_().getString());
                g.m_280056_(f_96547_, "= "+total, qUX+QW+6, qy+3+1, C_GREEN_TXT, false);
            }

        } else {
            // Shown whenever the preview slot is empty or holds the filler item.
            String msg = "← Select an item from the grid";
            int mw = f_96547_.m_92895_(msg);
            g.m_280056_(f_96547_, msg, cx+(cw()-mw)/2, sellY+22, C_TEXT3, false);
        }
    }

    // ── Nav bar ─────────────────────────────────────────────────────────────

    private void drawNavBar(GuiGraphics g, int cx, int navY, int mx, int my) {
        // Background + top divider
        g.m_280509_(cx - 5, navY,     cx+cw()+5, navY+NAV_H, 0xFF0E1825);
        g.m_280509_(cx - 5, navY,     cx+cw()+5, navY+1,     C_BORDER);

        // Back is 60 px wide at the left edge, and onContentClicked hard-codes the same 60.
        int btnW  = 60;
        int btnY  = navY + 2;

        // Back button
        drawButton(g, cx, btnY, btnW, QH, "◀  Back", C_CARD, C_CARD2, C_TEXT2, mx, my);

        // Confirm Sell
        Slot sellSlot = f_97732_.f_38839_.get(ShopMenu.SLOT_SELL);
        // The confirm button turns green only when the sell slot holds exactly Items.f_42168_. Its
        // label then embeds the quantity, for example quantity 4 gives "$ Sell 4×  Confirm".
        boolean canSell = sellSlot.m_6657_()
                       && sellSlot.m_7993_().m_41720_() == Items.f_42168_;
        // The same 110 px width is repeated in onContentClicked for the hit test.
        int confW = 110;
        String sellLabel = canSell ? "$ Sell "+f_97732_.getQuantity()+"×  Confirm" : "Select an item";
        drawButton(g, cx+cw()-confW, btnY, confW, QH, sellLabel,
            canSell ? C_GREEN : 0xFF0F1D2E,
            canSell ? C_GREEN_H : 0xFF0F1D2E,
            canSell ? C_GREEN_TXT : C_TEXT3, mx, my);

        // Timer text — only shows if it fits cleanly
        Slot priceSlot = f_97732_.f_38839_.get(ShopMenu.SLOT_PRICE_INFO);
        // The timer lookup is gated on the price-info slot, but the text itself comes from the
        // preview slot's first three lore lines.
        if (priceSlot.m_6657_() && priceSlot.m_7993_().m_41720_() != Items.f_42191_) {
            String timer = "";
            for (int ln = 0; ln < 3; ln++) {
                String l = loreLine(f_97732_.f_38839_.get(ShopMenu.SLOT_PREVIEW).m_7993_(), ln);
                if (l.toLowerCase().contains("changes in")) { timer = l; break; }
            }
            if (!timer.isEmpty()) {
                // Only draw if the string fits in the free space between buttons
                int tw = f_96547_.m_92895_(timer);
                int freeX = cx + btnW + 4;
                // The free span is the content width minus both buttons and two 4 px margins. For
                // example, a content width of 274 leaves 274 − 60 − 110 − 8 = 96 px, so a timer 96
                // px or wider is skipped.
                int freeW = cw() - btnW - confW - 8;
                if (tw < freeW) {
                    // Centres the text in the width left after the Back button, its 4 px margin
                    // and the confirm button. That is 4 px wider than freeW.
                    g.m_280056_(f_96547_, timer, freeX + (cw() - btnW - 4 - confW - tw)/2, navY+5, C_TEXT3, false);
                }
            }
        }
    }

    // ── Mouse scroll → cycle qty ─────────────────────────────────────────────

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Any positive delta raises the quantity, and zero or a negative delta lowers it, one step
        // per scroll event.
        int slot = delta > 0 ? ShopMenu.SLOT_QTY_UP : ShopMenu.SLOT_QTY_DOWN;   // scroll up = increase, down = decrease
        m_6597_(f_97732_.f_38839_.get(slot), slot, 0, ClickType.PICKUP);
        // The event is consumed wherever the pointer is, so scrolling anywhere over the screen
        // changes quantity.
        return true;
    }

    // ── Click handler ────────────────────────────────────────────────────────

    @Override
    protected void onContentClicked(int mx, int my, int button) {
        // Regions are tested top to bottom, and each hit returns, so at most one slot click is
        // sent per mouse press.
        int cx = cx(), cy = cy();

        // Category strip: cy .. cy + CAT_H
        if (my >= cy && my < cy + CAT_H) {
            int btnW = catBtnW();
            for (int i = 0; i < ShopCategory.values().length; i++) {
                int bx = cx + i * (btnW + CAT_GAP);
                // Half-open bounds leave the 3 px gaps between buttons unclickable. A press in a
                // gap falls through to the later region checks, which the strip's y range cannot
                // match.
                if (mx >= bx && mx < bx + btnW) {
                    m_6597_(f_97732_.f_38839_.get(ShopMenu.CATEGORY_SLOTS[i]),
                            ShopMenu.CATEGORY_SLOTS[i], button, ClickType.PICKUP);
                    return;
                }
            }
        }

        // Item grid: gridY = cy + CAT_H + 4
        int gridY = cy + CAT_H + 4;
        for (int i = 0; i < ShopMenu.ITEM_SLOTS.length; i++) {
            int col = i % COLS, row = i / COLS;
            if (row >= ROWS) break;
            int cellX = cx + col * (CELL_W + GAP);
            int cellY = gridY + row * (CELL_H + GAP);
            if (mx >= cellX && mx < cellX + CELL_W && my >= cellY && my < cellY + CELL_H) {
                Slot s = f_97732_.f_38839_.get(ShopMenu.ITEM_SLOTS[i]);
                // Placeholder cells swallow the click with a return, so nothing below the grid is
                // tested for that press.
                if (!isGlass(s))
                    m_6597_(s, ShopMenu.ITEM_SLOTS[i], button, ClickType.PICKUP);
                return;
            }
        }

        // Must match renderContent: gridY + 146, where the panel is drawn.
        int sellY = gridY + ROWS * (CELL_H + GAP) - GAP + 4;

        // Qty row: sellY + 19 + 6 = sellY + 25
        if (my >= sellY && my < sellY + SELL_H) {
            // These values repeat the draw geometry, giving minus at qStartX and plus at qStartX +
            // 58, each 16 px wide.
            int qy       = sellY + 19 + 6;
            int totalQW = QW + 2 + VAL_W + 2 + QW;  // 74
            int qStartX = cx + cw() / 2 - totalQW / 2;
            if (my >= qy && my < qy + QH) {
                if (mx >= qStartX && mx < qStartX + QW) {
                    m_6597_(f_97732_.f_38839_.get(ShopMenu.SLOT_QTY_DOWN), ShopMenu.SLOT_QTY_DOWN, button, ClickType.PICKUP); return;
                }
                int qUX = qStartX + QW + 2 + VAL_W + 2;
                // The value box between the buttons has no hit test, so clicks on it do nothing.
                if (mx >= qUX && mx < qUX + QW) {
                    m_6597_(f_97732_.f_38839_.get(ShopMenu.SLOT_QTY_UP), ShopMenu.SLOT_QTY_UP, button, ClickType.PICKUP); return;
                }
            }
        }

        // Nav buttons — at bottom of content area
        int navY = cy + ch() - NAV_H;
        int navBtnY = navY + 2;
        // Only the 14 px button band counts, starting 2 px below the nav bar top.
        if (my >= navBtnY && my < navBtnY + QH) {
            if (mx >= cx && mx < cx + 60) {
                m_6597_(f_97732_.f_38839_.get(ShopMenu.SLOT_BACK), ShopMenu.SLOT_BACK, button, ClickType.PICKUP); return;
            }
            int confW = 110;
            if (mx >= cx + cw() - confW && mx < cx + cw()) {
                // The sell click is forwarded whatever the sell slot holds.
                m_6597_(f_97732_.f_38839_.get(ShopMenu.SLOT_SELL), ShopMenu.SLOT_SELL, button, ClickType.PICKUP);
            }
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private void drawCellBorder(GuiGraphics g, int cx, int cy, int w, int h, int col) {
        // Four 1 px strips are drawn along the inside of the w × h box: top, bottom, left and
        // right.
        g.m_280509_(cx,     cy,      cx+w, cy+1,  col);
        g.m_280509_(cx,     cy+h-1,  cx+w, cy+h,  col);
        g.m_280509_(cx,     cy,      cx+1, cy+h,  col);
        g.m_280509_(cx+w-1, cy,      cx+w, cy+h,  col);
    }

    /**
     * Returns true for an empty slot or for either of two specific items, Items.f_42183_ and
     * Items.f_42191_. Callers use it both to draw placeholders and to block grid clicks.
     */
    private static boolean isGlass(Slot s) {
        if (!s.m_6657_()) return true;
        Item item = s.m_7993_().m_41720_();
        return item == Items.f_42183_ || item == Items.f_42191_;
    }
}
