// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;


/** A bed block. */
public class BedBlock extends Block {
    public BedBlock(Properties properties) {
        super(properties);
    }
}
