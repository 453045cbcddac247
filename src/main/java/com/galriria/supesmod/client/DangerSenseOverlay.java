package com.galriria.supesmod.client;

import com.galriria.supesmod.power.Power;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * Threat sense: hostiles inside 24 blocks bleed an amber wash in from the
 * screen edge nearest them, the stronger the closer. Threats behind you light
 * the bottom edge.
 *
 * Both Danger Sense and Arachnid show it. Each edge shows only its strongest
 * threat, so when several arrive together the nearest one decides the wash.
 */
public final class DangerSenseOverlay {
    private DangerSenseOverlay() {}

    private static final int THICKNESS = 26;
    private static final float MAX_ALPHA = 0.45f;
    private static final int TINT = 0x00FFD11A;

    public static void render(GuiGraphics g, Minecraft mc) {
        Player self = mc.player;
        if (self == null || mc.level == null) return;
        if (ClientPowerState.getPower()
                .filter(p -> p == Power.DANGER_SENSE || p == Power.ARACHNID)
                .isEmpty()) return;

        // Strongest threat per screen edge: top, right, bottom, left. Reused,
        // because this runs every frame.
        Arrays.fill(EDGES, 0f);

        double range = 24.0;
        // The box is a cube, so entities in its corners can lie beyond 24 blocks. The distance
        // check below drops them.
        AABB near = self.getBoundingBox().inflate(range);
        List<LivingEntity> threats = mc.level.getEntitiesOfClass(
                LivingEntity.class, near, e -> e instanceof Enemy && e.isAlive() && e != self);
        if (threats.isEmpty()) return;

        for (LivingEntity e : threats) {
            double dist = e.distanceTo(self);
            if (dist > range) continue;
            float proximity = 1f - (float) (dist / range); // 0..1, closer = 1
            // Squared falloff: at 12 blocks, proximity is 0.5 and strength is 0.25 × 0.45 ≈ 0.11.
            float strength = proximity * proximity * MAX_ALPHA;

            // Bearing of the threat relative to where the player is facing:
            // 0° = ahead, 90° = right, 180/-180 = behind, -90° = left.
            double dx = e.getX() - self.getX();
            double dz = e.getZ() - self.getZ();
            // This is the threat's yaw in the game's convention minus the player's yaw.
            // wrapDegrees then brings it into -180..180.
            float bearing = (float) (Math.toDegrees(Math.atan2(-dx, dz)) - self.getYRot());
            bearing = Mth.wrapDegrees(bearing);

            // Distribute onto the four edges with a cone falloff so a threat
            // directly right contributes to the right edge strongly and to
            // top/bottom weakly.
            for (int edge = 0; edge < 4; edge++) {
                float edgeAngle = edge * 90f; // top=0, right=90, bottom=180, left=270
                float delta = Math.abs(Mth.wrapDegrees(bearing - edgeAngle));
                // An edge 90° or more away gets nothing. A threat at bearing 45 gives both top and
                // right a share of 0.5.
                if (delta >= 90f) continue;
                float share = 1f - (delta / 90f);
                // Taking the max instead of summing means a crowd never outshines its single
                // nearest member.
                EDGES[edge] = Math.max(EDGES[edge], strength * share);
            }
        }
        float top = EDGES[0], right = EDGES[1], bottom = EDGES[2], left = EDGES[3];

        int w = g.guiWidth(), h = g.guiHeight();
        // vertical means the gradient runs top to bottom. reversed puts the solid colour at the
        // far end.
        bar(g, 0, 0, w, THICKNESS, top, true, false); // top edge, fading down
        bar(g, w - THICKNESS, 0, w, h, right, false, true); // right
        bar(g, 0, h - THICKNESS, w, h, bottom, true, true); // bottom
        bar(g, 0, 0, THICKNESS, h, left, false, false); // left
    }

    /**
     * This is shared across frames and refilled each call, so render must not run from two threads
     * at once.
     */
    private static final float[] EDGES = new float[4];

    /** Fade from the edge inward. Vertical bands use fillGradient top->bottom;
        horizontal bands are built from 1px columns. */
    private static void bar(
            GuiGraphics g, int x0, int y0, int x1, int y1, float alpha, boolean vertical, boolean reversed) {
        // Anything at or below 0.01, about 3 of 255, is skipped.
        if (alpha <= 0.01f) return;
        int solid = argb(alpha);
        int clear = argb(0f);
        if (vertical) {
            // Opaque at the screen edge, transparent toward the centre.
            g.fillGradient(x0, y0, x1, y1, reversed ? clear : solid, reversed ? solid : clear);
        } else {
            // Side bands: one column per pixel with a squared ease.
            int width = x1 - x0;
            for (int i = 0; i < width; i++) {
                // On the left band (not reversed), t is 1 at column 0, at the screen edge. On the
                // right band, t climbs to 25/26 at the last column.
                float t = reversed ? (float) i / width : 1f - (float) i / width;
                int col = argb(alpha * t * t);
                g.fill(x0 + i, y0, x0 + i + 1, y1, col);
            }
        }
    }

    private static int argb(float alpha) {
        int a = Mth.clamp(Math.round(alpha * 255f), 0, 255);
        return (a << 24) | TINT;
    }
}
