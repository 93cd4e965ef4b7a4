// Stand-in for Minecraft's net.minecraft.world.inventory.Slot: one place of a container in a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final SimpleContainer container;
    private final int slot;
    /** The slot's index in its menu, set when the menu adds it. */
    public int index;

    public Slot(SimpleContainer container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
    }

    /** hasItem */
    public boolean m_6657_() { return !m_7993_().m_41619_(); }

    /** getItem */
    public ItemStack m_7993_() { return container.m_8020_(slot); }

    public void set(ItemStack stack) { container.m_6836_(slot, stack); }
}
