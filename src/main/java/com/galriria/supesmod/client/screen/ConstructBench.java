package com.galriria.supesmod.client.screen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galriria.supesmod.client.ConstructModel;
import com.galriria.supesmod.power.CustomConstruct;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A 3D editing view of a 16×16×16 construct: drag to orbit, scroll to zoom,
 * pan to move the view. The cell under the cursor is found by inverting the
 * render pose and marching a ray through the cube; a translucent ghost block
 * shows where a placement would go, and an outline marks the hovered cell.
 */
public class ConstructBench {

    // ----- render geometry -----------------------------------------------------

    private static final float HALF = 8.0f;
    private static final float LIFT = 220.0f;      // Z offset of the model in front of the GUI
    private static final float MIN_ZOOM = 2.5f;
    private static final float MAX_ZOOM = 14.0f;

    private float yaw = 35f, pitch = 24f, zoom = 6f;
    private int floor;     // the y layer placement happens on, and the ghost plane
    private Hit hover;

    // screen-space pan offset in pixels, clamped to ±260
    private float panX, panY;

    /** A resolved pick. {@link #placeable} means {@code px/py/pz} lie in the
     *  editable range ({@code 0..15} on every axis); {@link #removable} means
     *  {@code bx/by/bz} hold a real block. */
    public record Hit(int px, int py, int pz, int bx, int by, int bz, boolean onBlock) {
        public boolean placeable() { return in(px) && in(py) && in(pz); }
        public boolean removable() { return onBlock; }
        private static boolean in(int v) { return v >= 0 && v < 16; }
    }

    public int floor() { return floor; }

    /** Clamped to 0..15, never wrapping. */
    public void setFloor(int y) { floor = Math.max(0, Math.min(15, y)); }

    public Hit hover() { return hover; }

    /** Drag deltas → yaw/pitch, with pitch clamped short of the poles so the
     *  view can't flip upside down. */
    public void orbit(double dx, double dy) {
        // Java's % keeps the sign, so yaw stays within (-360, 360) rather than 0..360.
        yaw = (float) ((yaw + dx * 1.4) % 360.0);
        pitch = (float) Math.max(-89.0, Math.min(89.0, pitch + dy * 1.0));
    }

    /** Pans the view, in pixels, clamped to ±260 on each axis. */
    public void pan(double dx, double dy) {
        panX = (float) Math.max(-260, Math.min(260, panX + dx));
        panY = (float) Math.max(-260, Math.min(260, panY + dy));
    }

    /** Resets the pan offset. */
    public void recentre() {
        panX = 0;
        panY = 0;
    }

    /** Scroll to zoom. Multiplicative and symmetric, so zooming in and back
     *  out returns to the same size. */
    public void pinch(double clicks) {
        // Only the sign of clicks counts. Each notch scales by 1.12, so 6 goes to 6.72 and back to
        // 6.
        zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM,
                zoom * (clicks > 0 ? 1.12 : 1.0 / 1.12)));
    }

    // ----- the pose -----------------------------------------------------------

    /** Applies the model→screen transform. The caller owns push/popPose and the
     *  scissor. */
    private void apply(PoseStack pose, float cx, float cy) {
        pose.translate(cx, cy, LIFT);
        // GUI y grows downward, so the negative y scale makes model +y point up the screen.
        pose.scale(zoom, -zoom, zoom);        // mirrored so +y is up
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.translate(-HALF, -HALF, -HALF);  // centre the cube on the pivot
    }

    private static Vec3 rotX(Vec3 v, double deg) {
        double r = Math.toRadians(deg), c = Math.cos(r), s = Math.sin(r);
        return new Vec3(v.x, v.y * c - v.z * s, v.y * s + v.z * c);
    }

    private static Vec3 rotY(Vec3 v, double deg) {
        double r = Math.toRadians(deg), c = Math.cos(r), s = Math.sin(r);
        return new Vec3(v.x * c + v.z * s, v.y, -v.x * s + v.z * c);
    }

    /** Screen point → model space at view depth {@code mz}, by running the pose
     *  in reverse: un-zoom and un-flip, undo pitch then yaw, and add back the
     *  pivot half-offset. */
    private Vec3 toModel(double mx, double my, float cx, float cy, double mz) {
        // The GUI projection is orthographic, so screen x/y do not depend on depth. LIFT drops out
        // of the inverse and mz can be any depth. Using cy - my undoes the negative y scale.
        Vec3 r = new Vec3((mx - cx) / zoom, (cy - my) / zoom, mz);
        // apply turns by yaw inside pitch, so the inverse undoes pitch first, then yaw.
        return rotY(rotX(r, -pitch), -yaw).add(HALF, HALF, HALF);
    }

    /** Marches a ray from the cursor into the cube. Returns the first filled
     *  cell hit (with the empty cell in front of it as the placement target),
     *  else the cell where the ray crosses the floor plane, else null. */
    public Hit pick(CustomConstruct design, double mx, double my, float cx, float cy) {
        // Starts 64 units toward the viewer, well outside the cube, whose corners lie 8√3 ≈ 13.9
        // units from its centre.
        Vec3 o = toModel(mx, my, cx, cy, 64.0);
        Vec3 dir = rotY(rotX(new Vec3(0, 0, -1), -pitch), -yaw).normalize();

        int n = 16;
        double step = 0.04;     // march step in model units
        // lx, ly and lz are read only once seen is true, when they hold a real cell.
        int lx = Integer.MIN_VALUE, ly = 0, lz = 0;
        boolean seen = false;
        // The floor plane is closed form: find where the ray crosses y = floor
        // inside the footprint, and stop marching once the ray passes it.
        double planeT = Double.MAX_VALUE;
        int floorX = 0, floorZ = 0;
        // A ray parallel to the plane never crosses it. t > 0 keeps crossings in front of the
        // start, and the footprint check keeps them within 0..16.
        if (Math.abs(dir.y) > 1.0e-6) {
            double t = (floor - o.y) / dir.y;
            if (t > 0) {
                double hx = o.x + dir.x * t, hz = o.z + dir.z * t;
                if (hx >= 0 && hx < n && hz >= 0 && hz < n) {
                    planeT = t;
                    floorX = (int) Math.floor(hx);
                    floorZ = (int) Math.floor(hz);
                }
            }
        }
        // At most 128 / 0.04 = 3200 samples along the ray.
        for (double t = 0; t < 128; t += step) {
            // The floor plane hides everything beyond it, so a block behind the floor is never
            // picked.
            if (t > planeT) break; // the floor is in front of anything further along
            double x = o.x + dir.x * t, y = o.y + dir.y * t, z = o.z + dir.z * t;
            if (x < 0 || y < 0 || z < 0 || x >= n || y >= n || z >= n) {
                // Outside the cube: keep going until the ray enters, stop once it has left.
                if (seen) break;
                continue;
            }
            // The bounds check above makes every coordinate non-negative, so the int cast equals
            // floor.
            int bx = (int) x, by = (int) y, bz = (int) z;
            if (design != null && design.cell(bx, by, bz) != null) {
                // The placement target is the last empty cell sampled before the block. If the
                // very first sample inside the cube is already filled, the block's own cell is
                // used.
                return seen ? new Hit(lx, ly, lz, bx, by, bz, true)
                        : new Hit(bx, by, bz, bx, by, bz, true);
            }
            lx = bx; ly = by; lz = bz;
            seen = true;
        }
        if (planeT < Double.MAX_VALUE) {
            // A floor hit carries no block: its b-coordinates are zero and onBlock is false.
            return new Hit(floorX, floor, floorZ, 0, 0, 0, false);
        }
        return null;
    }

    /**
     * Renders the construct plus floor grid, scissored to the canvas
     * rectangle, and refreshes {@link #hover}.
     */
    public void render(GuiGraphics gui, CustomConstruct design,
                       int x0, int y0, int w, int h, double mouseX, double mouseY,
                       int tint, BlockState ghost) {
        float cx = x0 + w / 2.0f + panX;
        float cy = y0 + h / 2.0f + panY;
        boolean over = mouseX >= x0 && mouseX < x0 + w && mouseY >= y0 && mouseY < y0 + h;
        // Recomputed every frame, and null whenever the cursor is off the canvas.
        hover = over ? pick(design, mouseX, mouseY, cx, cy) : null;

        gui.enableScissor(x0, y0, x0 + w, y0 + h);
        PoseStack pose = gui.pose();
        pose.pushPose();
        apply(pose, cx, cy);

        MultiBufferSource.BufferSource buffers =
                Minecraft.getInstance().renderBuffers().bufferSource();

        grid(pose, buffers);

        Lighting.setupForEntityInInventory();
        ConstructModel.draw(design, pose, buffers, tint, 0.95f, 0xF000F0);

        // A ghost block only where a placement is possible.
        if (hover != null && hover.placeable() && ghost != null && !ghost.isAir()) {
            pose.pushPose();
            pose.translate(hover.px(), hover.py(), hover.pz());
            ConstructModel.block(ghost, pose, buffers, tint, 0.45f, 0xF000F0);
            pose.popPose();
        }
        // Flushes the model and ghost under inventory lighting before the lighting is reset for
        // the outline.
        buffers.endBatch();
        Lighting.setupFor3DItems();

        // One white outline: stronger around a hit block, fainter on the
        // floor cell awaiting a placement.
        if (hover != null) {
            VertexConsumer lines = buffers.getBuffer(RenderType.lines());
            boolean onBlock = hover.onBlock();
            AABB box = onBlock
                    ? new AABB(hover.bx(), hover.by(), hover.bz(),
                            hover.bx() + 1, hover.by() + 1, hover.bz() + 1)
                    : new AABB(hover.px(), hover.py(), hover.pz(),
                            hover.px() + 1, hover.py() + 1, hover.pz() + 1);
            // Inflated slightly so the outline does not z-fight the block faces.
            LevelRenderer.renderLineBox(pose, lines, box.inflate(0.002),
                    1, 1, 1, onBlock ? 0.9f : 0.55f);
            buffers.endBatch(RenderType.lines());
        }

        pose.popPose();
        gui.disableScissor();
    }

    /** The floor plane: a 16×16 lattice on the active y level plus the cube
     *  outline. */
    private void grid(PoseStack pose, MultiBufferSource.BufferSource buffers) {
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        int n = 16;
        // n + 1 lines each way bound n cells. The two outer lines are drawn stronger.
        for (int i = 0; i <= n; i++) {
            boolean edge = i == 0 || i == n;
            float a = edge ? 0.55f : 0.18f;
            line(pose, lines, i, floor, 0, i, floor, n, 0.75f, 0.78f, 0.85f, a);
            line(pose, lines, 0, floor, i, n, floor, i, 0.75f, 0.78f, 0.85f, a);
        }
        LevelRenderer.renderLineBox(pose, lines, new AABB(0, 0, 0, n, n, n),
                0.40f, 0.42f, 0.50f, 0.35f);
        buffers.endBatch(RenderType.lines());
    }

    /** Emits one line segment with its direction as the normal; zero-length
     *  segments are skipped. */
    private static void line(PoseStack pose, VertexConsumer out,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float r, float g, float b, float a) {
        PoseStack.Pose last = pose.last();
        float nx = x1 - x0, ny = y1 - y0, nz = z1 - z0;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero-length segment has no direction to turn into a normal.
        if (len == 0) return;
        nx /= len; ny /= len; nz /= len;
        out.addVertex(last, x0, y0, z0).setColor(r, g, b, a).setNormal(last, nx, ny, nz);
        out.addVertex(last, x1, y1, z1).setColor(r, g, b, a).setNormal(last, nx, ny, nz);
    }

    /** The next direction in 3D data-value order, wrapping after the sixth. */
    public static Direction next(Direction face) {
        // Index 5 wraps back to 0.
        return Direction.from3DDataValue((face.get3DDataValue() + 1) % 6);
    }
}
