package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientActionFx;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * An action FX descriptor sent to clients and handed to {@link ClientActionFx}.
 *
 * <p>Carries the acting entity, the kind, a lifetime in ticks, and two vectors
 * {@code a}/{@code b} whose meaning depends on {@code kind}. {@code other} is the
 * id of a second participating entity.
 */
public record ActionFxS2C(int entityId, int kind, int ticks,
        double ax, double ay, double az, double bx, double by, double bz,
        int other) implements CustomPacketPayload {

    public static final Type<ActionFxS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "action_fx"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ActionFxS2C> STREAM_CODEC = StreamCodec.of(
            (buf, m) -> {
                // Writes must stay in the same order as the reader's constructor arguments below:
                // entityId, kind, ticks, a, b, then other.
                buf.writeVarInt(m.entityId);
                buf.writeVarInt(m.kind);
                buf.writeVarInt(m.ticks);
                buf.writeDouble(m.ax);
                buf.writeDouble(m.ay);
                buf.writeDouble(m.az);
                buf.writeDouble(m.bx);
                buf.writeDouble(m.by);
                buf.writeDouble(m.bz);
                buf.writeVarInt(m.other);
            },
            buf -> new ActionFxS2C(
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readVarInt()));

    @Override
    public Type<ActionFxS2C> type() { return TYPE; }

    public static void handle(ActionFxS2C msg, IPayloadContext context) {
        // enqueueWork runs the put on the main thread, not on the network thread that decoded the
        // packet.
        context.enqueueWork(() -> ClientActionFx.put(msg));
    }
}
