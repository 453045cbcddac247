package com.galriria.supesmod.client;

import com.galriria.supesmod.network.OpenStabilityS2C;

import net.minecraft.client.Minecraft;

/** Opens the stability screen for a received reading. */
public final class StabilityScreenOpener {
    private StabilityScreenOpener() {}

    public static void open(OpenStabilityS2C msg) {
        // Replaces whatever screen is open with a fresh readout.
        Minecraft.getInstance().setScreen(new StabilityScreen(msg));
    }
}
