package com.galriria.supesmod.power;

import net.minecraft.world.entity.player.Player;

/**
 * <b>Water Run</b>: a running speedster of high enough level can sprint over
 * water, and under water gets Dolphin's Grace while sprinting.
 */
public final class WaterRun {
    /** The speedster level that buys walking on water. */
    public static final int LEVEL = 3;

    /**
     * One value for the whole client, meaningful only for the local player. It is written by
     * noteClientSprint and read by sprinting().
     */
    private static int clientSprintMemory;

    private WaterRun() {}

    /** A non-empty water fluid. */
    public static boolean isWater(net.minecraft.world.level.material.FluidState fluid) {
        return !fluid.isEmpty() && fluid.is(net.minecraft.tags.FluidTags.WATER);
    }

    /**
     * One test for both sides: the client predicting its own step and the server
     * verifying it see the same runner.
     */
    public static boolean canRun(Player player) {
        return !player.isUnderWater() && sprinting(player) && qualified(player);
    }

    /** Under water, a qualified sprinting player gets Dolphin's Grace (server side only). */
    public static void swim(Player player) {
        // Forty ticks of Dolphin's Grace, renewed on each call while the conditions hold, so it
        // lapses two seconds after they stop.
        if (player.level().isClientSide || !player.isUnderWater() || !player.isSprinting() || !qualified(player)) return;
        player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.DOLPHINS_GRACE, 40, 0, false, false, false));
    }

    private static boolean sprinting(Player player) {
        // The client reads the remembered sprint intent, so a brief drop in sprint doesn't end the
        // predicted run. The server reads the live sprint flag.
        return player.level().isClientSide ? clientSprintMemory > 0 : player.isSprinting();
    }

    /** How many client ticks a sprint is remembered after it stops. */
    private static final int MEMORY = 20;

    /** Called every client tick: refills the memory while sprinting, otherwise lets it run down. */
    public static void noteClientSprint(boolean sprintIntent) {
        // Example: after the last sprinting tick the value runs 19, 18, down to 1, so the client
        // still counts as sprinting for 19 more ticks.
        clientSprintMemory = sprintIntent ? MEMORY : Math.max(0, clientSprintMemory - 1);
    }

    public static boolean qualified(Player player) {
        if (player.isFallFlying() || player.getAbilities().flying
                || player.isPassenger() || player.isShiftKeyDown()) return false;
        return player.level().isClientSide ? askTheClient(player) : askTheServer(player);
    }

    /** Water in the player's block or the block below. */
    public static boolean overWater(Player player) {
        return isWater(player.level().getFluidState(player.blockPosition()))
                || isWater(player.level().getFluidState(player.blockPosition().below()));
    }

    private static boolean askTheServer(Player player) {
        PowerData data = player.getData(com.galriria.supesmod.registry.GalririaAttachments.POWER.get());
        return Speedster.running(data) && Speedster.level(data) >= LEVEL;
    }

    // ---- client-side seam ----
    /** Installed by the client-only code. */
    private static java.util.function.Predicate<Player> clientGate = p -> false;
    /**
     * Until a gate is installed, the client never predicts a run. The server's check doesn't use
     * it.
     */
    public static void clientGate(java.util.function.Predicate<Player> gate) { clientGate = gate; }
    private static boolean askTheClient(Player player) { return clientGate.test(player); }
}
