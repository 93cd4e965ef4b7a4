// Stand-in for Minecraft's net.minecraft.client.gui.Font: a java.awt font, measured in GUI pixels.
package net.minecraft.client.gui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Font {
    /** Line height in GUI pixels. */
    public static final int LINE_HEIGHT = 9;

    final java.awt.Font awt = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8 * GuiGraphics.SCALE);
    private final java.awt.FontMetrics metrics;

    public Font() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        metrics = g.getFontMetrics(awt);
        g.dispose();
    }

    /** width: colour codes take no room. */
    public int m_92895_(String text) {
        return (metrics.stringWidth(text.replaceAll("§.", "")) + GuiGraphics.SCALE - 1) / GuiGraphics.SCALE;
    }
}
