/*
 * Lets a client ask the server to complete a Mephisto deal with a given entity. Only the network
 * entity id travels, as a VarInt. The server resolves it in the sender's own level and acts only
 * if that entity is a living MephistoEntity near the player; otherwise the payload is silently
 * ignored.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.entity.MephistoEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MephistoDealC2S(int entityId) implements CustomPacketPayload {

    public static final Type<MephistoDealC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "mephisto_deal"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MephistoDealC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, MephistoDealC2S::entityId,
                    MephistoDealC2S::new
            );

    @Override
    public Type<MephistoDealC2S> type() { return TYPE; }

    public static void handle(MephistoDealC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer sp)) return;
            Entity e = sp.level().getEntity(msg.entityId());
            // The distance test is squared, so 100.0 means under 10 blocks: an entity 9 blocks
            // away gives 81 and passes, while one exactly 10 blocks away gives 100 and fails.
            if (e instanceof MephistoEntity m && m.isAlive() && m.distanceToSqr(sp) < 100.0) {
                m.completeDeal(sp);
            }
        });
    }
}
