package com.galriria.supesmod.client;

import com.galriria.supesmod.network.FlightLaunchC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Crouch-jump flight launch: press Jump while crouched on the ground and hold to charge.
 * Releasing after a full 30-tick charge launches you and climbs {@link #HEIGHT} blocks, then
 * switches on flight; releasing early cancels.
 */
public final class ClientFlightLaunch {

    /**
     * Because held starts at TAP and is incremented on the same tick, the first charging tick
     * gives held = 4. The 30 needed for a full charge is reached on the 27th tick of holding.
     */
    private static final int TAP = 3; // starting charge count; packets only go out above it
    private static int held;
    private static boolean charging;
    private static int pressTicks;
    private static boolean wasDown;
    private static boolean groundPress;
    private static int pendingJump;
    private static boolean flyAtTop;
    private static final double HEIGHT = 150.0;     // blocks to climb on full charge
    private static double climbTo = Double.NaN; // target Y while auto-climbing; NaN = off

    /** True while a launch is charging. */
    public static boolean charging() { return charging; }

    /** 0..1 charge fraction for the HUD ring (full at 30 ticks). */
    public static float fraction() { return Math.min(1f, held / 30f); }

    private static boolean able(LocalPlayer p) {
        return p.getAbilities().mayfly && !p.getAbilities().flying && !p.isCreative() && !p.isSpectator()
                && !p.isPassenger() && !p.isInWater();
    }

    @SubscribeEvent
    public void onInput(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (!(event.getEntity() instanceof LocalPlayer p) || p != mc.player) return;

        // Auto-climb to the target height, then enable free flight.
        if (!Double.isNaN(climbTo)) {
            double rise = climbTo - p.getY();
            boolean blocked = p.verticalCollision && !p.onGround();
            // The climb ends once the player is within 1 block of the target, is already flying,
            // is blocked, or loses mayfly. flyAtTop then switches flight on.
            if (rise <= 1.0 || p.getAbilities().flying || blocked || !p.getAbilities().mayfly) {
                climbTo = Double.NaN;
                flyAtTop = true;
            } else {
                // ease off as it nears the top so it doesn't snap
                double c = Math.max(0.6, Math.min(4.0, rise * 0.08 + 0.5));
                p.setDeltaMovement(p.getDeltaMovement().x * 0.9, c, p.getDeltaMovement().z * 0.9);
                // Resetting fallDistance keeps the climb from counting as a fall.
                p.fallDistance = 0;
            }
        }
        // The flag is kept until the player is off the ground, and only then is flight switched
        // on.
        if (flyAtTop && !p.onGround()) {
            flyAtTop = false;
            if (p.getAbilities().mayfly) {
                p.getAbilities().flying = true;
                // Only 20% of the vertical speed is kept, so the player does not overshoot once
                // flying.
                p.setDeltaMovement(p.getDeltaMovement().multiply(1, 0.2, 1));
                p.onUpdateAbilities();
            }
        }

        boolean down = mc.options.keyJump.isDown() && mc.screen == null;
        // qualify at the PRESS (grounded + crouched then); never arm a hold that starts while flying/midair
        if (down && !wasDown) groundPress = p.onGround() && able(p) && mc.options.keyShift.isDown();
        wasDown = down;
        if (!down) groundPress = false;

        if (down && groundPress) {
            if (able(p) && (charging || p.onGround())) {
                event.getInput().jumping = false; // build the charge; suppress the jump
                if (!charging) { charging = true; held = TAP; }
                held++;
                // throttled charge update to the server
                if (held == TAP + 1 || held % 8 == 0)
                    PacketDistributor.sendToServer(new FlightLaunchC2S(1));
            } else {
                groundPress = false; // not eligible — end the hold
                stop(0);
            }
            // While Jump is held, the release branch below must not run.
            return;
        }
        if (charging) {
            if (held >= 30) {
                // launch upward, then auto-climb to the target height
                p.setDeltaMovement(p.getDeltaMovement().x + p.getLookAngle().x * 0.2, 2.0,
                        p.getDeltaMovement().z + p.getLookAngle().z * 0.2);
                climbTo = p.getY() + HEIGHT;
                stop(2); // tell the server the launch fired
            } else {
                stop(0);
            }
        }
    }

    private static void stop(int state) {
        // Nothing is sent if charging never began (held is still 0 or at TAP), so a hold that did
        // not qualify stays silent.
        if (state >= 0 && held > TAP) PacketDistributor.sendToServer(new FlightLaunchC2S(state));
        charging = false;
        held = 0;
    }

    // HUD charge ring while holding.
    @SubscribeEvent
    public void onGui(RenderGuiEvent.Post event) {
        // held <= 3 hides the ring until the first charging tick has been counted.
        if (!charging || held <= 3) return;
        PowerHudOverlay.chargeRing(event.getGuiGraphics(), fraction(), 0xFF7FD8FF);
    }
}
