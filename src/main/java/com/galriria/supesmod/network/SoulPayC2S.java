package com.galriria.supesmod.network;

import com.galriria.supesmod.power.SoulBargain;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The player's answer to a soul bargain: which power id was chosen and which
 * entity it concerns (entity id).
 */
public record SoulPayC2S(String powerId, int entityId) implements CustomPacketPayload {

    /**
     * Registered under the "galriria" namespace. Client and server must use the same id for the
     * payload to be matched.
     */
    public static final Type<SoulPayC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "soul_pay"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SoulPayC2S> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                // A null powerId goes out as an empty string, so the server never receives null
                // here.
                buf.writeUtf(msg.powerId == null ? "" : msg.powerId);
                // Shifted up by one so -1 travels as 0 and stays a one-byte VarInt. The reader
                // subtracts 1 again, so 41 is sent as 42 and read back as 41.
                buf.writeVarInt(msg.entityId + 1);
            },
            buf -> new SoulPayC2S(buf.readUtf(), buf.readVarInt() - 1)
    );

    @Override
    public Type<SoulPayC2S> type() {
        return TYPE;
    }

    public static void handle(SoulPayC2S msg, IPayloadContext context) {
        // Runs the bargain on the server thread, not the network thread.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                SoulBargain.choose(player, msg.powerId(), msg.entityId());
            }
        });
    }
}
