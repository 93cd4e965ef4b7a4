// Stand-in for Minecraft's net.minecraft.world.SimpleContainer: a fixed row of stacks.
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.f_41583_);
    }

    /** getItem */
    public ItemStack m_8020_(int i) { return items[i]; }

    /** setItem */
    public void m_6836_(int i, ItemStack stack) { items[i] = stack; }
}
