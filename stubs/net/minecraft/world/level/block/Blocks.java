// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: each field the mod uses is a
// distinct block with a neutral stand-in id.
package net.minecraft.world.level.block;

/**
 * Each block gets an id in the stub namespace, not the minecraft one the game uses, so saved ids
 * and item names differ.
 */
public class Blocks {
    public static final Block f_50303_ = new Block("stub:block_50303");
    public static final Block f_50304_ = new Block("stub:block_50304");
    public static final Block f_50305_ = new Block("stub:block_50305");
    public static final Block f_50306_ = new Block("stub:block_50306");
    public static final Block f_50307_ = new Block("stub:block_50307");
    public static final Block f_50361_ = new Block("stub:block_50361");
    public static final Block f_50362_ = new Block("stub:block_50362");
    public static final Block f_50364_ = new Block("stub:block_50364");
    public static final Block f_50365_ = new Block("stub:block_50365");
    public static final Block f_50366_ = new Block("stub:block_50366");
    public static final Block f_50367_ = new Block("stub:block_50367");
    public static final Block f_50369_ = new Block("stub:block_50369");
    public static final Block f_50370_ = new Block("stub:block_50370");
}
