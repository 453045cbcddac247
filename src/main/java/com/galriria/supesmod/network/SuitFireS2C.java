/*
 * Server-to-client update describing a suit's firing state for one entity, which the client stores
 * in its suit effects together with the time it arrived. The codec writes the entity id, shot and
 * power as var-ints, colour as a fixed four-byte int and held as a boolean, and the decoder reads
 * them back in the same order. The handler does nothing outside a client distribution. On a client
 * it queues work on the main thread and skips the update when no level is loaded.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientSuitFx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A suit's shot state (shot, colour, power, held) for an entity, passed on to
 * the client-side suit effects.
 */
public record SuitFireS2C(int entityId, int shot, int colour, int power, boolean held)
        implements CustomPacketPayload {

    public static final Type<SuitFireS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "suit_fire"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SuitFireS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeVarInt(msg.entityId);
                buf.writeVarInt(msg.shot);
                // Fixed width keeps every colour at four bytes, where a var-int would need five
                // for any value with the top bit set.
                buf.writeInt(msg.colour);
                buf.writeVarInt(msg.power);
                buf.writeBoolean(msg.held);
            },
            buf -> new SuitFireS2C(buf.readVarInt(), buf.readVarInt(),
                    buf.readInt(), buf.readVarInt(), buf.readBoolean())
    );

    @Override
    public Type<SuitFireS2C> type() {
        return TYPE;
    }

    public static void handle(SuitFireS2C msg, IPayloadContext context) {
        // This returns before any client-only class such as Minecraft is touched, so the handler
        // never loads them on a dedicated server.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return;
        }
        context.enqueueWork(() -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level != null) {
                // The state is stamped with the client level's game time at the moment the queued
                // work runs, not when the packet was received.
                ClientSuitFx.set(msg.entityId(), msg.shot(), msg.colour(), msg.power(),
                        msg.held(), level.getGameTime());
            }
        });
    }
}
