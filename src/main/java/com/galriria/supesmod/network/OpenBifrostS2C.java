/*
 * Tells a client to open a destination picker, sending a list of dimension names and a kind code.
 * The composite codec writes the strings as a length-prefixed UTF-8 list followed by kind as a
 * VarInt. It decodes them in the same order into a new record, and the client handler receives
 * both unchanged.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientPacketHandlers;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Tells a player to open the Bifrost destination picker, listing the given dimensions. */
public record OpenBifrostS2C(List<String> dimensions, int kind) implements CustomPacketPayload {

    /** Values for {@code kind}, telling which picker is opened. */
    public static final int BIFROST = 0, PORTAL = 1, SPEEDFORCE = 2;

    public static final Type<OpenBifrostS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "open_bifrost"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenBifrostS2C> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), OpenBifrostS2C::dimensions,
                    ByteBufCodecs.VAR_INT, OpenBifrostS2C::kind,
                    OpenBifrostS2C::new
            );

    @Override
    public Type<OpenBifrostS2C> type() { return TYPE; }

    /**
     * Returns at once on a non-client dist; otherwise ClientPacketHandlers.openBifrost runs on the
     * main game thread with the list and kind as received.
     */
    public static void handle(OpenBifrostS2C msg, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientPacketHandlers.openBifrost(msg.dimensions, msg.kind));
    }
}
