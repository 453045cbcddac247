package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/**
 * The quirk lottery. Every newborn has a slim chance to be born with
 * a quirk, never granted outright, but <b>manifested</b> a few days
 * in; until then it sits in {@code QUIRK_PENDING}.
 */
public final class Quirks {
    private Quirks() {}

    /** The pool a birth quirk is drawn from. */
    public static final List<Power> ALL = List.of(
            Power.ONE_FOR_ALL, Power.ALL_FOR_ONE, Power.STOCKPILE,
            Power.FA_JIN, Power.DANGER_SENSE, Power.ENGINE, Power.FLOAT,
            Power.ERASURE, Power.SHOCK_ABSORPTION, Power.EXPLOSION_QUIRK,
            Power.SEARCH, Power.FLAME, Power.ICE, Power.HALF_COLD_HALF_HOT,
            Power.SMOKESCREEN, Power.GEARSHIFT, Power.BLACKWHIP);

    /** One child in twenty is born quirked. */
    private static final float BIRTH_CHANCE = 0.05f;
    /** Days after birth before a pending quirk manifests. */
    private static final long MANIFEST_DAY = 3;

    /** The variant a manifesting power is born into, if it takes
     *  one; null otherwise. One For All splits at birth, 8/9 even. */
    public static String variantFor(Power power, RandomSource rng) {
        if (power == Power.ONE_FOR_ALL) {
            // Either wielder comes out with even odds.
            return rng.nextBoolean()
                    ? OneForAllWielder.EIGHTH.id() : OneForAllWielder.NINTH.id();
        }
        // pure or hybrid, a coin flip
        if (power == Power.VILTRUMITE) return rng.nextBoolean() ? "pure" : "hybrid";
        return null;
    }

    public static Power random(RandomSource rng) {
        // This is a uniform draw: each of the 17 entries has a 1 in 17 chance.
        return ALL.get(rng.nextInt(ALL.size()));
    }

    /**
     * Rolls once per player. The birth day is recorded either way so
     * the manifest clock is always there to tick. A lucky roll becomes
     * a quirk waiting to manifest.
     */
    public static void rollBirth(ServerPlayer player) {
        // The flag makes the roll happen once per player, however often this is called.
        if (player.getData(GalririaAttachments.QUIRK_ROLLED.get())) return;
        player.setData(GalririaAttachments.QUIRK_ROLLED.get(), true);
        // The day is the world game time over 24,000. For example, time 50,000 gives day 2.
        player.setData(GalririaAttachments.QUIRK_BIRTH_DAY.get(),
                player.level().getGameTime() / 24000L);

        // A float under 0.05 means a 5% chance to become quirked.
        if (player.getRandom().nextFloat() < BIRTH_CHANCE) {
            player.setData(GalririaAttachments.QUIRK_PENDING.get(),
                    random(player.getRandom()).id());
        }
    }

    /**
     * A pending quirk on a player with no primary power becomes real
     * once {@link #MANIFEST_DAY} days have passed since birth.
     */
    public static void tickManifest(ServerPlayer player) {
        String pending = player.getData(GalririaAttachments.QUIRK_PENDING.get());
        // An empty string means nothing is pending. A player who already holds a primary keeps the
        // pending quirk unmanifested.
        if (pending.isEmpty() || PowerManager.hasPrimary(player)) return;

        long day = player.level().getGameTime() / 24000L;
        // A player born on day 2 manifests from day 5 on.
        if (day < player.getData(GalririaAttachments.QUIRK_BIRTH_DAY.get()) + MANIFEST_DAY) {
            return;
        }
        // An id that does not resolve leaves the pending value in place, so it is looked up again
        // on every tick.
        Power.byId(pending).ifPresent(p -> {
            PowerManager.grant(player, p, variantFor(p, player.getRandom()));
            player.setData(GalririaAttachments.QUIRK_PENDING.get(), "");
            player.displayClientMessage(Component.translatable(
                    "power.galriria.quirk_manifested",
                    Component.translatable(p.nameKey())), true);
        });
    }
}
