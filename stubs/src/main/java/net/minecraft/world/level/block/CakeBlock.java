// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;


/** A cake block. */
public class CakeBlock extends Block {
    /**
     * No BITES state here, unlike the game's cake, which counts bites from 0 to 6.
     */
    public CakeBlock(Properties properties) {
        super(properties);
    }
}
