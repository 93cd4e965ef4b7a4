// Stand-in for Minecraft's net.minecraft.client.Minecraft: one game client, its level and its
// screen; getInstance is the client the player at the keyboard uses.
package net.minecraft.client;

import java.awt.image.BufferedImage;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class Minecraft {
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;

    private static volatile Minecraft current;

    /** level */
    public final Level f_91073_;
    /** The player this client plays as. */
    public final ServerPlayer player;
    /** The open screen, null when none is open. */
    public AbstractContainerScreen<?> screen;

    public Minecraft(ServerPlayer player, Level level) {
        this.player = player;
        this.f_91073_ = level;
    }

    /** getInstance */
    public static Minecraft m_91087_() { return current; }

    public void makeCurrent() { current = this; }

    /** Draws one frame of the open screen, as this client does every frame. */
    public void renderFrame(BufferedImage image) {
        if (screen == null) return;
        makeCurrent();
        screen.m_88315_(new GuiGraphics(image), -1, -1, 0f);
    }
}
