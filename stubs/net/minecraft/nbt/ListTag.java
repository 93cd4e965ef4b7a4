// Stand-in for Minecraft's net.minecraft.nbt.ListTag: a mutable list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

public class ListTag implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public boolean add(Tag t) { return list.add(t); }
    public int size() { return list.size(); }

    /** getString: the string at i, or "" when it is not a string tag. */
    public String m_128778_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof StringTag s ? s.value() : "";
    }

    /** The type of the elements, 0 when empty. */
    public byte elementType() { return list.isEmpty() ? 0 : list.get(0).getId(); }

    @Override public byte getId() { return TAG_LIST; }

    @Override public BinaryTag toAdventure() {
        List<BinaryTag> out = new ArrayList<>();
        for (Tag t : list) out.add(t.toAdventure());
        return ListBinaryTag.from(out);
    }
}
