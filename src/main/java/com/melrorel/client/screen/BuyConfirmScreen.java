/*
 * Renders a purchase confirmation panel from the slots of a BuyConfirmMenu. An item card sits on
 * the left, and seller, unit price, a quantity stepper and a total appear on the right, with Back
 * and Confirm buttons in a bottom bar. Each user action becomes a PICKUP click, passed to m_6597_,
 * on a dedicated menu slot (quantity down, quantity up, back, confirm). The screen itself only
 * reads the quantity, the maximum quantity, the item stack and the price slot's name. The
 * hit-testing in onContentClicked repeats the layout arithmetic of renderContent, so the two must
 * change together.
 */
package com.melrorel.client.screen;

import com.melrorel.gui.BuyConfirmMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

// ── BuyConfirmScreen — 260×180 GUI, purchase confirmation ────────────────
public class BuyConfirmScreen extends MelroRelScreen<BuyConfirmMenu> {

    private static final int IMG_W = 260;
    private static final int IMG_H = 180;

    private static final int NAV_H  = 18;
    /**
     * QW×QH is the size of each stepper button and VAL_W is the width of the value box between
     * them, so the whole stepper is 16+2+38+2+16 = 74 pixels wide.
     */
    private static final int QW = 16, QH = 14;
    private static final int VAL_W  = 38;

    public BuyConfirmScreen(BuyConfirmMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // The fields f_97726_ and f_97727_ take the 260×180 size, and the empty tabNames array
        // means no tabs.
        this.f_97726_  = IMG_W;
        this.f_97727_ = IMG_H;
        tabNames    = new String[0];
        screenTitle = "Buy Item";
    }

    /**
     * The content area starts 5 pixels below the header and separator, and ch subtracts 9 to leave
     * that 5-pixel top gap plus 4 pixels at the bottom.
     */
    @Override protected int cy() { return f_97736_ + HDR_H + SEP_H + 5; }
    @Override protected int ch() { return f_97727_ - HDR_H - SEP_H - 9; }

    @Override
    protected void renderContent(GuiGraphics g, int mx, int my) {
        int cx = cx(), cy = cy(), fullW = cw();
        int cardW = 90;
        drawCard(g, cx, cy, cardW, ch() - NAV_H - 6, C_CARD);

        Slot itemSlot = f_97732_.f_38839_.get(BuyConfirmMenu.SLOT_ITEM);
        // The card shows "Loading..." until the item slot holds a stack whose item is not
        // Items.f_42191_.
        if (itemSlot.m_6657_() && itemSlot.m_7993_().m_41720_() != Items.f_42191_) {
            ItemStack it = itemSlot.m_7993_();
            // The 16-pixel icon is centred in the 90-pixel card at an offset of (90-16)/2 = 37.
            int iconX = cx + (cardW - 16) / 2;
            int iconY = cy + 8;
            g.m_280480_(it, iconX, iconY);
            g.m_280370_(f_96547_, it, iconX, iconY);
            // After strip, a leading ▶ marker and any whitespace after it are removed from the
            // display name.
            String name = strip(it.m_41786_().getString()).replaceAll("^▶\\s*", "").trim();
            String nt = trunc(name, cardW - 6);
            g.m_280056_(f_96547_, nt, cx + (cardW - f_96547_.m_92895_(nt)) / 2, iconY + 20, C_TEXT, false);
            // Quantity badge
            String cnt = "×" + it.m_41613_();
            int cntW = f_96547_.m_92895_(cnt);
            g.m_280509_(cx + (cardW-cntW)/2 - 2, iconY + 31, cx + (cardW+cntW)/2 + 2, iconY + 41, 0xFF0A1520);
            g.m_280056_(f_96547_, cnt, cx + (cardW - cntW) / 2, iconY + 33, C_GOLD_TXT, false);
            // The tooltip hit box matches the card height passed to drawCard above.
            if (mx >= cx && mx < cx+cardW && my >= cy && my < cy+ch()-NAV_H-6)
                renderItemTooltip(g, it, mx, my);
        } else {
            g.m_280056_(f_96547_, "Loading...", cx + 4, cy + 20, C_TEXT3, false);
        }

        // Right side
        int rx  = cx + cardW + 8;
        int rw  = fullW - cardW - 8;
        int ry  = cy;
        String seller = "", priceEach = "";
        if (itemSlot.m_6657_()) {
            // Only the first eight lore lines are scanned, and a later match overwrites an earlier
            // one. Matching ignores case, and each regex removes the label plus any colon or
            // spaces, so "Price Each: 5" becomes "5".
            for (int ln = 0; ln < 8; ln++) {
                String l = loreLine(itemSlot.m_7993_(), ln);
                if (l.toLowerCase().contains("seller"))     seller   = l.replaceAll("(?i)seller[:\\s]*","").trim();
                if (l.toLowerCase().contains("price each")) priceEach= l.replaceAll("(?i)price each[:\\s]*","").trim();
            }
        }
        if (!seller.isEmpty()) {
            g.m_280056_(f_96547_, "Seller:", rx, ry, C_TEXT3, false);
            // The seller text is truncated to the width left after the "Seller: " label.
            g.m_280056_(f_96547_, trunc(seller, rw - f_96547_.m_92895_("Seller: ")),
                rx + f_96547_.m_92895_("Seller: "), ry, C_TEXT, false);
        }
        if (!priceEach.isEmpty()) {
            g.m_280056_(f_96547_, "Each:", rx, ry + 10, C_TEXT3, false);
            g.m_280056_(f_96547_, priceEach, rx + f_96547_.m_92895_("Each: "), ry+10, C_GOLD_TXT, false);
        }
        g.m_280509_(rx, ry + 22, rx + rw, ry + 23, C_BORDER);

        // Quantity selector
        int qy = ry + 28;
        g.m_280056_(f_96547_, "Quantity", rx, qy + 3, C_TEXT2, false);
        int totalQW = QW + 2 + VAL_W + 2 + QW;
        // The stepper is right-aligned against the right edge of the right column.
        int qStartX = rx + rw - totalQW;
        boolean qDH = drawBtn(g, qStartX, qy, QW, QH, C_RED, C_RED_H, mx, my);
        g.m_280056_(f_96547_, "−", qStartX + (QW - f_96547_.m_92895_("−"))/2, qy+3+1, qDH?C_TEXT:C_RED_TXT, false);
        g.m_280509_(qStartX+QW+2, qy, qStartX+QW+2+VAL_W, qy+QH, 0xFF090F1C);
        g.m_280509_(qStartX+QW+2, qy, qStartX+QW+2+VAL_W, qy+1, C_BORDER);
        g.m_280509_(qStartX+QW+2, qy+QH-1, qStartX+QW+2+VAL_W, qy+QH, C_BORDER);
        String qStr = f_97732_.getQuantity() + "/" + f_97732_.getMaxQty();
        g.m_280056_(f_96547_, qStr, qStartX+QW+2+(VAL_W-f_96547_.m_92895_(qStr))/2, qy+3+1, C_TEXT, false);
        int qUX = qStartX + QW + 2 + VAL_W + 2;
        boolean qUH = drawBtn(g, qUX, qy, QW, QH, C_GREEN, C_GREEN_H, mx, my);
        g.m_280056_(f_96547_, "+", qUX+(QW-f_96547_.m_92895_("+"))/2, qy+3+1, qUH?C_TEXT:C_GREEN_TXT, false);

        // Total
        int ty = qy + QH + 8;
        g.m_280509_(rx, ty, rx+rw, ty+22, 0xFF080F1C);
        g.m_280509_(rx, ty,        rx+rw, ty+1, C_BORDER);
        g.m_280509_(rx, ty+21,     rx+rw, ty+22, C_BORDER);
        g.m_280509_(rx, ty,        rx+1,  ty+22, C_BORDER);
        g.m_280509_(rx+rw-1, ty,   rx+rw, ty+22, C_BORDER);
        Slot ps = f_97732_.f_38839_.get(BuyConfirmMenu.SLOT_PRICE);
        // The total is the price slot's display name, with "$0.00" shown while that slot is empty.
        String total = ps.m_6657_() ? strip(ps.m_7993_().m_41786_().getString()) : "$0.00";
        g.m_280056_(f_96547_, "Total:", rx+4, ty+4, C_TEXT3, false);
        g.m_280056_(f_96547_, total, rx+4, ty+13, C_GOLD_TXT, false);

        drawNavBar(g, cx, cy + ch() - NAV_H, mx, my);
    }

    private void drawNavBar(GuiGraphics g, int cx, int navY, int mx, int my) {
        g.m_280509_(cx - 5, navY, cx + cw() + 5, navY + NAV_H, 0xFF0E1825);
        g.m_280509_(cx - 5, navY, cx + cw() + 5, navY + 1, C_BORDER);
        int btnY = navY + 2;
        drawButton(g, cx, btnY, 60, 14, "◀  Back", C_CARD, C_CARD2, C_TEXT2, mx, my);
        // Whether a purchase is possible depends only on the maximum quantity being positive, and
        // this choice sets both the label and the colours of the Confirm button.
        boolean canBuy  = f_97732_.getMaxQty() > 0;
        int confW = 100;
        String confLabel = canBuy ? "Buy "+f_97732_.getQuantity()+"×  Confirm" : "Select quantity";
        drawButton(g, cx+cw()-confW, btnY, confW, 14, confLabel,
            canBuy ? C_GREEN : 0xFF0F1D2E, canBuy ? C_GREEN_H : 0xFF0F1D2E, canBuy ? C_GREEN_TXT : C_TEXT3, mx, my);
        Slot ps = f_97732_.f_38839_.get(BuyConfirmMenu.SLOT_PRICE);
        if (ps.m_6657_() && canBuy) {
            String t = strip(ps.m_7993_().m_41786_().getString());
            int iw = f_96547_.m_92895_(t);
            // The price is drawn only if it fits in the gap between Back (60 pixels plus a 4-pixel
            // gap) and Confirm, and it is then centred in that gap.
            if (iw < cw() - 60 - confW - 8)
                g.m_280056_(f_96547_, t, cx+64+(cw()-64-confW-iw)/2, navY+5, C_GOLD_TXT, false);
        }
    }

    // Scroll wheel adjusts quantity
    @Override public boolean m_6050_(double mx, double my, double delta) {
        // A positive delta steps up, while a negative or zero delta steps down. The method returns
        // true, so the scroll is always consumed.
        int slot = delta > 0 ? BuyConfirmMenu.SLOT_QTY_UP : BuyConfirmMenu.SLOT_QTY_DOWN;
        m_6597_(f_97732_.f_38839_.get(slot), slot, 0, ClickType.PICKUP);
        return true;
    }

    @Override
    protected void onContentClicked(int mx, int my, int button) {
        int cx = cx(), cy = cy(), cardW = 90;
        int rx = cx + cardW + 8, rw = cw() - cardW - 8;
        // Quantity buttons
        int qy = cy + 28;
        int totalQW = QW + 2 + VAL_W + 2 + QW;
        int qStartX = rx + rw - totalQW;
        // ry equals cy in renderContent, so this row matches the stepper drawn at ry + 28.
        if (my >= qy && my < qy + QH) {
            if (mx >= qStartX && mx < qStartX + QW) {
                m_6597_(f_97732_.f_38839_.get(BuyConfirmMenu.SLOT_QTY_DOWN), BuyConfirmMenu.SLOT_QTY_DOWN, button, ClickType.PICKUP);
                return;
            }
            int qUX = qStartX + QW + 2 + VAL_W + 2;
            if (mx >= qUX && mx < qUX + QW) {
                m_6597_(f_97732_.f_38839_.get(BuyConfirmMenu.SLOT_QTY_UP), BuyConfirmMenu.SLOT_QTY_UP, button, ClickType.PICKUP);
                return;
            }
        }
        // Back/Confirm
        int navY = cy + ch() - NAV_H;
        int btnY = navY + 2;
        if (my >= btnY && my < btnY + 14) {
            if (mx >= cx && mx < cx + 60) {
                m_6597_(f_97732_.f_38839_.get(BuyConfirmMenu.SLOT_BACK), BuyConfirmMenu.SLOT_BACK, button, ClickType.PICKUP);
                return;
            }
            int confW = 100;
            // The Confirm click is sent even when the maximum quantity is zero; what happens next
            // is left to the menu.
            if (mx >= cx + cw() - confW && mx < cx + cw()) {
                m_6597_(f_97732_.f_38839_.get(BuyConfirmMenu.SLOT_CONFIRM), BuyConfirmMenu.SLOT_CONFIRM, button, ClickType.PICKUP);
            }
        }
    }
}
