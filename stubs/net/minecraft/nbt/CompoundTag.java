// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: a mutable map of named tags; toString is
// its SNBT, written by adventure-nbt.
package net.minecraft.nbt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.TagStringIO;

public class CompoundTag implements Tag {
    private final Map<String, Tag> map = new LinkedHashMap<>();

    /** put */
    public Tag m_128365_(String key, Tag value) { return map.put(key, value); }

    public Tag get(String key) { return map.get(key); }

    /** contains(key, type) */
    public boolean m_128425_(String key, int type) {
        Tag t = map.get(key);
        // Type 99 matches no tag here, while Minecraft treats it as any numeric tag.
        return t != null && t.getId() == type;
    }

    /** getList(key, elementType): a new empty list when absent or of another type. */
    public ListTag m_128437_(String key, int elementType) {
        if (map.get(key) instanceof ListTag l && (l.size() == 0 || l.elementType() == elementType)) return l;
        return new ListTag();
    }

    public String getString(String key) { return map.get(key) instanceof StringTag s ? s.value() : ""; }

    public CompoundTag getCompound(String key) {
        return map.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override public CompoundBinaryTag toAdventure() {
        Map<String, BinaryTag> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v.toAdventure()));
        return CompoundBinaryTag.from(out);
    }

    @Override public String toString() {
        try {
            return TagStringIO.get().asString(toAdventure());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
