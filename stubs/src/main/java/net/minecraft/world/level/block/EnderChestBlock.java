// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;


/** A ender chest block. */
public class EnderChestBlock extends Block {
    /**
     * The game's ender chest has facing and waterlogged states; this stub has none.
     */
    public EnderChestBlock(Properties properties) {
        super(properties);
    }
}
