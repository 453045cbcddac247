package com.galriria.supesmod.client;

import com.galriria.supesmod.network.SpeedBoltC2S;
import com.galriria.supesmod.power.Speedster;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Pressing the use key with an empty main hand fires the Speed Bolt. Only counts while
 * no screen is open.
 */
public final class ClientSpeedBolt {
    private ClientSpeedBolt() {}

    private static boolean wasDown;

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) {
            // Clearing this means a key still held when a screen closes counts as a fresh press on
            // the next tick.
            wasDown = false;
            return;
        }
        boolean down = mc.options.keyUse.isDown();
        // Only the tick the key goes down counts, so holding use sends one bolt, not one per tick.
        boolean pressed = down && !wasDown;
        wasDown = down;
        if (!pressed) {
            return;
        }
        if (ClientPowerState.getPower().filter(Speedster::isSpeedforce).isEmpty()) {
            return;
        }
        // Toggle 0 switched off disables the bolt.
        if (!ClientPowerState.getToggle(0)) {
            return;
        }
        // An item in the main hand keeps its own use.
        if (!mc.player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
            return;
        }
        PacketDistributor.sendToServer(SpeedBoltC2S.INSTANCE);
    }
}
