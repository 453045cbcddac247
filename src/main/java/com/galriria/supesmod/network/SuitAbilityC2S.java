/*
 * Client request to use one suit ability, identified by its position in the PowerAbility enum. The
 * ordinal travels as a single var-int. On the server's main thread it is checked against the
 * enum's length and mapped back to a constant before PowerManager.useSuitAbility is called.
 * Because the wire value is an ordinal, client and server must declare the enum's constants in the
 * same order.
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

/** Use a suit ability, sent by its ordinal. */
public record SuitAbilityC2S(int abilityOrdinal) implements CustomPacketPayload {

    public static final Type<SuitAbilityC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "suit_ability"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SuitAbilityC2S> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> buf.writeVarInt(msg.abilityOrdinal),
            buf -> new SuitAbilityC2S(buf.readVarInt())
    );

    @Override
    public Type<SuitAbilityC2S> type() {
        return TYPE;
    }

    public static void handle(SuitAbilityC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            PowerAbility[] all = PowerAbility.values();
            // Out-of-range values are dropped instead of being used as an index. With five
            // abilities, for example, ordinals 0 to 4 are accepted while -1 or 5 do nothing, so a
            // bad packet never reaches all[...] and cannot throw ArrayIndexOutOfBoundsException.
            if (context.player() instanceof ServerPlayer player
                    && msg.abilityOrdinal() >= 0 && msg.abilityOrdinal() < all.length) {
                PowerManager.useSuitAbility(player, all[msg.abilityOrdinal()]);
            }
        });
    }
}
