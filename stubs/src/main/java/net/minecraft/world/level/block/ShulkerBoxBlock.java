// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;


/** A shulker box block. */
public class ShulkerBoxBlock extends Block {
    /**
     * The game's constructor also takes a dye color, and its box has a facing state; this stub has
     * neither.
     */
    public ShulkerBoxBlock(Properties properties) {
        super(properties);
    }
}
