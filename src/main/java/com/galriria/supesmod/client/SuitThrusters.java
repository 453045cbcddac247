package com.galriria.supesmod.client;

import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.power.IronMan;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Jet particles at the boots and hands of players flying in an iron suit,
 *  in the suit's light colour, following the flight pose. The Mark 1's boots
 *  burn flame and smoke instead. The local player's own body is skipped. */
public final class SuitThrusters {
    private SuitThrusters() {}

    /**
     * One shared random for all jitter and for the smoke and spark chances.
     */
    private static final RandomSource RNG = RandomSource.create();

    // Jet offsets from the body
    private static final double HAND_OUT  = 0.36;
    private static final double HAND_DOWN = 0.55;
    private static final double FOOT_OUT  = 0.17;

    /**
     * Runs per client tick and adds new particles for every flying suited player in view each
     * time.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) return;

        for (Entity e : mc.level.entitiesForRendering()) {
            // Skips non-players, players with no iron suit, bodies FirstPersonHands.own() reports,
            // and players not flying.
            if (!(e instanceof Player p) || IronSuit.worn(p) == null || FirstPersonHands.own(p) || !flying(p)) continue;
            boolean fire = IronSuit.worn(p) == IronSuit.MARK_1;
            // The light colour is unpacked into 0 to 1 channels for the dust option, e.g. 0xFF8000
            // gives (1.0, 0.50, 0.0).
            int colour = IronMan.light(p);
            var rgb = new Vector3f(
                    ((colour >> 16) & 0xFF) / 255.0F,
                    ((colour >> 8) & 0xFF) / 255.0F,
                    (colour & 0xFF) / 255.0F);
            Vec3 look = p.getViewVector(1.0F);
            // The horizontal perpendicular of the look vector: looking along +Z, (0,0,1), gives
            // (-1,0,0).
            Vec3 side = new Vec3(-look.z, 0, look.x);
            double sl = side.length();
            // Looking straight up or down leaves a near-zero side vector, so +X is used instead.
            side = sl > 0.0001 ? side.scale(1.0 / sl) : new Vec3(1, 0, 0);

            // Boot jets, moved with the flight pose.
            for (double s : new double[]{FOOT_OUT, -FOOT_OUT}) {
                Vec3 boot = FlightPose.apply(p, p.position().add(side.scale(s)), 1.0F);
                if (fire) burn(mc, boot);
                else thruster(mc, p, boot, rgb, 1);
            }

            // Hand jets only while the wearer is not posing.
            if (ClientSuitFx.posing(p.getId(), mc.level.getGameTime()) != null) continue;
            // The hand jets sit at 62% of body height less 0.55: a player 1.8 high gets 1.116 −
            // 0.55 = 0.566 above the feet.
            Vec3 chest = p.position().add(0.0, p.getBbHeight() * 0.62 - HAND_DOWN, 0.0);
            thruster(mc, p, FlightPose.apply(p, chest.add(side.scale( HAND_OUT)), 1.0F), rgb, 1);
            thruster(mc, p, FlightPose.apply(p, chest.add(side.scale(-HAND_OUT)), 1.0F), rgb, 1);
        }
    }

    private static void burn(Minecraft mc, Vec3 at) {
        // Flame blown downward, with occasional smoke.
        mc.level.addParticle(ParticleTypes.FLAME, at.x, at.y, at.z,
                (RNG.nextDouble() - 0.5) * 0.04, -0.12 - RNG.nextDouble() * 0.08, (RNG.nextDouble() - 0.5) * 0.04);
        // Smoke comes out one call in three, 0.2 below the flame.
        if (RNG.nextInt(3) == 0)
            mc.level.addParticle(ParticleTypes.LARGE_SMOKE, at.x, at.y - 0.2, at.z, 0, -0.04, 0);
    }

    /**
     * count is 1 at every call here.
     */
    private static void thruster(Minecraft mc, Player p, Vec3 at, Vector3f rgb, int count) {
        for (int i = 0; i < count; i++) {
            // Jitter so the particles don't all stack on one point.
            double jx = (RNG.nextDouble() - 0.5) * 0.08;
            double jz = (RNG.nextDouble() - 0.5) * 0.08;
            // coloured dust falling out of the nozzle
            mc.level.addParticle(new DustParticleOptions(rgb, 1.1F),
                    at.x + jx, at.y, at.z + jz, 0, -0.18 - RNG.nextDouble() * 0.12, 0);
        }
        // An end rod particle is added one call in three.
        if (RNG.nextInt(3) == 0)
            mc.level.addParticle(ParticleTypes.END_ROD, at.x, at.y, at.z, 0, -0.08, 0);
    }

    private static boolean flying(Player p) {
        // Only ability flight counts, and creative and spectator players never get jets.
        return p.getAbilities().flying && !p.isCreative() && !p.isSpectator();
    }
}
