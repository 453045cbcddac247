/*
 * Holds the local player's power state in static fields. set overwrites them from each full sync,
 * and clientTick counts the cooldowns down between syncs. Readers derive from this cache: getPower
 * resolves the stored id, getToggle tests bits of the mask, and abilities picks the ability bar by
 * checking the current power against special cases in order. Empty strings, not null, mean no
 * power and no variant.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.power.Cyclops;
import com.galriria.supesmod.power.OfaNinth;
import com.galriria.supesmod.power.OneForAllWielder;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerAbility;
import com.galriria.supesmod.power.PowerCategory;
import com.galriria.supesmod.power.Speedster;
import com.galriria.supesmod.power.SymbioteAbilities;
import com.galriria.supesmod.power.Titans;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Client-side cache of the player's power state + cooldowns, synced from the server. */
public final class ClientPowerState {

    private ClientPowerState() {}

    /**
     * Empty means no power; set turns null into empty so getPower and hasPower can rely on
     * isEmpty.
     */
    private static String powerId = "";
    private static String variant = "";
    /**
     * Bit mask of toggles, where bit n is slot n as read by getToggle.
     */
    private static int toggles = 0;
    /**
     * Remaining ticks per slot. set copies into this array instead of replacing it, so it always
     * has five slots.
     */
    private static final int[] cooldowns = new int[5];
    private static int ownedCount = 0;
    private static float lantern = 1, kinetic = 0, stockpile = 0, fajin = 0, blinks = 1;
    private static float absorbed = 0, sweat = 0, heat = 0, balance = 0, tolerance = 0;
    /**
     * Unlike cooldowns, this array is replaced by a clone of whatever set receives, so its length
     * can differ from five; getPercent checks bounds for that reason.
     */
    private static int[] percents = new int[5];
    private static int brokenArm = 0;
    private static int brokenLeg = 0;
    private static float solar = 0;
    private static int solarState = 0;
    private static boolean tainted = false;
    private static boolean suppressed = false;
    private static List<String> ownedIds = List.of();

    /** Full sync — also feeds the client-side power codex. */
    public static void set(String powerId, String variant, int mask, int[] cd, int ownedCount,
                           float lantern, float lanternLeft, float solar, float kinetic, float stockpile, float fajin,
                           float blinks, float absorbed, float sweat, float heat, float balance, float tolerance,
                           int[] pct, int brokenArm, int brokenLeg, int solarState, boolean tainted,
                           List<String> owned, boolean suppressed) {
        ClientPowerState.tainted = tainted;
        ClientPowerState.suppressed = suppressed;
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
        // reach the cache.
        ClientPowerState.ownedIds = owned == null ? List.of() : List.copyOf(owned);
        ClientPowerState.powerId = powerId == null ? "" : powerId;
        ClientPowerState.variant = variant == null ? "" : variant;
        toggles = mask;
        // A missing or short cd zeroes the slots it lacks, and entries past the fifth are dropped.
        // For example, cd = {40, 10} gives {40, 10, 0, 0, 0}.
        for (int i = 0; i < cooldowns.length; i++)
            cooldowns[i] = cd != null && i < cd.length ? cd[i] : 0;
        ClientPowerState.ownedCount = ownedCount;
        ClientPowerState.lantern = lantern;
        ClientPowerState.lanternEnergyLeft = lanternLeft;
        ClientPowerState.solar = solar;
        ClientPowerState.kinetic = kinetic;
        ClientPowerState.stockpile = stockpile;
        ClientPowerState.fajin = fajin;
        ClientPowerState.blinks = blinks;
        ClientPowerState.absorbed = absorbed;
        ClientPowerState.sweat = sweat;
        ClientPowerState.heat = heat;
        ClientPowerState.balance = balance;
        ClientPowerState.tolerance = tolerance;
        // A null pct keeps the previous percents rather than clearing them.
        if (pct != null) ClientPowerState.percents = pct.clone();
        ClientPowerState.brokenArm = brokenArm;
        ClientPowerState.brokenLeg = brokenLeg;
        ClientPowerState.solarState = solarState;
    }

    /**
     * What the Power Codex lists for the local player: the owned powers, or only All For One
     * when it is among them.
     */
    public static List<Power> codexPowers() {
        List<Power> out = new ArrayList<>();
        // Ids that Power.byId cannot resolve are skipped, and the rest keep their synced order.
        for (String id : ownedIds)
            Power.byId(id).ifPresent(out::add);
        if (out.contains(Power.ALL_FOR_ONE))
            return List.of(Power.ALL_FOR_ONE);
        return out;
    }

    /** The local player's owned powers, in synced order, for the wheel. */
    public static List<Power> wheelPowers() {
        List<Power> out = new ArrayList<>();
        for (String id : ownedIds)
            Power.byId(id).ifPresent(out::add);
        return out;
    }

    /** Whether the local player's synced powers include the given one. */
    public static boolean owns(Power power) {
        return ownedIds.contains(power.id());
    }

    public static boolean isTainted()   { return tainted; }
    public static boolean isSuppressed() { return suppressed; }

    /** The ability bar for the local player's current power. */
    public static List<PowerAbility> abilities() {
        // The checks run in order and the first match wins: Rogue, then any Titan-category power,
        // then Gearshift, then a ninth One For All variant. Every other power falls through to
        // SymbioteAbilities.
        if (getPower().orElse(null) == Power.ROGUE)
            return ClientRogue.abilities();
        if (getPower().map(p -> p.category() == PowerCategory.TITAN).orElse(false)) {
            LocalPlayer me = Minecraft.getInstance().player;
            // get() cannot fail here because the map above returned true only for a present power.
            // The flag is true only when a local player exists and TitanRender.out has an entry
            // for its id.
            return Titans.abilities(getPower().get(),
                    me != null && TitanRender.out(me.getId()) != null);
        }
        if (getPower().orElse(null) == Power.GEARSHIFT)
            return ClientGear.abilities();
        if (getPower().orElse(null) == Power.ONE_FOR_ALL
                && OneForAllWielder.isNinth(variant))
            return OfaNinth.list(
                    getTolerance(), OneForAllWielder.isEmbers(variant), getToggle(0));
        // Cryokinesis reads toggle slot 2 and every other power reads slot 0. Only Fire Storm
        // passes ClientFirestorm's abilities; the rest pass null. With no power, the result is an
        // empty list.
        return getPower().map(p -> SymbioteAbilities.resolve(
                p, tainted, variant, getToggle(p == Power.CRYOKINESIS ? 2 : 0), localVisor(),
                p == Power.FIRE_STORM ? ClientFirestorm.abilities() : null))
                .orElse(List.of());
    }

    private static boolean localVisor() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && Cyclops.visor(p);
    }

    /** Whether phasing is active: toggle 1 for speedforce powers, toggle 0 for intangibility. */
    public static boolean phasing() {
        Power p = getPower().orElse(null);
        if (Speedster.isSpeedforce(p)) return getToggle(1);
        return p == Power.INTANGIBILITY && getToggle(0);
    }

    /**
     * Starts at 1 until the first sync writes it.
     */
    private static float lanternEnergyLeft = 1f;

    public static float getLanternEnergyLeft() {
        return lanternEnergyLeft;
    }

    public static float getLanternEnergy() {
        return lantern;
    }

    public static float getBalance()   { return balance; }
    public static float getHeat()   { return heat; }
    public static float getSweat()  { return sweat; }
    public static float getAbsorbed(){ return absorbed; }
    public static float getBlink()  { return blinks; }
    public static float getFaJin()  { return fajin; }
    public static float getStockpile() { return stockpile; }
    public static float getTolerance() { return tolerance; }
    /**
     * An out-of-range slot reads as 0 instead of throwing.
     */
    public static int getPercent(int slot) { return slot >= 0 && slot < percents.length ? percents[slot] : 0; }
    public static int  getBrokenArm()   { return brokenArm; }
    public static int  getBrokenLeg() { return brokenLeg; }
    public static float getKineticCharge() {
        return kinetic;
    }

    public static float getSolarCharge() {
        return solar;
    }

    public static int getSolarState() {
        return solarState;
    }

    public static String getVariant() {
        return variant;
    }

    public static int getOwnedCount() {
        return ownedCount;
    }

    public static Optional<Power> getPower() {
        // An id that Power.byId cannot resolve also gives empty, while hasPower still returns true
        // for it.
        return powerId.isEmpty() ? Optional.empty() : Power.byId(powerId);
    }

    public static boolean hasPower() {
        return !powerId.isEmpty();
    }

    public static boolean getToggle(int slot) {
        // The slot is a bit index, so a mask of 0b101 is true for slots 0 and 2. The slot is not
        // range checked, and Java uses only the low five bits of the shift count, so slot 32 reads
        // bit 0.
        return (toggles & (1 << slot)) != 0;
    }

    public static int getCooldown(int slot) {
        return slot >= 0 && slot < cooldowns.length ? cooldowns[slot] : 0;
    }

    /** Counts the cooldowns down by one client tick. */
    public static void clientTick() {
        // Counts stop at zero. The next set overwrites them with the server's values.
        for (int i = 0; i < cooldowns.length; i++)
            if (cooldowns[i] > 0) cooldowns[i]--;
    }
}
