/*
 * Keeps a list of Thunder Clap shockwaves, each stamped with the game time it began; live() prunes
 * expired ones and returns the rest, and progress() turns elapsed ticks into a 0..1 fraction.
 */
package com.galriria.supesmod.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** Active Thunder Clap shockwaves. */
public final class ClientThunderClap {
    private ClientThunderClap() {}

    public record Clap(Vec3 at, float radius, int ticks, long began) {}

    /**
     * Copy-on-write, so live() can remove entries while iterating over its snapshot.
     */
    private static final List<Clap> CLAPS = new CopyOnWriteArrayList<>();

    public static void start(double x, double y, double z, float radius, int ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        CLAPS.add(new Clap(new Vec3(x, y, z), radius, ticks, mc.level.getGameTime()));
    }

    public static List<Clap> live() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || CLAPS.isEmpty()) return List.of();
        long now = mc.level.getGameTime();
        List<Clap> out = new ArrayList<>(CLAPS.size());
        for (Clap c : CLAPS) {
            // A clap is dropped once more than ticks have passed: one that began at 100 with 20
            // ticks survives through tick 120.
            if (now - c.began() > c.ticks()) { CLAPS.remove(c); continue; }
            out.add(c);
        }
        return out;
    }

    /** Progress 0..1 for a shockwave. */
    public static float progress(Clap clap, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 1;
        // partialTick smooths progress between game ticks before clamping.
        float elapsed = mc.level.getGameTime() - clap.began() + partialTick;
        return Math.max(0f, Math.min(1f, elapsed / clap.ticks()));
    }

    public static void clear() { CLAPS.clear(); }
}
