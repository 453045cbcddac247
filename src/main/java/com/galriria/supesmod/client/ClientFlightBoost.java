package com.galriria.supesmod.client;

import com.galriria.supesmod.network.FlightBoostC2S;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side flight boost: holding forward for {@value #CHARGE} ticks while flying fires a
 * burst, tells the server and starts the burst effect. {@link #tick} returns true while charged.
 */
public final class ClientFlightBoost {

    /** Ticks forward must be held before the boost fires. */
    public static final int CHARGE = 80;
    /** Flight-speed cap while boosted. */
    public static final double SPEED = 1.9;
    /** Boost thrust. */
    public static final double THRUST = 1.7;

    /** How many ticks the burst shove takes to decay to zero. */
    private static final int KICK = 6;
    /** Initial shove strength. */
    private static final double SHOVE = 0.42;

    private ClientFlightBoost() {}

    /**
     * Consecutive ticks of holding forward, per entity. The entry is removed, not zeroed, when the
     * hold ends.
     */
    private static final Map<Integer, Integer> HELD = new ConcurrentHashMap<>();

    /** Remaining local-player burst shove ticks (a boost fires once per charge, not per tick). */
    private static int kick;

    /** Returns true while boosted. */
    public static boolean tick(LocalPlayer p, boolean flying, boolean forwardHeld) {
        // Stopping flight or letting go of forward resets the charge to zero and cancels any shove
        // that is still left.
        if (!flying || !forwardHeld) {
            HELD.remove(p.getId());
            kick = 0;
            return false;
        }
        int prev = HELD.getOrDefault(p.getId(), 0);
        int updated = prev + 1;
        HELD.put(p.getId(), updated);
        // The boost fires only on the tick the count crosses CHARGE. The count keeps growing
        // afterwards, so holding on does not fire it again.
        if (prev < CHARGE && updated >= CHARGE) {
            kick = KICK;
            PacketDistributor.sendToServer(new FlightBoostC2S());
            ClientFlightBurst.start(p.getId());
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null) {
                mc.level.playLocalSound(p.getX(), p.getY(), p.getZ(), SoundEvents.FIREWORK_ROCKET_LAUNCH,
                        SoundSource.PLAYERS, 1.2f, 0.6f, false);
            }
        }
        return updated >= CHARGE;
    }

    /**
     * Returns the pending burst shove, decaying linearly over {@value #KICK} ticks. Zero when no
     * burst.
     */
    public static double shove() {
        // Each call uses up one tick, so call it once per tick. From kick 6 the values go 0.42,
        // 0.35, 0.28, 0.21, 0.14, 0.07 and then 0.
        if (kick <= 0) return 0;
        double t = kick / (double) KICK;
        kick--;
        return SHOVE * t;
    }

    /** 0..1 charge progress. */
    public static float charge(int entityId) {
        return Math.min(1f, HELD.getOrDefault(entityId, 0) / (float) CHARGE);
    }

    /** Whether this entity's boost is fired/active (charge complete). */
    public static boolean boosting(int entityId) {
        return HELD.getOrDefault(entityId, 0) >= CHARGE;
    }

    public static void clear() {
        HELD.clear();
        kick = 0;
    }
}
