// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: the 36 slots of a player.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private static final int MAX_STACK = 64;

    public final Player player;
    private final ItemStack[] items = new ItemStack[36];

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.f_41583_);
    }

    /** getItem: the stack itself, so shrinking it changes the inventory. */
    public ItemStack m_8020_(int i) {
        if (items[i].m_41619_()) items[i] = ItemStack.f_41583_;
        return items[i];
    }

    /** getContainerSize */
    public int m_6643_() { return items.length; }

    /** setChanged: stacks emptied by shrinking become empty slots. */
    public void m_6596_() {
        for (int i = 0; i < items.length; i++) if (items[i].m_41619_()) items[i] = ItemStack.f_41583_;
    }

    /**
     * add: fills stacks of the same item and tag up to 64, then empty slots; takes what went in
     * from the given stack and says whether all of it did.
     */
    public boolean m_36054_(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int i = 0; i < items.length && !stack.m_41619_(); i++) {
                ItemStack here = m_8020_(i);
                if (pass == 0 && !here.m_41619_() && ItemStack.isSameItemSameTags(here, stack)) {
                    int move = Math.min(MAX_STACK - here.m_41613_(), stack.m_41613_());
                    here.m_41764_(here.m_41613_() + move);
                    stack.m_41774_(move);
                } else if (pass == 1 && here.m_41619_()) {
                    int move = Math.min(MAX_STACK, stack.m_41613_());
                    ItemStack put = stack.m_41777_();
                    put.m_41764_(move);
                    items[i] = put;
                    stack.m_41774_(move);
                }
            }
        }
        return stack.m_41619_();
    }
}
