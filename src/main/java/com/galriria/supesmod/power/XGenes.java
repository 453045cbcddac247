package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;

/**
 * <b>X-Gene birth roll</b>: one roll per player. {@value #BIRTH_CHANCE} chance to be
 * born with a latent gift — weighted across the whole X-Gene roster, with
 * Soldier Boy rare — which then emerges on a <em>lethal</em> hit in place of
 * dying (full health, a short resistance shield).
 */
public final class XGenes {
    private XGenes() {}

    /** Every X-Gene, straight off the registry — add one to the set and it rolls. */
    public static final List<Power> ALL = List.copyOf(Power.byCategory(PowerCategory.X_GENE));

    private static final float BIRTH_CHANCE = 0.05F;

    private static final int COMMON = 10, RARE = 1;

    /**
     * Example: nine common genes plus Soldier Boy total 91, so Soldier Boy comes up 1 time in 91
     * and each other gene 10 times in 91.
     */
    private static int weight(Power power) {
        // Soldier Boy rolls at a tenth of the rest.
        return power == Power.SOLDIER_BOY ? RARE : COMMON;
    }

    /** One weighted pick across {@link #ALL}. */
    public static Power random(RandomSource random) {
        int total = ALL.stream().mapToInt(XGenes::weight).sum();
        if (total <= 0) return ALL.get(random.nextInt(ALL.size()));
        // pick is in [0, total). Subtracting each weight in order stops at the power whose share
        // covers it.
        int pick = random.nextInt(total);
        for (Power power : ALL) {
            pick -= weight(power);
            if (pick < 0) return power;
        }
        return ALL.get(ALL.size() - 1); // unreachable, silences the flow analysis
    }

    /** Rolls once per player: maybe stamp a latent X-Gene onto the player. */
    public static void rollBirth(net.minecraft.server.level.ServerPlayer player) {
        // The flag is set before the roll, so a player who gets nothing is never rolled again.
        if (player.getData(GalririaAttachments.XGENE_ROLLED.get())) return;
        player.setData(GalririaAttachments.XGENE_ROLLED.get(), true);
        // nextFloat is in [0, 1), so being below 0.05 is a 5% chance.
        if (player.getRandom().nextFloat() < BIRTH_CHANCE) {
            player.setData(GalririaAttachments.XGENE_PENDING.get(), random(player.getRandom()).id());
        }
    }

    /**
     * The lethal-hit hook. Returns true if the hit was spent on emergence
     * instead of death.
     */
    public static boolean emergeOnLethal(ServerPlayer player, float incomingDamage) {
        String pending = player.getData(GalririaAttachments.XGENE_PENDING.get());
        if (pending.isEmpty()) return false;
        // Neither this check nor a non-lethal hit clears the pending gene. It waits for a later
        // lethal hit.
        if (PowerManager.hasPrimary(player)) return false; // already has a primary power
        // Example: at 6 health, a hit of exactly 6 triggers emergence.
        if (incomingDamage < player.getHealth()) return false; // only a lethal hit triggers the mutation
        // An id that is no longer registered returns false and leaves the pending gene in place.
        return Power.byId(pending).map(power -> {
            // The gene is cleared first, so it emerges only once.
            player.setData(GalririaAttachments.XGENE_PENDING.get(), "");
            player.setHealth(player.getMaxHealth());
            // Effects are cleared before the shield is added. Resistance amplifier 4 is level V,
            // which is full damage reduction.
            player.removeAllEffects();
            // 60 ticks = three seconds.
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 4, false, false, false));
            PowerManager.grant(player, power);
            player.displayClientMessage(Component.translatable(
                    "power.galriria.xgene_emerged", Component.translatable(power.nameKey())), true);
            Level level = player.level();
            if (level instanceof ServerLevel server) {
                server.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                        player.getX(), player.getY() + 1.0D, player.getZ(), 60, 0.5D, 1.0D, 0.5D, 0.2D);
            }
            level.playSound(null, player.blockPosition(),
                    SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 0.8F);
            return true;
        }).orElse(false);
    }
}
