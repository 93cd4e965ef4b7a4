// Stand-in for Minecraft's net.minecraft.world.item.Item: an item with an id, known by that id.
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;

public class Item {
    private static final Map<String, Item> BY_ID = new ConcurrentHashMap<>();

    private final String id;

    public Item(String id) {
        this.id = id;
        BY_ID.put(id, this);
    }

    public String id() { return id; }

    /** The item with this id, or null. */
    public static Item byId(String id) { return BY_ID.get(id); }

    /** getDescription: the id's path in words, e.g. "Raw Iron". */
    public Component m_41466_() {
        StringBuilder sb = new StringBuilder();
        for (String w : id.substring(id.indexOf(':') + 1).split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return Component.m_237113_(sb.toString());
    }

    @Override public String toString() { return id; }
}
