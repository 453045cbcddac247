// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;


/** A lever block. */
public class LeverBlock extends Block {
    /**
     * The game's lever has face, facing and powered states; this stub has none.
     */
    public LeverBlock(Properties properties) {
        super(properties);
    }
}
