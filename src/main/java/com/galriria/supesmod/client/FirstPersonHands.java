package com.galriria.supesmod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Where to draw the controlling player's own hands in first person: a fixed
 * distance out along the look ray, offset across and below the view centre.
 *
 * The offsets are fractions of the visible view at that distance, worked out
 * from the FOV setting and the window's aspect ratio.
 */
public final class FirstPersonHands {

    /** Across the view from centre, as a fraction of the view half-width. */
    private static final double ACROSS = 0.62;

    /** Below the view centre, as a fraction of the view half-height. */
    private static final double BELOW = 0.75;

    /** Distance out along the look ray, in blocks. */
    private static final double AHEAD = 1.1;

    private FirstPersonHands() {}

    /** Whether the given player is the one on screen, viewed in first person. */
    public static boolean own(Player player) {
        Minecraft mc = Minecraft.getInstance();
        return mc.options.getCameraType().isFirstPerson() && player == mc.getCameraEntity();
    }

    /**
     * World position of one hand this frame. {@code side} is +1 for the main-arm
     * side, -1 for the other.
     */
    public static Vec3 hand(Player player, Vec3 look, float partialTick, double side) {
        Minecraft mc = Minecraft.getInstance();

        // Camera basis: forward is the look ray, right stays level, down follows.
        Vec3 right = new Vec3(-look.z, 0, look.x);
        // A look straight up or down leaves no horizontal part, so right falls back to +x rather
        // than dividing by a near-zero length.
        double rl = right.length();
        right = rl > 1.0e-4 ? right.scale(1.0 / rl) : new Vec3(1, 0, 0);
        // look × right points down. For example, look (0,0,1) gives right (-1,0,0) and down
        // (0,-1,0).
        Vec3 down = look.cross(right).normalize();

        // This treats the FOV setting as the vertical angle. At FOV 70: tan(35°) × 1.1 ≈ 0.770
        // blocks half-height.
        double halfH = Math.tan(Math.toRadians(mc.options.fov().get()) / 2) * AHEAD;
        // The window height can be 0, for example while minimised, so a 16:9 ratio stands in to
        // avoid dividing by zero.
        double aspect = mc.getWindow().getHeight() == 0
                ? 16.0 / 9.0
                : (double) mc.getWindow().getWidth() / mc.getWindow().getHeight();
        double halfW = halfH * aspect;

        boolean lefty = player.getMainArm() == HumanoidArm.LEFT;
        // Left-handed players are mirrored, so side +1 stays on the main arm. At FOV 70 and 16:9,
        // halfW ≈ 1.369, across ≈ 0.849 and below ≈ 0.578 blocks.
        double across = (lefty ? -side : side) * ACROSS * halfW;

        return player.getEyePosition(partialTick)
                .add(look.scale(AHEAD))
                .add(right.scale(across))
                .add(down.scale(BELOW * halfH));
    }
}
