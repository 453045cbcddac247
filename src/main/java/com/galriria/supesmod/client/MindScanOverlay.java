package com.galriria.supesmod.client;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

import org.joml.Vector3f;

/**
 * the lines Mind-Touch reads, drawn beside the scanned entity on screen.
 * A normal reading sits on a dark translucent backdrop; a stark reading gets
 * a targeting reticle around the entity and a tinted panel with lighter
 * borders, in white text.
 */
public final class MindScanOverlay {

    private static final int COLOUR = 0xFFF2D023;

    private static final int BACKDROP = 0xA0000000;

    private static final int STARK_TEXT = 0xFFFFFFFF;

    private MindScanOverlay() {}

    public static void register(RegisterGuiLayersEvent event) {
        event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath("galriria", "mind_scan"),
                MindScanOverlay::render);
    }

    /** bounds for half the reticle's size, in pixels. */
    private static final int RETICLE_MIN = 14;
    private static final int RETICLE_MAX = 90;

    private static final int CORNER = 6;

    /** pixels between the entity's screen point and the label's right edge. */
    private static final int GAP = 14;

    private static final int LINE = 10;

    private static void render(GuiGraphics graphics, DeltaTracker delta) {
        List<String> lines = ClientMindScan.lines();
        if (lines.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui) {
            return;
        }
        // If the scanned entity is not loaded on the client, nothing is drawn, even when there are
        // lines.
        Entity target = mc.level.getEntity(ClientMindScan.entityId());
        if (target == null) {
            return;
        }
        float pt = delta.getGameTimeDeltaPartialTick(false);

        boolean stark = ClientMindScan.stark();
        // the panel colour sent with the reading
        int panel = ClientMindScan.chip();
        // the lighter border colour
        int edge = lighten(panel);

        // roughly the middle of the body
        Vec3 at = target.getPosition(pt).add(0.0, target.getBbHeight() * 0.55, 0.0);
        // A null result means the body point is behind or almost at the camera. Then the label and
        // reticle are both skipped.
        Vector3f screen = project(mc, at, pt);
        if (screen == null) {
            return;
        }

        if (stark) {
            reticle(graphics, mc, target, screen, pt, edge);
        }

        int widest = 0;
        for (String line : lines) {
            widest = Math.max(widest, mc.font.width(line));
        }

        // The label sits left of the entity: its right edge is GAP px before the projected point.
        int x = (int) screen.x - GAP - widest;
        // Centres the block vertically on the point. Example: 3 lines are 30 px tall, so the block
        // starts 15 px above it.
        int y = (int) screen.y - lines.size() * LINE / 2;
        // Clamping keeps a 2 px margin. A label wider than the screen still starts at x = 2.
        x = Math.max(2, Math.min(x, graphics.guiWidth() - widest - 2));
        y = Math.max(2, Math.min(y, graphics.guiHeight() - lines.size() * LINE - 2));

        int bottom = y + lines.size() * LINE;
        if (stark) {
            graphics.fill(x - 4, y - 3, x + widest + 4, bottom + 1, panel);
            graphics.fill(x - 4, y - 3, x + widest + 4, y - 2, edge);
            graphics.fill(x - 4, bottom, x + widest + 4, bottom + 1, edge);
        } else {
            graphics.fill(x - 3, y - 2, x + widest + 3, bottom, BACKDROP);
        }

        int row = y;
        for (String line : lines) {
            graphics.drawString(mc.font, line, x, row, stark ? STARK_TEXT : COLOUR, false);
            row += LINE;
        }
    }

    /** the tinted targeting box. 4 corner L-shapes around the entity's
     * screen-space bounds plus a centre cross.*/
    private static void reticle(GuiGraphics graphics, Minecraft mc, Entity target,
                                Vector3f centre, float pt, int colour) {
        // half the apparent height, so the box hugs near and far entities alike
        Vector3f top = project(mc, target.getPosition(pt).add(0.0, target.getBbHeight(), 0.0), pt);
        int half = RETICLE_MIN;
        if (top != null) {
            // The centre is at 0.55 of the body height and the top at 1.0. This distance is
            // therefore 0.45 of the apparent height.
            half = (int) Math.abs(centre.y - top.y);
        }
        half = Math.max(RETICLE_MIN, Math.min(RETICLE_MAX, half));

        int cx = (int) centre.x;
        int cy = (int) centre.y;
        int l = cx - half;
        int r = cx + half;
        int t = cy - half;
        int b = cy + half;
        // half is at least 14, so half / 2 is at least 7 and arm always comes out as 6.
        int arm = Math.min(CORNER, half / 2);

        // sign pairs: which way each corner's L opens
        for (int[] corner : new int[][] {{l, t, 1, 1}, {r, t, -1, 1}, {l, b, 1, -1}, {r, b, -1, -1}}) {
            int x = corner[0];
            int y = corner[1];
            int dx = corner[2];
            int dy = corner[3];
            // min and max order the edges whichever way the corner opens. Each arm is one pixel
            // thick.
            graphics.fill(Math.min(x, x + dx * arm), y, Math.max(x, x + dx * arm), y + 1, colour);
            graphics.fill(x, Math.min(y, y + dy * arm), x + 1, Math.max(y, y + dy * arm), colour);
        }
        graphics.fill(cx - 2, cy, cx + 3, cy + 1, colour);
        graphics.fill(cx, cy - 2, cx + 1, cy + 3, colour);
    }

    /** the tint, pushed three fifths of the way to white, kept opaque. */
    private static int lighten(int argb) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // Integer arithmetic. Example: a channel of 0 becomes 0 + 255 * 3 / 5 = 153, and 255 stays
        // 255.
        r += (255 - r) * 3 / 5;
        g += (255 - g) * 3 / 5;
        b += (255 - b) * 3 / 5;
        // The panel's own alpha is dropped, so the border is always opaque.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * world point to GUI pixels. Returns null when the point is behind the
     * camera or too close in front of it.
     */
    private static Vector3f project(Minecraft mc, Vec3 at, float pt) {
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 delta = at.subtract(camera.getPosition());
        Vector3f look = camera.getLookVector();
        Vector3f up = camera.getUpVector();
        Vector3f left = camera.getLeftVector();

        // distance along the view direction
        double forward = delta.x * look.x() + delta.y * look.y() + delta.z * look.z();
        // Points within 0.05 of the camera plane are rejected. Dividing by such a small forward
        // distance would send the coordinates far off screen.
        if (forward <= 0.05) {
            return null;
        }
        double sideways = delta.x * left.x() + delta.y * left.y() + delta.z * left.z();
        double vertical = delta.x * up.x() + delta.y * up.y() + delta.z * up.z();

        double fov = mc.options.fov().get();
        double halfHeight = mc.getWindow().getGuiScaledHeight() / 2.0;
        // This uses the FOV option setting. Example: FOV 70 with a half height of 120 gives 120 /
        // tan(35°) ≈ 171 px.
        double focal = halfHeight / Math.tan(Math.toRadians(fov) / 2.0);

        // The basis vector points left, so positive sideways moves the point towards smaller x.
        double sx = mc.getWindow().getGuiScaledWidth() / 2.0 - sideways / forward * focal;
        double sy = halfHeight - vertical / forward * focal;
        // z holds the forward distance. The callers here read only x and y.
        return new Vector3f((float) sx, (float) sy, (float) forward);
    }
}
