package com.galriria.supesmod.client;

import com.galriria.supesmod.power.Speedster;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side check for running on water.
 */
public final class ClientWaterRun {
    private ClientWaterRun() {}

    /** True for the local player with a Speedforce power whose first toggle is on at level 3 or higher. */
    public static boolean qualifies(Player player) {
        if (player != Minecraft.getInstance().player) return false;

        if (!(Speedster.isSpeedforce(ClientPowerState.getPower().orElse(null))
                && ClientPowerState.getToggle(0))) return false;

        int percent = ClientPowerState.getPercent(0);
        // No percent set counts as level 3.
        int level = percent <= 0 ? 3
                : Math.round(percent / 20.0F);
        return level >= 3;
    }
}
