// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;


/** A half transparent block. */
public class HalfTransparentBlock extends Block {
    /**
     * The game's class hides faces shared with the same block; this stub adds nothing to Block.
     */
    public HalfTransparentBlock(Properties properties) {
        super(properties);
    }
}
