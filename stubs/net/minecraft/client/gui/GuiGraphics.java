// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: draws into a BufferedImage at
// twice the GUI's size. Text is a java.awt font; an item is a small square in a colour taken from
// its id, with its count; a tooltip is a box of lines.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    public static final int SCALE = 2;

    private final Graphics2D g;

    public GuiGraphics(BufferedImage image) {
        g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x1, x2) * SCALE, Math.min(y1, y2) * SCALE, Math.abs(x2 - x1) * SCALE, Math.abs(y2 - y1) * SCALE);
    }

    /** fillGradient: top colour to bottom colour. */
    public void m_280024_(int x1, int y1, int x2, int y2, int top, int bottom) {
        g.setPaint(new GradientPaint(0, y1 * SCALE, new Color(top, true), 0, y2 * SCALE, new Color(bottom, true)));
        g.fillRect(x1 * SCALE, y1 * SCALE, (x2 - x1) * SCALE, (y2 - y1) * SCALE);
    }

    /** drawString: § codes change the colour; returns the x after the text. */
    public int m_280056_(Font font, String text, int x, int y, int colour, boolean shadow) {
        if ((colour & 0xFC000000) == 0) colour |= 0xFF000000;
        g.setFont(font.awt);
        int px = x * SCALE;
        int baseline = (y + 7) * SCALE;
        Color c = new Color(colour, true);
        String[] runs = text.split("§", -1);
        for (int i = 0; i < runs.length; i++) {
            String run = runs[i];
            if (i > 0 && !run.isEmpty()) {
                ChatFormatting f = ChatFormatting.byCode(run.charAt(0));
                // Only colour codes change the drawing; bold and other style codes are skipped,
                // where Minecraft draws bold text for them.
                if (f != null && f.rgb >= 0) c = new Color(0xFF000000 | f.rgb, true);
                run = run.substring(1);
            }
            if (shadow) {
                g.setColor(new Color(0xFF000000 | ((c.getRGB() & 0xFCFCFC) >> 2), true));
                g.drawString(run, px + SCALE, baseline + SCALE);
            }
            g.setColor(c);
            g.drawString(run, px, baseline);
            px += g.getFontMetrics().stringWidth(run);
        }
        return (px + SCALE - 1) / SCALE;
    }

    /** renderItem */
    public void m_280480_(ItemStack stack, int x, int y) {
        if (stack.m_41619_()) return;
        int rgb = 0xFF000000 | (stack.m_41720_().id().hashCode() & 0xFFFFFF);
        m_280509_(x + 1, y + 1, x + 15, y + 15, 0xFF000000);
        m_280509_(x + 2, y + 2, x + 14, y + 14, rgb);
    }

    /** renderItemDecorations: the count, when above one. */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        // Only the count is drawn; Minecraft also draws the durability bar and the cooldown
        // overlay here.
        if (stack.m_41613_() <= 1) return;
        String n = String.valueOf(stack.m_41613_());
        m_280056_(font, n, x + 17 - font.m_92895_(n), y + 9, 0xFFFFFFFF, true);
    }

    /** renderTooltip */
    public void m_280677_(Font font, List<Component> lines, Optional<?> image, int x, int y) {
        // The image argument is never drawn, where Minecraft renders it inside the tooltip.
        int w = 0;
        for (Component c : lines) w = Math.max(w, font.m_92895_(c.getString()));
        int h = lines.size() * (Font.LINE_HEIGHT + 1) + 4;
        int bx = x + 12, by = y - 12;
        m_280509_(bx - 3, by - 3, bx + w + 3, by + h, 0xF0100010);
        m_280509_(bx - 3, by - 3, bx + w + 3, by - 2, 0xFF5000FF);
        for (int i = 0; i < lines.size(); i++)
            m_280056_(font, lines.get(i).getString(), bx, by + i * (Font.LINE_HEIGHT + 1), 0xFFFFFFFF, true);
    }
}
