// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public abstract class Screen {
    private static final Font FONT = new Font();

    /** font */
    protected final Font f_96547_ = FONT;
    protected final Component title;
    public int width;
    public int height;

    protected Screen(Component title) { this.title = title; }

    /** getTitle */
    public Component getTitle() { return title; }

    /** Sets the screen up on a GUI of the given size. */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {}

    /** render */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    /** renderBackground: dims the world behind. */
    public void m_280273_(GuiGraphics g) { g.m_280024_(0, 0, width, height, 0xC0101010, 0xD0101010); }

    /** mouseClicked */
    public boolean m_6375_(double mouseX, double mouseY, int button) { return false; }

    /** mouseScrolled */
    public boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }

    /** getTooltipFromItem: the hover name, then the lore lines. */
    public static List<Component> m_280152_(Minecraft minecraft, ItemStack stack) {
        // Only the name and the lore are listed; Minecraft's tooltip also adds lines such as
        // enchantments and attribute modifiers.
        List<Component> lines = new ArrayList<>();
        lines.add(stack.m_41786_());
        CompoundTag display = stack.m_41737_("display");
        if (display != null) {
            ListTag lore = display.m_128437_("Lore", 8);
            for (int i = 0; i < lore.size(); i++) lines.add(Component.Serializer.m_130701_(lore.m_128778_(i)));
        }
        return lines;
    }
}
