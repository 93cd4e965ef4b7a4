// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry: entries by id.
package net.minecraftforge.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class IForgeRegistry<V> {
    private final Map<ResourceLocation, V> entries = new ConcurrentHashMap<>();

    public void register(ResourceLocation id, V value) {
        if (entries.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate registry id " + id);
    }

    public V getValue(ResourceLocation id) { return entries.get(id); }
}
