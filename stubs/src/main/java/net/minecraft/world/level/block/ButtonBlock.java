// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;


/** A button block. */
public class ButtonBlock extends Block {
    /**
     * The game's button has face, facing and powered states and also takes a block set type; this
     * stub has neither.
     */
    public ButtonBlock(Properties properties) {
        super(properties);
    }
}
