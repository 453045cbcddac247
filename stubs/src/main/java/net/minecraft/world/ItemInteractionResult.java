// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world;

/** The outcome of using an item on a block; PASS_TO_DEFAULT_BLOCK_INTERACTION goes on to the block's use without an item. */
public enum ItemInteractionResult {
    SUCCESS,
    CONSUME,
    /**
     * The game also has CONSUME_PARTIAL and SKIP_DEFAULT_BLOCK_INTERACTION, which this stub lacks.
     */
    PASS_TO_DEFAULT_BLOCK_INTERACTION,
    FAIL;

    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }

    public static ItemInteractionResult sidedSuccess(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }
}
