package com.galriria.supesmod.power;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.level.Level;

/**
 * The GalriRia world rules: whether powers may level the world at all, whether
 * ability cooldowns bite, and whether kept warsuits' cells carry durability.
 * On top of the master destruction switch, each way a power is allowed to wreck
 * the surroundings has its own switch, so an operator can forbid, say,
 * explosions while leaving charges alone. Runtime state; persisted in
 * {@link GalririaSettings}.
 */
public final class GalririaRules {
    /**
     * The rules live in static fields, so there is one set per server process, loaded and saved by
     * GalririaSettings.
     */
    private GalririaRules() {}

    /** The individually switchable ways a power is allowed to mark the terrain. */
    public enum Destruction {
        IMPACTS("Smashes, craters, slams and charges (Hulks, Kryptonians, Viltrumites, Colossus)"),
        EXPLOSIONS("Explosions and blasts (the Explosion quirk, Iron Man, the Legion, nukes, Gambit's overcharge)"),
        WEATHER("Storm's hurricane, freezing and snowfall"),
        ELECTRIC("Electricity's drains and EMP burning out redstone"),
        MAGNETIC("Magneto tearing metal out of the world"),
        GAMMA_BOMB("Red Hulk's Gamma Bomb"),
        SUPERNOVA("The Human Torch's Supernova");

        /** What this switch covers, for the settings screen. */
        public final String description;

        /**
         * The description is display text only. Persistence uses id(), so renaming a constant
         * orphans its saved switch.
         */
        Destruction(String description) { this.description = description; }

        /** Stable persistence key — the lowercase enum name. */
        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    /** Master switch: off and no power marks the terrain at all. */
    private static boolean worldDestruction = true;

    /**
     * Kinds never set are absent here and read as enabled.
     */
    private static final Map<Destruction, Boolean> KINDS = new EnumMap<>(Destruction.class);

    /** Ability cooldowns bite by default. */
    private static boolean cooldowns = true;

    /** Whether a kept warsuit's cell carries durability. */
    private static boolean suitDurability = true;

    /**
     * This checks the master switch only, with no Nidavellir check.
     */
    public static boolean worldDestruction() {
        return worldDestruction;
    }

    /**
     * Whether levelling is allowed in {@code level}: the master switch is on AND
     * the level is not Nidavellir.
     */
    public static boolean worldDestruction(Level level) {
        // Nidavellir is always walled off, even with the master switch on.
        return worldDestruction && !Nidavellir.is(level);
    }

    public static void setWorldDestruction(boolean value) {
        worldDestruction = value;
    }

    public static boolean enabled(Destruction kind) {
        return KINDS.getOrDefault(kind, true);
    }

    public static void set(Destruction kind, boolean value) {
        KINDS.put(kind, value);
    }

    /** Whether a power of {@code kind} may mark the terrain right now. */
    public static boolean allows(Destruction kind) {
        // This overload skips the Nidavellir check. Use the level overload wherever a level is at
        // hand.
        return worldDestruction && enabled(kind);
    }

    /**
     * Whether a power of {@code kind} may mark the terrain in {@code level} right
     * now — the master switch, the kind's own switch, and Nidavellir walled off.
     */
    public static boolean allows(Destruction kind, Level level) {
        return worldDestruction(level) && enabled(kind);
    }

    /** Whether a kept warsuit's cell carries a real durability. */
    public static boolean suitDurability() {
        return suitDurability;
    }

    public static void setSuitDurability(boolean value) {
        suitDurability = value;
    }

    public static boolean cooldowns() {
        return cooldowns;
    }

    public static void setCooldowns(boolean value) {
        cooldowns = value;
    }
}
