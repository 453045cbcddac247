package com.galriria.supesmod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The last shot fired by each entity, for the renderers: which shot it was,
 * when, its colour and power, and whether it was held. {@link #drawing} covers
 * the shot's effect window, {@link #posing} the arm pose window.
 */
public final class ClientSuitFx {
    private ClientSuitFx() {}

    public enum Shot { REPULSOR, DUAL, UNIBEAM }

    /** {@code power} is clamped to 0..3; {@code held} marks a held shot. */
    public record Fired(Shot shot, long at, int colour, int power, boolean held) {}

    /** How long the shot effect is drawn (in ticks). */
    public static final int SHOT_TICKS = 7;
    /** How long the arm pose lasts after the shot (in ticks). */
    private static final int ARM_TICKS = 11;

    /**
     * One entry per entity; a new shot replaces the previous one.
     */
    private static final Map<Integer, Fired> SHOTS = new ConcurrentHashMap<>();

    public static void set(int entityId, int shotOrdinal, int colour, int power, boolean held, long gameTime) {
        Shot[] all = Shot.values();
        // An unknown ordinal is ignored and the previous shot stays.
        if (shotOrdinal < 0 || shotOrdinal >= all.length) return;
        SHOTS.put(entityId, new Fired(all[shotOrdinal], gameTime, colour, Math.max(0, Math.min(3, power)), held));
    }

    /**
     * How strongly the shot is drawn at this age, 0..1.
     * A plain shot starts full and fades over SHOT_TICKS; a held shot stays full
     * and falls off over the last four ticks of that window.
     */
    public static float strength(Fired fired, float age) {
        // For example, age 3.5 gives 0.5.
        if (!fired.held()) return Math.max(0F, 1F - age / (float) SHOT_TICKS);
        // Held shots stay at 1 until age 3, e.g. 0.5 at age 5 and 0 at age 7.
        return Math.max(0F, Math.min(1F, (SHOT_TICKS - age) / 4F)); // hold the bright, then fall
    }

    /** The shot animating right now, or null once {@link #SHOT_TICKS} have passed. */
    public static Fired drawing(int entityId, long gameTime) {
        Fired f = SHOTS.get(entityId);
        if (f == null) return null;
        // The test is inclusive, so age 7 still draws.
        if (gameTime - f.at() > SHOT_TICKS) return null;
        return f;
    }

    /** The shot driving the arm pose right now, or null (and forgotten) once
     *  {@link #ARM_TICKS} have passed. */
    public static Fired posing(int entityId, long gameTime) {
        Fired f = SHOTS.get(entityId);
        if (f == null) return null;
        // Only posing removes entries; ARM_TICKS exceeds SHOT_TICKS, so a shot is never removed
        // while still drawing.
        if (gameTime - f.at() > ARM_TICKS) { SHOTS.remove(entityId); return null; }
        return f;
    }

    public static void clear() { SHOTS.clear(); }
}
