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

/**
 * The suit-up effect, seen from outside: particles in the suit's light colour close in on every player who is
 * suiting up, with bright sparks along the body.
 */
public final class SuitUpEffect {

    private SuitUpEffect() {}

    private static final RandomSource RNG = RandomSource.create();

    // How far out beyond the body the particles start, and how many are spawned per player each tick.
    private static final double REACH = 1.9;
    private static final int PANELS = 14;

    /**
     * Spawns the suit-up particles for every rendered player whose suit-up is in progress. Each call puts a ring
     * of particles around the player and sends them inward toward the body.
     */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Without a level there is nothing to spawn into, and while the game is paused no
        // particles are added.
        if (mc.level == null || mc.isPaused()) return;
        long now = mc.level.getGameTime();

        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof Player p)) continue;
            // Partial tick 0 is enough for particles. A negative value means this player has no
            // suit-up in progress.
            float t = ClientSuitUp.progress(p.getId(), now, 0);
            if (t < 0) continue;

            int colour = IronMan.light(p);
            // The light colour is packed 0xRRGGBB. Each channel is scaled to 0..1 for the dust
            // options, e.g. 0xFF8000 gives (1.0, 0.502, 0.0).
            Vector3f rgb = new Vector3f(((colour >> 16) & 0xFF) / 255f,
                    ((colour >> 8) & 0xFF) / 255f,
                    (colour & 0xFF) / 255f);

            // The ring shrinks from `REACH` beyond the body at the start to 0.32 at the end.
            double radius = REACH * (1 - t) + 0.32;
            double height = p.getBbHeight();

            for (int i = 0; i < PANELS; i++) {
                double a = RNG.nextDouble() * Math.PI * 2;
                double y = RNG.nextDouble() * height;
                Vec3 at = p.position().add(Math.cos(a) * radius, y, Math.sin(a) * radius);
                // The target is at the spawn point's own height, so the pull is horizontal. It
                // aims at the body axis and has length 0.22.
                Vec3 pull = p.position().add(0, y, 0).subtract(at).normalize().scale(0.22);

                mc.level.addParticle(new DustParticleOptions(rgb, 1.3f),
                        at.x, at.y, at.z, pull.x, pull.y, pull.z);
            }

            // Now and then a bright spark close to the body's axis.
            if (RNG.nextInt(2) == 0) {
                // The spark starts within 0.2 of the axis on x and z, at any height on the body,
                // and drifts up at 0.02.
                Vec3 seam = p.position().add((RNG.nextDouble() - 0.5) * 0.4, RNG.nextDouble() * height,
                        (RNG.nextDouble() - 0.5) * 0.4);
                mc.level.addParticle(ParticleTypes.END_ROD, seam.x, seam.y, seam.z, 0, 0.02, 0);
            }
        }
    }

    /**
     * How far the suit-up has got for this player, 0..1. `1` means fully seated, which is also the answer when
     * no suit-up is in progress.
     */
    public static float seated(Player p, float partial) {
        // With no level there is no game time to measure against, so the player counts as fully
        // seated.
        if (p.level() == null) return 1;
        float t = ClientSuitUp.progress(p.getId(), p.level().getGameTime(), partial);
        return t < 0 ? 1 : t;
    }

    /**
     * Whether the player is wearing the Mark 5, the suit whose plates fold.
     */
    public static boolean folds(Player p) {
        return IronSuit.worn(p) == IronSuit.MARK_5;
    }
}
