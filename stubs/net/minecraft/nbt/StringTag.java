// Stand-in for Minecraft's net.minecraft.nbt.StringTag.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

public record StringTag(String value) implements Tag {
    /** valueOf */
    public static StringTag m_129297_(String s) { return new StringTag(s); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public BinaryTag toAdventure() { return StringBinaryTag.stringBinaryTag(value); }
}
