// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/**
 * Holds only its block, unlike the game's, which also carries property values.
 */
public record BlockState(Block block) {
    /** getBlock */
    public Block m_60734_() { return block; }
}
