/*
 * Relays a blast ability's charge key state from client to server. The ability travels as its enum
 * ordinal plus a down/up flag. On the main thread the handler bounds-checks the ordinal against
 * PowerAbility.values() and passes the matching constant to PowerManager.setBlastCharge.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.PowerAbility;
import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client reports a blast ability's charge key going down or up. Out-of-range
 * ability ordinals are ignored.
 */
public record BlastChargeC2S(int abilityOrdinal, boolean down) implements CustomPacketPayload {

    public static final Type<BlastChargeC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("galriria", "blast_charge"));

    /**
     * Sending the ordinal ties the wire format to PowerAbility's declaration order, so reordering
     * or inserting constants changes which ability a given number means.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BlastChargeC2S> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeVarInt(msg.abilityOrdinal);
                buf.writeBoolean(msg.down);
            },
            buf -> new BlastChargeC2S(buf.readVarInt(), buf.readBoolean()));

    @Override
    public Type<BlastChargeC2S> type() { return TYPE; }

    public static void handle(BlastChargeC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            PowerAbility[] all = PowerAbility.values();
            if (context.player() instanceof ServerPlayer player
                    && msg.abilityOrdinal() >= 0 && msg.abilityOrdinal() < all.length) {
                PowerManager.setBlastCharge(player, all[msg.abilityOrdinal()], msg.down());
            }
        });
    }
}
