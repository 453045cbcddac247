package com.galriria.supesmod.network;

import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → Server: {@code entityId} is the {@link Entity#getId() network entity id} of the living being
 *  the searching Galriria is scanning. The server validates the caster, looks the target up on its own
 *  level, range-caps it, reads the real state, and replies. */
public record ScanRequestC2S(int entityId) implements CustomPacketPayload {

    public static final Type<ScanRequestC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("galriria", "scan_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ScanRequestC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ScanRequestC2S::entityId,
            ScanRequestC2S::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ScanRequestC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Server-side caster gate.
            if (!PowerManager.hasPower(player, Power.SEARCH)) return;

            // The id is resolved only in the caster's own level. An unknown id or one from another
            // level gives null and ends here.
            Entity e = player.level().getEntity(msg.entityId());
            // Non-living or dead targets get no reply at all, so the client receives nothing
            // rather than an error.
            if (!(e instanceof LivingEntity target) || !target.isAlive()) return;
            // Distance is in blocks. A target at exactly 48.0 is still scanned.
            if (target.distanceTo(player) > 48.0F) return; // no remote scanning across the map

            // Real potion effects: translation key + amplifier + remaining duration (ticks, -1 = infinite).
            List<String> effects = new ArrayList<>();
            // Example: amplifier 1 (level II) with 200 ticks (10 s at 20 ticks per second) left is
            // sent as "<id>|1|200".
            for (MobEffectInstance mei : target.getActiveEffects()) {
                effects.add(mei.getEffect().value().getDescriptionId() + "|"
                        + mei.getAmplifier() + "|" + mei.getDuration());
            }

            // Non-player targets report an empty power list.
            List<String> powers = List.of();
            if (target instanceof ServerPlayer tp) {
                // List.copyOf takes an immutable snapshot of the owned ids and throws if any id is
                // null.
                powers = List.copyOf(tp.getData(GalririaAttachments.POWER.get()).ownedPowerIds());
            }

            // The reply goes only to the requester and echoes the requested entity id.
            PacketDistributor.sendToPlayer(player, new ScanResultS2C(
                    msg.entityId(), target.getHealth(), target.getMaxHealth(), effects, powers));
        });
    }
}
