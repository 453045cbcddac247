// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;


/** A vine block. */
public class VineBlock extends Block {
    /**
     * No face properties, unlike the game's vine.
     */
    public VineBlock(Properties properties) {
        super(properties);
    }
}
