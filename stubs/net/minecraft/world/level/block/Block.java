// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block with its item form.
package net.minecraft.world.level.block;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final Item item;
    private final BlockState defaultState = new BlockState(this);

    public Block(String id) { this.item = new Item(id); }

    /** defaultBlockState */
    public BlockState m_49966_() { return defaultState; }

    /** asItem */
    public Item m_5456_() { return item; }
}
