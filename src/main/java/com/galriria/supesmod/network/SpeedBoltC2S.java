/*
 * Empty client signal asking the server to throw a speed bolt for the sender. The payload carries
 * no data: the shared INSTANCE is what the client sends, and it is also what the unit codec
 * decodes to, with no bytes written. On the server's main thread the handler reads the player's
 * power attachment and requires the active power to be the speedforce. Only when the bolt is
 * actually thrown does it push the power data back to the client.
 */
package com.galriria.supesmod.network;

import com.galriria.supesmod.power.PowerData;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.power.Speedster;
import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SpeedBoltC2S() implements CustomPacketPayload {

    public static final Type<SpeedBoltC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "speed_bolt"));

    public static final SpeedBoltC2S INSTANCE = new SpeedBoltC2S();

    public static final StreamCodec<RegistryFriendlyByteBuf, SpeedBoltC2S> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<SpeedBoltC2S> type() {
        return TYPE;
    }

    public static void handle(SpeedBoltC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                PowerData data = player.getData(GalririaAttachments.POWER.get());
                // A player with no power passes null to isSpeedforce, and the && short-circuits,
                // so throwBolt runs only when isSpeedforce accepts the power.
                if (Speedster.isSpeedforce(data.getPower().orElse(null))
                        && Speedster.throwBolt(player, data)) {
                    // This is skipped when throwBolt returns false, so a refused throw sends
                    // nothing back to the client.
                    PowerManager.sync(player);
                }
            }
        });
    }
}
