// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows: the player on the receiving side, and the main thread. */
public interface IPayloadContext {

    /** The server's player for a payload to the server; the client's own player for one to the client. */
    Player player();

    /** Runs the work on the main thread; the stand-in is single-threaded, so at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** Runs the work on the main thread and gives its result. */
    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);
}
