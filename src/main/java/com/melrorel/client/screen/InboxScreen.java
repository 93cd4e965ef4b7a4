/*
 * Draws a paged 7 × 4 grid of claimable items from an InboxMenu and maps clicks on cells, and on
 * the Prev, Hub and Next buttons, to PICKUP clicks on the matching menu slots. It overrides cy()
 * and ch() to place content just under the header and separator. renderContent and
 * onContentClicked derive cell and button positions from the same constants, so both must change
 * together. Placeholder stacks of Items.f_42180_ show a pulsing overlay and cannot be clicked.
 */
package com.melrorel.client.screen;

import com.melrorel.gui.InboxMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class InboxScreen extends MelroRelScreen<InboxMenu> {

    // ── Item slot indices (rows 1-4, cols 1-7 of the 9-wide menu) ────────────
    private static final int[] ITEM_SLOTS;
    static {
        List<Integer> sl = new ArrayList<>();
        for (int r = 1; r <= 4; r++)
            for (int c = 1; c <= 7; c++)
                sl.add(r * 9 + c);
        ITEM_SLOTS = sl.stream().mapToInt(i -> i).toArray();
    }

    // ── Nav slot indices ──────────────────────────────────────────────────────
    private static final int SLOT_PREV = 47;
    private static final int SLOT_BACK = 49;
    private static final int SLOT_NEXT = 51;

    // Layout
    private static final int COLS  = 7;
    private static final int CELL_W = 34;
    private static final int CELL_H = 36;
    private static final int PAD    = 3;

    public InboxScreen(InboxMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.f_97726_ = 290;
        this.f_97727_ = 210;
        // An empty tab array means no tabs are shown for this screen.
        this.tabNames = new String[0];
        this.screenTitle = "Inbox";
    }

    @Override protected int cy() { return f_97736_ + HDR_H + SEP_H + 5; }
    /**
     * The content height is the canvas height less the header, separator and 9px of margin.
     */
    @Override protected int ch() { return f_97727_ - HDR_H - SEP_H - 9; }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int cx = cx(), cy = cy();

        // ── Item grid ─────────────────────────────────────────────────────────
        for (int i = 0; i < ITEM_SLOTS.length; i++) {
            int col = i % COLS;
            int row = i / COLS;
            int cellX = cx + col * (CELL_W + PAD);
            int cellY = cy + row * (CELL_H + PAD);
            Slot s = f_97732_.f_38839_.get(ITEM_SLOTS[i]);
            renderCell(g, s, cellX, cellY, mx, my);
        }

        // ── Bottom nav buttons — one clean row ───────────────────────────────
        int navY = cy + (ITEM_SLOTS.length / COLS) * (CELL_H + PAD) + 4;

        Slot prevS = f_97732_.f_38839_.get(SLOT_PREV);
        Slot nextS = f_97732_.f_38839_.get(SLOT_NEXT);

        // Prev and Next are drawn only when their slots hold Items.f_42412_. Hub is always drawn,
        // centred at cx + cw() / 2 − 30.
        if (prevS.m_6657_() && prevS.m_7993_().m_41720_() == Items.f_42412_)
            drawButton(g, cx, navY, 60, 14, "◀ Prev",  C_CARD, C_CARD2, C_TEXT2, mx, my);

        drawButton(g, cx + cw()/2 - 30, navY, 60, 14, "◀ Hub",
            C_CARD, C_RED, C_TEXT2, mx, my);

        if (nextS.m_6657_() && nextS.m_7993_().m_41720_() == Items.f_42412_)
            drawButton(g, cx + cw() - 60, navY, 60, 14, "Next ▶", C_CARD, C_CARD2, C_TEXT2, mx, my);
    }

    private void renderCell(GuiGraphics g, Slot s, int cx, int cy, int mx, int my) {
        // A cell is empty when the slot check fails or m_41619_ is true. In that case only its
        // frame is drawn.
        boolean empty = !s.m_6657_() || s.m_7993_().m_41619_();
        boolean loading = s.m_6657_() && s.m_7993_().m_41720_() == Items.f_42180_;

        // Cell bg
        g.m_280509_(cx, cy, cx + CELL_W, cy + CELL_H, empty ? 0xFF0C1520 : C_CARD);
        g.m_280509_(cx, cy, cx + CELL_W, cy + 1, C_BORDER);
        g.m_280509_(cx, cy + CELL_H - 1, cx + CELL_W, cy + CELL_H, C_BORDER);
        g.m_280509_(cx, cy, cx + 1, cy + CELL_H, C_BORDER);
        g.m_280509_(cx + CELL_W - 1, cy, cx + CELL_W, cy + CELL_H, C_BORDER);
        if (empty) return;

        // Loading pulse
        if (loading) {
            // Alpha ranges from 0.1 to 0.5, which gives a top byte between 25 and 127. At sin = 1,
            // (int)(0.5 × 255) = 127, and this is ORed with the fixed RGB.
            float shimmer = 0.3f + 0.2f * (float)Math.sin(animTime * 0.15f);
            g.m_280509_(cx+1, cy+1, cx+CELL_W-1, cy+CELL_H-1, (int)(shimmer*255)<<24 | 0x1F6FEB);
            g.m_280056_(f_96547_, "…", cx + (CELL_W - f_96547_.m_92895_("…"))/2, cy + 14, C_TEXT3, false);
            return;
        }

        ItemStack item = s.m_7993_();
        boolean hov = mx >= cx && mx < cx + CELL_W && my >= cy && my < cy + CELL_H;
        if (hov) {
            g.m_280509_(cx+1, cy+1, cx+CELL_W-1, cy+CELL_H-1, 0x20FFFFFF);
            g.m_280509_(cx, cy, cx + CELL_W, cy + 1, C_ACCENT_H);
            g.m_280509_(cx, cy + CELL_H - 1, cx + CELL_W, cy + CELL_H, C_ACCENT_H);
            g.m_280509_(cx, cy, cx + 1, cy + CELL_H, C_ACCENT_H);
            g.m_280509_(cx + CELL_W - 1, cy, cx + CELL_W, cy + CELL_H, C_ACCENT_H);
        }
        // The icon is centred at (34 − 16) / 2 = 9px in and 4px from the top. The name is drawn
        // 15px above the bottom.
        g.m_280480_(item, cx + (CELL_W - 16)/2, cy + 4);
        String name = strip(item.m_41786_().getString());
        g.m_280056_(f_96547_, trunc(name, CELL_W - 2), cx + 1, cy + CELL_H - 15, C_TEXT2, false);
        if (hov) {
            int lw = f_96547_.m_92895_("CLAIM");
            // The CLAIM label gets a filled backing with 2px of padding on each side.
            g.m_280509_(cx + (CELL_W - lw - 4)/2, cy + CELL_H - 10, cx + (CELL_W + lw + 4)/2, cy + CELL_H - 1, C_ACCENT);
            g.m_280056_(f_96547_, "CLAIM", cx + (CELL_W - lw)/2, cy + CELL_H - 9, C_TEXT, false);
            renderItemTooltip(g, item, mx, my);
        }
    }

    @Override
    protected void onContentClicked(int mx, int my, int btn) {
        int cx = cx(), cy = cy();

        for (int i = 0; i < ITEM_SLOTS.length; i++) {
            int col = i % COLS, row = i / COLS;
            int cellX = cx + col*(CELL_W + PAD), cellY = cy + row*(CELL_H + PAD);
            if (mx >= cellX && mx < cellX+CELL_W && my >= cellY && my < cellY+CELL_H) {
                Slot s = f_97732_.f_38839_.get(ITEM_SLOTS[i]);
                // A click is sent only for a slot that passes its check and holds neither
                // Items.f_42180_ nor Items.f_42191_. The click returns either way, so it is never
                // tested against the buttons.
                if (s.m_6657_() && s.m_7993_().m_41720_() != Items.f_42180_ && s.m_7993_().m_41720_() != Items.f_42191_)
                    m_6597_(s, ITEM_SLOTS[i], btn, ClickType.PICKUP);
                return;
            }
        }

        int navY = cy + (ITEM_SLOTS.length / COLS) * (CELL_H + PAD) + 4;
        if (my >= navY && my < navY + 14) {
            // These hit areas are tested whether or not the Prev and Next buttons were drawn.
            if      (mx >= cx && mx < cx+60)                       triggerSlot(SLOT_PREV, btn);
            else if (mx >= cx + cw()/2-30 && mx < cx + cw()/2+30) triggerSlot(SLOT_BACK, btn);
            else if (mx >= cx + cw()-60 && mx < cx + cw())        triggerSlot(SLOT_NEXT, btn);
        }
    }

    /**
     * The index is bounds-checked against the menu's slot list before it is passed to m_6597_ as a
     * PICKUP click.
     */
    private void triggerSlot(int idx, int btn) {
        if (idx >= 0 && idx < f_97732_.f_38839_.size())
            m_6597_(f_97732_.f_38839_.get(idx), idx, btn, ClickType.PICKUP);
    }
}
