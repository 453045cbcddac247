// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;


/** A fence gate block. */
public class FenceGateBlock extends Block {
    /**
     * The game's gate has facing, open, powered and in-wall states and takes a wood type; this
     * stub has none of these.
     */
    public FenceGateBlock(Properties properties) {
        super(properties);
    }
}
