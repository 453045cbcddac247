// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

/**
 * The buffer a payload is written to. The game's carries the registries for codecs that look
 * entries up by id; the stand-in's codecs look nothing up, so it keeps none.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * The registryAccess argument is dropped, while the game's buffer keeps it and returns it from
     * registryAccess().
     */
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
    }
}
