// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {

    final String text;
    final List<ChatFormatting> styles = new ArrayList<>();
    final List<MutableComponent> siblings = new ArrayList<>();

    MutableComponent(String text) { this.text = text; }

    /** withStyle */
    public MutableComponent m_130940_(ChatFormatting f) { styles.add(f); return this; }

    /** append */
    public MutableComponent m_7220_(Component c) { siblings.add((MutableComponent) c); return this; }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (MutableComponent s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override public MutableComponent m_6881_() {
        MutableComponent c = new MutableComponent(text);
        c.styles.addAll(styles);
        for (MutableComponent s : siblings) c.siblings.add(s.m_6881_());
        return c;
    }

    /**
     * Gives the plain text, where Minecraft's toString gives a debug form with contents, style and
     * siblings.
     */
    @Override public String toString() { return getString(); }
}
