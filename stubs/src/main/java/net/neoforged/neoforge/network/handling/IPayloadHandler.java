// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.network.handling;

/** Handles a received payload. */
@FunctionalInterface
public interface IPayloadHandler<T> {

    void handle(T payload, IPayloadContext context);
}
