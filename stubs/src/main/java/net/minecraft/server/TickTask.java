// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server;

/** Work handed to the server with the tick it was handed over on. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    public int getTick() {
        return tick;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
