/*
 * Sends a tendril strike from one entity to a target entity. Both ids travel as VarInts, and
 * handle passes them in the same order to ClientTendrils.strike on the main thread.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.client.ClientTendrils;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sync a tendril strike (entity-id → target-id) to the client. */
public record TendrilStrikeS2C(int entityId, int targetId) implements CustomPacketPayload {

    /**
     * Registered as galriria:tendril_strike. The id must match on both sides.
     */
    public static final Type<TendrilStrikeS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "tendril_strike"));

    /**
     * The two ids are written and read in the same order, entityId then targetId, so swapping
     * either side alone would reverse attacker and target. Ids 5 and 300 encode as one byte and
     * then two bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TendrilStrikeS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> { buf.writeVarInt(msg.entityId); buf.writeVarInt(msg.targetId); },
            buf -> new TendrilStrikeS2C(buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<TendrilStrikeS2C> type() {
        return TYPE;
    }

    public static void handle(TendrilStrikeS2C msg, IPayloadContext context) {
        // On a dedicated server the packet is ignored and ClientTendrils is not reached.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        // The strike is applied on the main thread, not the network thread.
        context.enqueueWork(() -> ClientTendrils.strike(msg.entityId(), msg.targetId()));
    }
}
