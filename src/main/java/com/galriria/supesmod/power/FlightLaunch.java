package com.galriria.supesmod.power;

import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Charge-and-release launches for survival fliers. Hold to gather charge (the wind-up
 * builds with the hold, in a motif that fits each power), release to burst upward;
 * a too-short hold does nothing. Launching scatters the ground below and sets a
 * fall-grace so the ground can't eat you on the way back down.
 */
public final class FlightLaunch {

    private FlightLaunch() {
    }

    /** Charge ticks at which the wind-up reads as fully gathered. */
    public static final int FULL = 30;

    /**
     * Player UUID to the game tick their current hold began. An entry exists only between the
     * first hold packet and the release, or until forget.
     */
    private static final Map<UUID, Long> CHARGING = new ConcurrentHashMap<>();

    /* look-style ids the launch actions carry to the client */
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_STRONG = 1;
    public static final int STYLE_SUIT = 2;
    public static final int STYLE_LANTERN = 3;
    public static final int STYLE_KREE = 4;
    public static final int STYLE_KRYPTONIAN = 5;

    /** Which wind-up motif to draw for this player right now. */
    public static int style(ServerPlayer player) {
        // The suit is checked first, so wearing it overrides whatever power the player has.
        if (IronSuit.worn(player) != null) return STYLE_SUIT;
        Power power = player.getData(GalririaAttachments.POWER.get()).getPower().orElse(null);
        if (power == null) return STYLE_PLAIN;
        return switch (power) {
            case VILTRUMITE, SENTRY, THOR -> STYLE_STRONG;
            case LANTERN -> STYLE_LANTERN;
            case KREE_HYBRID -> STYLE_KREE;
            case KRYPTONIAN -> STYLE_KRYPTONIAN;
            default -> STYLE_PLAIN;
        };
    }

    /** Can this player launch right now? (may fly, not already flying, not creative/spectator) */
    private static boolean able(ServerPlayer player) {
        var abilities = player.getAbilities();
        return abilities.mayfly && !player.isCreative() && !player.isSpectator() && !abilities.flying;
    }

    /**
     * Begin or release a launch. State: 1 = holding (start/keep charging - each button
     * repeat re-sends this), 2 = released (burst if charged enough, otherwise nothing).
     */
    public static void handle(ServerPlayer player, int state) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        if (state == 1) {
            if (!able(player)) return;
            // putIfAbsent keeps the first tick of the hold. Button repeats must not restart the
            // count, or the charge would never grow.
            CHARGING.putIfAbsent(player.getUUID(), now);
            int style = style(player);
            /* refreshed on every button repeat, so the action is still on the bar
               at the instant of release: it gets cancelled there either way */
            ActionFx.send(player, ActionFx.FL_CHARGE, 20, style);
            // Counted from the first press. For example, started at tick 100 and now 115 gives
            // held = 15.
            long held = now - CHARGING.get(player.getUUID());
            windUp(player, level, style, held);
            return;
        }
        // Every state other than 1 ends the charge and stops the bar action. Only state 2 can go
        // on to launch.
        Long since = CHARGING.remove(player.getUUID());
        ActionFx.stop(player, ActionFx.FL_CHARGE);
        if (state != 2 || since == null) return;
        // The minimum hold is 18 ticks, below FULL, so a launch can fire before the wind-up looks
        // full. The burst strength does not depend on hold length. able is checked again because
        // the player may have started flying or changed mode during the hold.
        if (now - since < 18 || !able(player)) return; // too little charge
        launch(player, level, style(player));
    }

    /* ---------------------------------------------------------------------------
     * Wind-up visual, per power, scaling 0..1 by how long you've held.
     * --------------------------------------------------------------------------- */
    private static void windUp(ServerPlayer player, ServerLevel level, int style, long held) {
        Vec3 at = player.position();
        // Capped at 1 past FULL. For example, held 15 gives k = 0.5, so the suit draws 2 + 3 = 5
        // flames.
        float k = Math.min(1f, held / (float) FULL); // charge fraction 0..1
        switch (style) {
            case STYLE_SUIT -> // flame igniting under the boots, denser as it gathers
                    level.sendParticles(ParticleTypes.FLAME,
                            at.x, at.y + 0.05, at.z, 2 + (int) (6f * k), 0.15, 0.02, 0.15, 0.01);
            case STYLE_LANTERN -> // a curl of light winding up around them
                    level.sendParticles(ParticleTypes.END_ROD,
                            at.x, at.y + 1.0, at.z, 2 + (int) (6f * k), 0.5, 0.8, 0.5, 0.02);
            case STYLE_KREE -> // golden dust gathering around the body
                    level.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.80f, 0.25f), 1.2f),
                            at.x, at.y + 1.0, at.z, 3 + (int) (8f * k), 0.4, 0.7, 0.4, 0);
            case STYLE_KRYPTONIAN -> { // no wind-up particles
            }
            // The particle count is (int)(4k), so this draws nothing until k reaches 0.25 (about 8
            // ticks held).
            case STYLE_STRONG -> // a cloud puff gathering underfoot
                    level.sendParticles(ParticleTypes.CLOUD,
                            at.x, at.y + 0.05, at.z, (int) (4f * k), 0.5, 0.0, 0.5, 0.02);
            default -> level.sendParticles(ParticleTypes.CLOUD, // plain: a small puff underfoot
                    at.x, at.y + 0.05, at.z, (int) (4f * k), 0.5, 0.0, 0.5, 0.02);
        }
    }

    /* ---------------------------------------------------------------------------
     * The burst: launch upward (and a bit forward), fresh fall-grace, and the dent in
     * the ground the flight leaves behind.
     * --------------------------------------------------------------------------- */
    private static void launch(ServerPlayer player, ServerLevel level, int style) {
        Vec3 at = player.position();
        Vec3 look = player.getLookAngle();
        /* mostly up, with a nudge along where you're looking so it reads as push-off,
           not an elevator */
        Fantastic.fling(player, new Vec3(look.x * 0.2, 1.2, look.z * 0.2));
        player.fallDistance = 0;
        // 200 ticks is 10 seconds at 20 ticks per second.
        PowerManager.graceFall(player, 200); // no skydiving into the ground (10s)

        /* crater: scatter the ground beneath their feet */
        BlockState ground = level.getBlockState(player.blockPosition().below());
        // Block particles are built from the block under the feet, so none are sent over air. The
        // cloud burst below is sent either way.
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    at.x, at.y + 0.1, at.z, 80, 1.2, 0.1, 1.2, 0.25);
        }
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.1, at.z, 40, 1.0, 0.05, 1.0, 0.15);

        /* the burst effect and sound, per style */
        if (style == STYLE_SUIT) {
            level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 40, 0.3, 0.1, 0.3, 0.1);
            Fantastic.sound(player, SoundEvents.FIRECHARGE_USE, 1.2f, 0.7f);
        } else if (style == STYLE_LANTERN) {
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 1.0, at.z, 40, 0.4, 0.8, 0.4, 0.15);
            Fantastic.sound(player, SoundEvents.BEACON_ACTIVATE, 1.0f, 1.6f);
        } else {
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.2, at.z, 1, 0, 0, 0, 0);
            Fantastic.sound(player, SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.6f);
        }
        // Plays for every style, on top of the style's own sound.
        Fantastic.sound(player, SoundEvents.WIND_CHARGE_BURST.value(), 1.4f, 0.7f);
        /* tell the client to play the launch effect */
        ActionFx.send(player, ActionFx.FL_LAUNCH, 16, style);
    }

    /* ---------------------------------------------------------------------------
     * The landing. We track each survival flier's air time: when one who was flying
     * comes down after a long enough stretch while still falling, they get a landing
     * effect. Creative fliers are ignored.
     * --------------------------------------------------------------------------- */

    /** Per-player air-time tracking (server-only). */
    private static final class Air {
        double lastY;
        double drop;   // how far they fell over the last airborne tick
        int air;       // ticks since they left the ground
        boolean flew;  // were they flying at any point while airborne that stretch
    }

    private static final Map<UUID, Air> AIR = new ConcurrentHashMap<>();

    /** Watch takeoffs and landings for every survival flier. Called each tick. */
    public static void tick(ServerPlayer player) {
        var abilities = player.getAbilities();
        // Leaving any of these conditions drops the record, so the next stretch starts from a
        // fresh Air.
        if (!abilities.mayfly || player.isCreative() || player.isSpectator()
                || player.isPassenger() || player.isInWater()) {
            AIR.remove(player.getUUID());
            return;
        }
        // A fresh record has lastY 0. Only the drop of the last airborne tick before landing
        // counts, and a landing needs more than 8 airborne ticks, so that 0 never reaches land.
        Air a = AIR.computeIfAbsent(player.getUUID(), k -> new Air());
        double y = player.getY();
        if (!player.onGround()) {
            a.air++;
            // Positive while descending, in blocks per tick. It is overwritten every airborne
            // tick, so it holds the speed of the final tick.
            a.drop = a.lastY - y; // fall over the last tick: the speed at landing
            a.flew |= abilities.flying; // latch flight so a hover doesn't reset it
        } else {
            /* landed. A landing effect if that was flight, long enough and still
               falling. Then reset for the next stretch. */
            if (a.flew && a.air > 8 && a.drop > 0.05) {
                land(player, a.drop);
            }
            a.air = 0;
            a.drop = 0;
            // The latch is seeded with the current flying state, not cleared outright.
            a.flew = abilities.flying;
        }
        a.lastY = y;
    }

    /** The landing shockwave: the ground shatters where you came down. */
    private static void land(ServerPlayer player, double drop) {
        ServerLevel level = player.serverLevel();
        /* force scales with how fast you came down; a gentle touch-down still gets the
           small version, a real impact blows a crater */
        boolean hard = drop > 0.6;
        Vec3 at = player.position();
        BlockState ground = level.getBlockState(player.blockPosition().below());
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                    at.x, at.y + 0.1, at.z, hard ? 90 : 20, hard ? 1.4 : 0.5, 0.05,
                    hard ? 1.4 : 0.5, hard ? 0.25 : 0.08);
        }
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.1, at.z,
                hard ? 30 : 8, hard ? 1.2 : 0.4, 0.02, hard ? 1.2 : 0.4, hard ? 0.12 : 0.03);
        if (hard) {
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y + 0.2, at.z, 1, 0, 0, 0, 0);
            Fantastic.sound(player, SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.4f);
            Fantastic.sound(player, SoundEvents.ANVIL_LAND, 0.4f, 0.6f);
        } else {
            Fantastic.sound(player, SoundEvents.WIND_CHARGE_BURST.value(), 0.4f, 1.6f);
        }
        /* drive the client-side landing effect */
        ActionFx.send(player, ActionFx.FL_LAND, hard ? 24 : 12, hard ? 1 : 0);
    }

    /** Drop their charge and air-time state when they leave. */
    public static void forget(ServerPlayer player) {
        // Entries are otherwise removed only on release or when tick rejects the player, so this
        // is what stops the maps keeping departed players.
        CHARGING.remove(player.getUUID());
        AIR.remove(player.getUUID());
    }
}
