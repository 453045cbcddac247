// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client;

/** How far the frame is between two game ticks. */
@FunctionalInterface
public interface DeltaTracker {

    /** From 0 (at the last tick) to 1 (at the next); true asks for it even while paused. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
