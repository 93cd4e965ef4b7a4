// Stand-in for Minecraft's net.minecraft.nbt.Tag: the common type of the NBT tags, each of which
// converts to and from adventure-nbt's immutable tags, which do the binary and SNBT work.
package net.minecraft.nbt;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

public interface Tag {
    int TAG_BYTE = 1, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10;

    byte getId();

    BinaryTag toAdventure();

    static Tag fromAdventure(BinaryTag t) {
        if (t instanceof CompoundBinaryTag c) {
            CompoundTag out = new CompoundTag();
            for (String k : c.keySet()) out.m_128365_(k, fromAdventure(c.get(k)));
            return out;
        }
        if (t instanceof ListBinaryTag l) {
            ListTag out = new ListTag();
            for (BinaryTag e : l) out.add(fromAdventure(e));
            return out;
        }
        if (t instanceof StringBinaryTag s) return StringTag.m_129297_(s.value());
        if (t instanceof ByteBinaryTag b) return new ByteTag(b.value());
        throw new IllegalArgumentException("Unsupported tag type " + t.type());
    }
}
