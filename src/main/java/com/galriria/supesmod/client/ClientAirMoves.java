/*
 * Runs once per client tick and turns a fresh jump-key press in mid-air into one of two moves:
 * ending a glide or a double jump. Each move is sent to the server as an AirMoveC2S code. Two
 * static flags carry state between ticks: the key state last seen and whether the jump is spent.
 * The double-jump kind is resolved from ClientPowerState on every press, and clear resets both
 * flags.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.network.AirMoveC2S;
import com.galriria.supesmod.power.DoubleJump;
import com.galriria.supesmod.power.Power;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The local player's airborne jump key: a fresh press in the air ends a glide, or spends the
 * power's one double jump for this time off the ground. The movement is the client's to make;
 * the server is told so it can show the flourish to everyone tracking the player, and the
 * flourish is started here for the player's own view.
 */
public final class ClientAirMoves {
    private ClientAirMoves() {}

    /** The jump key as last seen, for the rising edge. */
    private static boolean jumpWas;
    /** The double jump has been spent since the player last stood on something. */
    private static boolean spent;

    public static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null) return;
        boolean down = mc.options.keyJump.isDown();
        boolean pressed = down && !jumpWas;
        // The edge is recorded before any early return, so a key still held through a landing and
        // a ground jump does not count as a fresh press in the air.
        jumpWas = down;
        // Ground, water, ladders and flight all give the jump back.
        if (p.onGround() || p.isInWater() || p.isInLava() || p.onClimbable() || p.getAbilities().flying) {
            spent = false;
            return;
        }
        // Ignored presses leave spent untouched, so it still waits for the next landing.
        if (!pressed || mc.screen != null || p.isPassenger()) return;
        if (p.isFallFlying()) {
            // Ending a glide returns before spent is set, so it never uses up the double jump.
            p.stopFallFlying();
            PacketDistributor.sendToServer(new AirMoveC2S(AirMoveC2S.STOP_GLIDE));
            return;
        }
        // A crawl, or a point launch waiting on this very press, takes the key instead.
        if (spent || ClientWallCrawl.latched() || ClientSpiderAir.canPointLaunch()) return;
        DoubleJump jump = kind();
        if (jump == null) return;
        spent = true;
        // Lift replaces the fall; carry pushes along the facing.
        float yaw = p.getYRot() * Mth.DEG_TO_RAD;
        Vec3 v = p.getDeltaMovement();
        // At yaw 0 the sine is 0 and the cosine is 1, so all the carry goes into +z. At yaw 90 it
        // all goes into -x.
        p.setDeltaMovement(v.x - Mth.sin(yaw) * jump.carry(), jump.lift(), v.z + Mth.cos(yaw) * jump.carry());
        // The fall counted before the jump is dropped, so the landing is judged only from the
        // height fallen after it.
        p.resetFallDistance();
        ClientDoubleJump.start(p.getId(), jump.ordinal());
        PacketDistributor.sendToServer(new AirMoveC2S(AirMoveC2S.JUMP));
    }

    /** The double jump the server would grant: the held power's, else the first owned one's. */
    private static DoubleJump kind() {
        DoubleJump held = ClientPowerState.getPower().map(DoubleJump::of).orElse(null);
        if (held != null) return held;
        for (Power power : ClientPowerState.wheelPowers()) {
            DoubleJump jump = DoubleJump.of(power);
            if (jump != null) return jump;
        }
        return null;
    }

    public static void clear() {
        jumpWas = false;
        spent = false;
    }
}
