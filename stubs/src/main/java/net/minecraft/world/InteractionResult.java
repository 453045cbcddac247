// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world;

/** The outcome of a use: SUCCESS swings the arm, CONSUME acts without a swing, PASS lets the next handler try. */
public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    /**
     * The game also has CONSUME_PARTIAL and SUCCESS_NO_ITEM_USED, which count here too, but this
     * stub lacks them.
     */
    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }

    /** SUCCESS on the client (the arm swings there), CONSUME on the server. */
    public static InteractionResult sidedSuccess(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }
}
