// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server;

/** Work handed to the server, named with the tick it was handed over on; the stand-in runs it on the next tick. */
public class TickTask implements Runnable {
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        // Discards the tick, which the game's TickTask keeps.
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
