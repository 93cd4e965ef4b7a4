// Stand-in for Minecraft's net.minecraft.nbt.ByteTag (an item stack's Count).
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.ByteBinaryTag;

public record ByteTag(byte value) implements Tag {
    @Override public byte getId() { return TAG_BYTE; }
    @Override public BinaryTag toAdventure() { return ByteBinaryTag.byteBinaryTag(value); }
}
