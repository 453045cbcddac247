/*
 * Tells a client that an entity fired a ring shot, sending the entity id as a varint and the hand
 * as a boolean, then passes both to ClientRingShot.fired on the client thread. The distribution
 * check makes handle do nothing on a dedicated server, so the client-only class is never touched
 * there.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientRingShot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server → Client: an entity just fired a ring shot — {@code mainHand} tells which hand
 *  (see {@link com.galriria.supesmod.client.ClientRingShot}). */
public record RingShotS2C(int entityId, boolean mainHand) implements CustomPacketPayload {

    public static final Type<RingShotS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "ring_shot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RingShotS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                // The field order here must match the decoder: the varint id comes first, then the
                // hand flag.
                buf.writeVarInt(msg.entityId);
                buf.writeBoolean(msg.mainHand);
            },
            buf -> new RingShotS2C(buf.readVarInt(), buf.readBoolean()));

    @Override
    public Type<RingShotS2C> type() {
        return TYPE;
    }

    public static void handle(RingShotS2C msg, IPayloadContext context) {
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        context.enqueueWork(() -> ClientRingShot.fired(msg.entityId(), msg.mainHand()));
    }
}
