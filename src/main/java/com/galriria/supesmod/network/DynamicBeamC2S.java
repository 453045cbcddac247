/*
 * Sends one ability, named by its position in PowerAbility, plus a down flag from client to
 * server. There the matching constant and the flag go to PowerManager.setDynamicBeam for the
 * sender. The ordinal crosses the wire instead of the enum itself, so both sides must list the
 * PowerAbility constants in the same order.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.PowerAbility;
import com.galriria.supesmod.power.PowerManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sets the dynamic beam state of one ability (by ordinal) for the sender. */
public record DynamicBeamC2S(int abilityOrdinal, boolean down) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<DynamicBeamC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "dynamic_beam"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DynamicBeamC2S> STREAM_CODEC =
            StreamCodec.of((buf, msg) -> {
                // The ordinal is written as a VarInt and the flag as a boolean, and the reader
                // takes them back in that same order.
                buf.writeVarInt(msg.abilityOrdinal);
                buf.writeBoolean(msg.down);
            }, buf -> new DynamicBeamC2S(buf.readVarInt(), buf.readBoolean()));

    @Override
    public CustomPacketPayload.Type<DynamicBeamC2S> type() {
        return TYPE;
    }

    public static void handle(DynamicBeamC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The ordinal is checked against the array length before indexing. With, say, five
            // abilities, ordinal 4 is used, while 5 or -1 are dropped instead of throwing.
            PowerAbility[] abilities = PowerAbility.values();
            Player player = context.player();
            if (player instanceof ServerPlayer sp
                    && msg.abilityOrdinal() >= 0 && msg.abilityOrdinal() < abilities.length) {
                PowerManager.setDynamicBeam(sp, abilities[msg.abilityOrdinal()], msg.down());
            }
        });
    }
}
