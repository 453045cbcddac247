package com.galriria.supesmod.client.fx;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.power.CosmicRays;
import com.galriria.supesmod.power.Cosmos;
import com.galriria.supesmod.power.SpaceDerelicts;
import com.galriria.supesmod.power.SpaceTravel;
import com.galriria.supesmod.power.StarshipEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client rendering for the space dimension: the starfield, the solar-system
 * bodies drawn as lit cubes, the asteroid belt, derelict beacons, the
 * cosmic-ray storm, rings and glows, plus the HUD tags and the middle-click
 * target lock.
 */
public final class SpaceRenderer {
    private static final ResourceLocation SOFT = ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/soft_glow.png");
    private static final ResourceLocation SATURN_RING = ResourceLocation.fromNamespaceAndPath("galriria", "textures/space/saturn_ring.png");
    private static final ResourceLocation STATION_RING = ResourceLocation.fromNamespaceAndPath("galriria", "textures/space/nidavellir_ring.png");
    private static final ResourceLocation ROCK = ResourceLocation.fromNamespaceAndPath("galriria", "textures/space/rock.png");

    /** One distant star: direction on the unit sphere, size, colour, and a base brightness. */
    private record Star(Vec3 dir, float size, int rgb, float alpha) {}

    /** A belt rock: position, size and starting spin angle. */
    private record Rock(Vec3 at, float size, float turn) {}

    /**
     * Filled once when the class loads, and only read afterwards.
     */
    private static final List<Star> STARS = new ArrayList<>();

    /** Ids of derelicts the player has seen. */
    public static final Set<Integer> SEEN = ConcurrentHashMap.newKeySet();
    private static final List<Rock> BELT = new ArrayList<>();

    /** Offset added to the camera to get its position in the solar-system frame. */
    private static Vec3 origin = Vec3.ZERO;

    /** True while the storm is the locked target. */
    private static boolean lockedStorm;

    /** The body locked by middle-click, or null. */
    private static Cosmos.Body locked;

    /** Corner texture coordinates in quad order. */
    private static final float[][] UV = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};

    static {
        // Fixed seed, so every client sees the same sky.
        Random random = new Random(20261011L);
        // Stars and then the belt draw from one seeded stream in a fixed order. Changing the
        // count, a draw or the order here also moves every belt rock.
        for (int i = 0; i < 1700; i++) {
            double x = random.nextGaussian();
            double y = random.nextGaussian();
            double z = random.nextGaussian();
            // Four in ten stars are flattened toward a band across the sky.
            if (i % 10 < 4) y *= 0.16;
            Vec3 dir = new Vec3(x, y, z);
            // A near-zero vector cannot be normalized, so it is dropped and the list may hold
            // fewer than 1700 stars.
            if (dir.lengthSqr() < 0.0001) continue;
            // The turns, in radians, tilt the flattened band off the horizontal plane.
            dir = dir.normalize().xRot(0.9f).yRot(0.5f);
            float bright = random.nextFloat();
            // About 8% get the first tint, 8% the second, 6% the third, the rest white.
            int rgb = bright > 0.92f ? 0xBFD4FF : bright > 0.84f ? 0xFFE2B0 : bright > 0.78f ? 0xFFC0A0 : 0xFFFFFF;
            // Squaring bright favours small stars. Size runs 0.0016 to 0.0058 of the shell radius,
            // base alpha 0.45 to 1.
            STARS.add(new Star(dir, 0.0016f + 0.0042f * bright * bright, rgb, 0.45f + 0.55f * bright));
        }
        for (int i = 0; i < 280; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double out = 6300 + random.nextDouble() * 1100;
            // Rocks lie 6300 to 7400 from the centre, up to 160 off the plane, sized 6 to 28,
            // starting at 0 to 2π.
            BELT.add(new Rock(new Vec3(Math.cos(angle) * out, (random.nextDouble() - 0.5) * 320, Math.sin(angle) * out),
                    6 + random.nextFloat() * 22, random.nextFloat() * 6.28f));
        }
    }

    public static void setOrigin(double x, double y, double z) {
        origin = new Vec3(x, y, z);
    }

    public static Vec3 originNow() { return origin; }

    /**
     * Unit direction from the player to the locked target, or null when
     * nothing is locked, the target is reached, or the player has left space.
     */
    public static Vec3 course(Player player) {
        Minecraft mc = Minecraft.getInstance();
        if (lockedStorm) {
            if (!inSpace(mc)) { lockedStorm = false; return null; }
            Vec3 to = CosmicRays.storm(mc.level.getGameTime()).subtract(player.position().add(originNow()));
            // Within one block the target counts as reached, which also avoids normalizing a zero
            // vector.
            return to.lengthSqr() < 1 ? null : to.normalize();
        }
        if (locked == null) return null;
        if (!inSpace(mc)) { locked = null; return null; }
        Vec3 to = locked.centre().subtract(player.position().add(originNow()));
        return to.lengthSqr() < 1 ? null : to.normalize();
    }

    /** Middle-click in space: release the current lock, or lock onto what the camera is pointing at. */
    @SubscribeEvent
    public void onMouse(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getButton() != org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_MIDDLE
                || event.getAction() != org.lwjgl.glfw.GLFW.GLFW_PRESS
                || mc.screen != null || mc.player == null || !inSpace(mc)) return;
        // Cancelling keeps the game's own middle-click action from also running.
        event.setCanceled(true);
        // A lock is always released first, so a second click only unlocks. Only one of locked and
        // lockedStorm is ever set, since each is set only after the other was found clear.
        if (lockedStorm) {
            lockedStorm = false;
            mc.gui.setOverlayMessage(Component.translatable("space.galriria.unlocked", Component.translatable("space.galriria.storm")), false);
            return;
        }
        if (locked != null) {
            mc.gui.setOverlayMessage(Component.translatable("space.galriria.unlocked", Component.translatable(locked.nameKey())), false);
            locked = null;
            return;
        }
        // Of the bodies with a level, pick the one closest to the line of sight
        // within a cone that widens with the body's apparent size.
        Camera camera = mc.gameRenderer.getMainCamera();
        Vector3f lookF = camera.getLookVector();
        Vec3 look = new Vec3(lookF.x(), lookF.y(), lookF.z());
        Vec3 cam = camera.getPosition().add(originNow());
        Cosmos.Body best = null;
        // Starting at -1 lets the storm win when no body qualifies.
        double bestFacing = -1;
        for (Cosmos.Body body : Cosmos.Body.values()) {
            if (body.level() == null) continue;
            Vec3 to = body.centre().subtract(cam);
            double d = to.length();
            if (d < 1) continue;
            // The cone half-angle is the body's angular radius plus 4°, kept between 12° and 1.5
            // rad. A size 100 body at 1000 gives about 8.3°, raised to 12°.
            double wide = Math.max(Math.toRadians(12), Math.min(1.5,
                    Math.atan2(body.size() * 0.75, d) + Math.toRadians(4)));
            // facing is the cosine of the angle off the line of sight, so larger is nearer the
            // centre.
            double facing = to.dot(look) / d;
            if (facing >= Math.cos(wide) && facing > bestFacing) { bestFacing = facing; best = body; }
        }
        // The storm wins when it is within 10 km and nearer the line of sight.
        Vec3 stormTo = CosmicRays.storm(mc.level.getGameTime()).subtract(cam);
        double sd = stormTo.length();
        if (sd < 10000) {
            double facing = stormTo.dot(look) / sd;
            if (facing >= Math.cos(Math.toRadians(15)) && facing > bestFacing) {
                lockedStorm = true;
                mc.gui.setOverlayMessage(Component.translatable("space.galriria.locked", Component.translatable("space.galriria.storm")), false);
                return;
            }
        }
        if (best == null) {
            mc.gui.setOverlayMessage(Component.translatable("space.galriria.nothing_to_lock"), false);
            return;
        }
        locked = best;
        mc.gui.setOverlayMessage(Component.translatable("space.galriria.locked", Component.translatable(best.nameKey())), false);
    }

    private static boolean inSpace(Minecraft mc) {
        return mc.level != null && mc.level.dimension().equals(SpaceTravel.SPACE);
    }

    /**
     * The whole sky of the space dimension: stars, bodies, belt, derelicts,
     * the storm, rings and glows, each pulled inside the far plane.
     */
    static void drawSky(org.joml.Matrix4f modelView, Camera camera, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (!inSpace(mc)) return;
        // The camera in the solar-system frame, where all bodies have their coordinates.
        Vec3 cam = camera.getPosition().add(originNow());
        PoseStack stack = new PoseStack();
        stack.mulPose(modelView);
        PoseStack.Pose pose = stack.last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        // Draw no farther than the nearer of the far plane and the render distance.
        float far = Math.min(mc.gameRenderer.getDepthFar(), mc.options.getEffectiveRenderDistance() * 16.0f);
        long time = mc.level.getGameTime();
        // Wrapping before the float cast keeps the count small enough for the float to keep the
        // partial tick's fraction.
        float time2 = (time % 240000) + partial;
        // Push the fog out of reach for the sky pass; restored after the pass.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);
        RenderSystem.setShaderFogEnd(Float.MAX_VALUE);

        // Stars: soft glow sprites on a shell just inside the far plane.
        VertexConsumer points = buffers.getBuffer(GalririaRenderTypes.glow(SOFT));
        // Sizing by the shell radius keeps a star's apparent size the same whatever the far plane.
        double shell = far * 0.9;
        for (Star star : STARS) {
            Vec3 at = star.dir.scale(shell);
            Vec3 side = FxGeometry.perpendicular(star.dir);
            Vec3 up = side.cross(star.dir).normalize();
            // Size shifts the phase so stars twinkle out of step, between 0.7 and 1 of base alpha.
            float twinkle = 0.85f + 0.15f * Mth.sin(time2 * 0.05f + star.size * 9000);
            double half = star.size * shell;
            quad(points, pose, at.subtract(side.scale(half)).subtract(up.scale(half)),
                                        at.subtract(side.scale(half)).add(up.scale(half)),
                                        at.add(side.scale(half)).add(up.scale(half)),
                                        at.add(side.scale(half)).subtract(up.scale(half)),
                    0, 1, FxGeometry.argb(star.alpha * twinkle, star.rgb));
        }
        // Each group is flushed before the next buffer is taken, so it is drawn with its own
        // render type and in this order.
        buffers.endBatch();

        // Bodies: cubes lit from the sun; stars and Nidavellir are drawn unlit.
        Vec3 sun = Cosmos.Body.SUN.centre();
        for (Cosmos.Body body : Cosmos.Body.values()) {
            Vec3 to = body.centre().subtract(cam);
            // Moons get a smaller least size than the other bodies.
            double[] placed = place(to, body.size(), far, body.kind() == Cosmos.Kind.MOON ? 0.0012 : 0.0035);
            Vec3 at = to.scale(placed[0]);
            double half = placed[1];
            // Without a light direction the cube is drawn at full brightness.
            Vec3 light = body.kind() == Cosmos.Kind.STAR || body == Cosmos.Body.NIDAVELLIR
                    ? null : sun.subtract(body.centre()).normalize();
            cube(buffers.getBuffer(RenderType.beaconBeam(body.texture(), false)), pose, at, half, 0, light);
        }
        // The asteroid belt: spinning cubes within 5 km, skipped when they
        // would be too small on screen.
        VertexConsumer rocks = buffers.getBuffer(RenderType.beaconBeam(ROCK, false));
        for (Rock rock : BELT) {
            Vec3 to = rock.at.subtract(cam);
            double far2 = to.lengthSqr();
            // Comparing squares avoids a root for every far rock.
            if (far2 > 5000.0 * 5000.0) continue;
            double[] placed = place(to, rock.size, far, 0);
            // Half size over drawn distance is the on-screen angle. With least 0 it equals half
            // size over true distance, so a size 6 rock at 5000 gives 3 / 5000 = 0.0006 and is
            // skipped.
            if (placed[1] / (Math.sqrt(far2) * placed[0]) < 0.0009) continue;
            cube(rocks, pose, to.scale(placed[0]), placed[1], rock.turn + time2 * 0.002f, sun.subtract(rock.at).normalize());
        }
        buffers.endBatch();

        // Derelicts: pulsing billboard beacons between 130 and 1500 blocks away.
        VertexConsumer blips = buffers.getBuffer(GalririaRenderTypes.glow(SOFT));
        Vector3f lv = camera.getLeftVector(), uv = camera.getUpVector();
        for (SpaceDerelicts.Derelict d : SpaceDerelicts.ALL) {
            Vec3 to = d.at().subtract(cam);
            double dist = to.length();
            if (dist > 1500 || dist < 130) continue;
            double[] placed = place(to, 14, far, 0.004);
            Vec3 at = to.scale(placed[0]);
            double half = placed[1] * 2.2;
            Vec3 side = new Vec3(lv.x(), lv.y(), lv.z()).scale(half);
            Vec3 upv = new Vec3(uv.x(), uv.y(), uv.z()).scale(half);
            float pulse = 0.55f + 0.35f * Mth.sin(time2 * 0.15f + d.id());
            quad(blips, pose, at.subtract(side).subtract(upv), at.subtract(side).add(upv),
                        at.add(side).add(upv), at.add(side).subtract(upv), 0, 1,
                    FxGeometry.argb(pulse, d.kind().colour & 0xFFFFFF));
        }
        buffers.endBatch();

        // The cosmic-ray storm: a turning cloud of glow sprites, drawn within 10 km.
        Vec3 stormAt = CosmicRays.storm(mc.level.getGameTime());
        Vec3 toStorm = stormAt.subtract(cam);
        if (toStorm.length() < 10_000) {
            VertexConsumer cloud = buffers.getBuffer(GalririaRenderTypes.glow(SOFT));
            Vector3f lv2 = camera.getLeftVector(), uv2 = camera.getUpVector();
            // The fixed seed is remade every frame so each sprite keeps its offset, size and
            // colour from frame to frame. Only the turn moves it. Each pass draws four values in
            // order, three here and one for the size, so adding or reordering a draw reshuffles
            // the cloud.
            RandomSource rs = RandomSource.create(1961);
            for (int i = 0; i < 70; i++) {
                // Even sprites turn one way and odd ones the other.
                double a = rs.nextDouble() * Math.PI * 2 + time2 * 0.002 * (i % 2 == 0 ? 1 : -1);
                double el = (rs.nextDouble() - 0.5) * Math.PI * 0.7;
                // The cube root spreads sprites evenly through the volume of a 260-block ball
                // instead of bunching them at the centre.
                double rr = Math.cbrt(rs.nextDouble()) * 260;
                // Height is squashed to 0.6 of the radius.
                Vec3 p = stormAt.add(Math.cos(a) * Math.cos(el) * rr, Math.sin(el) * rr * 0.6, Math.sin(a) * Math.cos(el) * rr);
                Vec3 to = p.subtract(cam);
                double[] placed = place(to, 160 + rs.nextDouble() * 120, far, 0);
                Vec3 at = to.scale(placed[0]);
                double half = placed[1];
                Vec3 side = new Vec3(lv2.x(), lv2.y(), lv2.z()).scale(half);
                Vec3 upv = new Vec3(uv2.x(), uv2.y(), uv2.z()).scale(half);
                int col = i % 3 == 0 ? 0x8A3CFF : (i % 3 == 1 ? 0x3C6CFF : 0xD04CE0);
                float pulse = 0.18f + 0.1f * Mth.sin(time2 * 0.05f + i);
                quad(cloud, pose, at.subtract(side).subtract(upv), at.subtract(side).add(upv),
                            at.add(side).add(upv), at.add(side).subtract(upv), 0, 1, FxGeometry.argb(pulse, col));
            }
            buffers.endBatch();
        }

        // The rings: flat tilted quads around Saturn and Nidavellir.
        ring(buffers, pose, cam, far, Cosmos.Body.SATURN, SATURN_RING, 2.3, 0.42f, sun);
        ring(buffers, pose, cam, far, Cosmos.Body.NIDAVELLIR, STATION_RING, 3.6, 0.20f, null);
        buffers.endBatch();

        // Glows facing the camera: a warm halo round the sun with a white
        // core on top, and a halo round Nidavellir.
        glow(buffers, pose, camera, cam, far, Cosmos.Body.SUN, 2.6, 0xFFD070, 0.95f);
        // The smaller white core is drawn after the halo, so it lies on top.
        glow(buffers, pose, camera, cam, far, Cosmos.Body.SUN, 1.5, 0xFFFFFF, 0.80f);
        glow(buffers, pose, camera, cam, far, Cosmos.Body.NIDAVELLIR, 3.0, 0x9CC4FF, 0.9f);
        buffers.endBatch();

        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
    }

    /**
     * Pulls an object that would reach past 0.3 of the far plane in toward the
     * camera. Returns the position scale and the drawn half size, the latter
     * never below {@code least} times the scaled distance.
     */
    private static double[] place(Vec3 to, double size, float far, double least) {
        // The 0.001 floor keeps the division for scale finite when the object sits on the camera.
        double d = Math.max(0.001, to.length());
        double half = size * 0.5;
        double reach = far * 0.3;
        double scale = 1.0;
        // Past 0.3 of the far plane the object is moved to a distance between 0.3 and 0.6 of the
        // far plane, rising with d, so it always stays inside the far plane and nearer objects
        // stay nearer. With far 512 and d 10000 it is drawn at 512 × (0.3 + 0.3 × 10000 / 19000) ≈
        // 234, so scale ≈ 0.0234.
        if (d + half > reach) {
            double drawn = far * (0.3 + 0.3 * d / (d + 9000.0));
            scale = drawn / d;
        }
        // Position and size share one scale, so the apparent size is unchanged. A half size of 500
        // at d 10000 is shown as about 11.7 at distance 234, the same angle.
        double shown = half * scale;
        // The floor keeps half size over true distance at least least, so a body of size 100 at
        // 100000 with least 0.0035 still spans a 350 half size before scaling.
        double floor = least * d * scale;
        return new double[]{scale, Math.max(shown, floor)};
    }

    /** A point on a face of the unit cube at {@code (u,v)}, each 0..1; the face centre is its outward normal. */
    private static Vec3 corner(int face, double u, double v) {
        // Maps u and v from 0..1 to -1..1. Faces 0 to 5 are +x, -x, +y, -y, +z, -z, and each
        // corner order walks the UV table so all faces wind alike.
        double a = 2 * u - 1, b = 2 * v - 1;
        return switch (face) {
            case 0 -> new Vec3(1, -b, -a);
            case 1 -> new Vec3(-1, -b, a);
            case 2 -> new Vec3(a, 1, b);
            case 3 -> new Vec3(a, -1, -b);
            case 4 -> new Vec3(a, -b, 1);
            default -> new Vec3(-a, -b, -1);
        };
    }

    /**
     * A textured cube centred at {@code at}, turned about the vertical axis by
     * {@code turn}. With a {@code light} direction each face is shaded by how
     * much it faces that light; without one it is drawn at full brightness.
     */
    private static void cube(VertexConsumer vc, PoseStack.Pose pose, Vec3 at, double half,
                             float turn, Vec3 light) {
        float cos = Mth.cos(turn), sin = Mth.sin(turn);
        for (int face = 0; face < 6; face++) {
            Vec3 normal = corner(face, 0.5, 0.5);
            int shade = 255;
            if (light != null) {
                double lit = Math.max(0, normal.x * light.x + normal.y * light.y + normal.z * light.z);
                // 20% is the floor, so a face turned away still shows at 51 of 255.
                shade = (int) (255 * (0.2 + 0.8 * lit));
            }
            int argb = 0xFF000000 | shade << 16 | shade << 8 | shade;
            for (float[] uv : UV) {
                Vec3 c = corner(face, uv[0], uv[1]);
                double x = c.x * cos - c.z * sin, z = c.x * sin + c.z * cos; // spin about the vertical axis
                vc.addVertex(pose, (float) (at.x + x * half), (float) (at.y + c.y * half), (float) (at.z + z * half))
                        .setColor(argb).setUv((face + uv[0]) / 6, uv[1])
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                        .setNormal(pose, 0, 1, 0);
            }
        }
    }

    private static void ring(MultiBufferSource buffers, PoseStack.Pose pose, Vec3 cam, float far,
                             Cosmos.Body body, ResourceLocation texture, double reach, float tilt,
                             Vec3 sun) {
        Vec3 to = body.centre().subtract(cam);
        double[] placed = place(to, body.size(), far, 0.0035);
        Vec3 at = to.scale(placed[0]);
        double half = placed[1] * reach;
        Vec3 across = new Vec3(1, 0, 0);
        // tilt is in radians.
        Vec3 along = new Vec3(0, Mth.sin(tilt), Mth.cos(tilt)); // tilted by tilt about the x axis
        VertexConsumer vc = buffers.getBuffer(RenderType.beaconBeam(texture, true));
        int shade = sun == null ? 0xFF : 0xD7; // hand-built vertices carry their own light
        int argb = 0xFF000000 | shade << 16 | shade << 8 | shade;
        Vec3[] corners = {at.subtract(across.scale(half)).subtract(along.scale(half)),
                                   at.subtract(across.scale(half)).add(along.scale(half)),
                                   at.add(across.scale(half)).add(along.scale(half)),
                                   at.add(across.scale(half)).subtract(along.scale(half))};
        for (int i = 0; i < 4; i++) {
            vc.addVertex(pose, (float) corners[i].x, (float) corners[i].y, (float) corners[i].z)
                    .setColor(argb).setUv(UV[i][0], UV[i][1])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                    .setNormal(pose, 0, 1, 0);
        }
    }

    private static void glow(MultiBufferSource buffers, PoseStack.Pose pose, Camera camera,
                             Vec3 cam, float far, Cosmos.Body body, double reach, int rgb, float strength) {
        Vec3 to = body.centre().subtract(cam);
        double[] placed = place(to, body.size(), far, 0.0035);
        Vec3 at = to.scale(placed[0]);
        double half = placed[1] * reach;
        Vector3f l = camera.getLeftVector(), u = camera.getUpVector();
        Vec3 side = new Vec3(l.x(), l.y(), l.z()).scale(half);
        Vec3 up = new Vec3(u.x(), u.y(), u.z()).scale(half);
        quad(buffers.getBuffer(GalririaRenderTypes.glow(SOFT)), pose,
                at.subtract(side).subtract(up), at.subtract(side).add(up),
                at.add(side).add(up), at.add(side).subtract(up), 0, 1,
                FxGeometry.argb(strength, rgb));
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float u0, float u1, int argb) {
        FxGeometry.vertex(vc, pose, a, u0, u0, argb);
        FxGeometry.vertex(vc, pose, b, u0, u1, argb);
        FxGeometry.vertex(vc, pose, c, u1, u1, argb);
        // Corners take (u0,u0), (u0,u1), (u1,u1), (u1,u0), the same order as the UV table.
        FxGeometry.vertex(vc, pose, d, u1, u0, argb);
    }

    /**
     * The space HUD: tags for seen derelicts, the storm and bodies in view,
     * the locked target, and a heading line for each guided body.
     */
    @SubscribeEvent
    public void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!inSpace(mc) || mc.player == null || mc.options.hideGui) return;
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        Camera camera = mc.gameRenderer.getMainCamera();
        // The camera in the solar-system frame, matching every body.
        Vec3 cam = camera.getPosition().add(originNow());
        Vector3f lookF = camera.getLookVector(), upF = camera.getUpVector(), leftF = camera.getLeftVector();
        Vec3 look = new Vec3(lookF.x(), lookF.y(), lookF.z());
        Vec3 up = new Vec3(upF.x(), upF.y(), upF.z());
        Vec3 left = new Vec3(leftF.x(), leftF.y(), leftF.z());
        int w = g.guiWidth(), h = g.guiHeight();
        double tan = Math.tan(Math.toRadians(mc.options.fov().get()) * 0.5);
        double aspect = (double) w / h;
        // Beyond 23000 from the solar-system origin.
        boolean away = cam.length() > 23000.0; // only the sun is worth a tag out here

        // Derelicts already seen: a name and distance tag under the beacon.
        for (SpaceDerelicts.Derelict d : SpaceDerelicts.ALL) {
            Vec3 to = d.at().subtract(cam);
            double dd = to.length(), ahead = to.dot(look);
            // ahead <= 0 is behind the camera, where the projection would mirror onto the screen.
            if (!SEEN.contains(d.id()) || dd < 60 || ahead <= 0) continue;
            // A perspective projection using the vertical fov setting: tan is the tangent of half
            // of it, and aspect widens it horizontally. With fov 70 and height 480, up over ahead
            // of 0.35 lands at 240 − 0.35 / 0.70 × 240 = 120. Left is subtracted because the axis
            // points left.
            double sx = w * 0.5 - to.dot(left) / ahead / (tan * aspect) * (w * 0.5);
            double sy = h * 0.5 - to.dot(up) / ahead / tan * (h * 0.5);
            // The margins keep the two-line tag on screen.
            if (sx <= 20 || sx >= w - 20 || sy <= 14 || sy >= h - 24) continue;
            label(g, font, Component.translatable(d.kind().key()), far(dd), (int) sx, (int) sy + 8, d.kind().colour);
        }

        // The storm is tagged while riding a starship and it is within 10 km and in view.
        if (mc.player.getVehicle() instanceof StarshipEntity) {
            Vec3 to = CosmicRays.storm(mc.level.getGameTime()).subtract(cam);
            double dd = to.length(), ahead = to.dot(look);
            if (dd < 10_000 && ahead > 0) {
                double sx = w * 0.5 - to.dot(left) / ahead / (tan * aspect) * (w * 0.5);
                double sy = h * 0.5 - to.dot(up) / ahead / tan * (h * 0.5);
                if (sx > 20 && sx < w - 20 && sy > 14 && sy < h - 24) {
                    label(g, font, Component.translatable("space.galriria.storm"), far(dd), (int) sx, (int) sy + 8, 0xFFB070FF);
                }
            }
        }

        // The locked body's name and distance above the hotbar.
        int row = 0;
        if (locked != null) {
            String line = Component.translatable("space.galriria.locked_on",
                    Component.translatable(locked.nameKey()),
                    far(locked.centre().subtract(cam).length())).getString();
            // 58 pixels up clears the hotbar.
            g.drawString(font, line, (w - font.width(line)) / 2, h - 58, 0xFFFFE08A, true);
        }
        for (Cosmos.Body body : Cosmos.Body.values()) {
            Vec3 to = body.centre().subtract(cam);
            double d = to.length(), ahead = to.dot(look);
            // Guided bodies get a heading line at the top of the screen: bodies
            // outside the solar system, the sun when far away, and the locked body.
            boolean guide = !body.solar() || (away && body == Cosmos.Body.SUN) || body == locked;
            Component name = guide && body == Cosmos.Body.SUN
                    ? Component.translatable("space.galriria.solar_system") : Component.translatable(body.nameKey());
            // Moons are only worth a tag within 2600 blocks.
            boolean worth = body.kind() != Cosmos.Kind.MOON || d < 2600;
            // Tag bodies in view; moons only when near, and of the solar
            // bodies only the sun once far away.
            if (ahead > 0 && worth && (!body.solar() || !away || body == Cosmos.Body.SUN)) {
                double sx = w * 0.5 - to.dot(left) / ahead / (tan * aspect) * (w * 0.5);
                double sy = h * 0.5 - to.dot(up) / ahead / tan * (h * 0.5);
                if (sx > 20 && sx < w - 20 && sy > 14 && sy < h - 24) {
                    // Angular radius over half the vertical fov angle, times half the height, is
                    // the body's radius in pixels. The tag goes under the body, never more than
                    // 30% of the height down.
                    double size = Math.atan2(body.size() * 0.72, d) / Math.atan(tan) * (h * 0.5);
                    label(g, font, name, far(d), (int) sx, (int) (sy + Math.min(h * 0.30, size) + 6), body.colour());
                }
            }
            if (!guide) continue;
            // Yaw difference between the camera and the body's bearing.
            double yawTo = Math.toDegrees(Math.atan2(-to.x, to.z));
            double turn = Mth.wrapDegrees(yawTo - camera.getYRot());
            // Pitch difference between the camera and the body.
            double pitchTo = -Math.toDegrees(Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)));
            double tip = pitchTo - camera.getXRot();
            StringBuilder way = new StringBuilder();
            // Within 6° on both axes the target counts as straight ahead.
            if (Math.abs(turn) < 6 && Math.abs(tip) < 6) {
                way.append(Component.translatable("space.galriria.ahead").getString());
            } else {
                if (Math.abs(turn) >= 6) way.append(turn > 0 ? "▶ " : "◀ ").append((int) Math.abs(turn)).append("°");
                if (Math.abs(tip) >= 6) {
                    if (way.length() > 0) way.append("  ");
                    way.append(tip < 0 ? "▲ " : "▼ ").append((int) Math.abs(tip)).append("°");
                }
            }
            String line = name.getString() + "  ·  " + far(d) + "  ·  " + way;
            g.pose().pushPose();
            // Each heading line sits 9 pixels below the last, drawn at three-quarter size.
            g.pose().translate(w * 0.5f, 6 + row * 9f, 0);
            g.pose().scale(0.75f, 0.75f, 1f);
            g.drawString(font, line, -font.width(line) / 2, 0, body.colour(), true);
            g.pose().popPose();
            row++;
        }
    }

    private static String far(double blocks) {
        // Distances of 1000 and up show in km with one decimal, 1234 as "1.2 km", using the
        // default locale's decimal sign. Below that the value is cut to whole metres, 999.9 as
        // "999 m".
        return blocks >= 1000 ? String.format("%.1f km", blocks / 1000) : (int) blocks + " m";
    }

    private static void label(GuiGraphics g, Font font, Component name, String distance, int x, int y, int colour) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(0.75f, 0.75f, 1f);
        String text = name.getString();
        g.drawString(font, text, -font.width(text) / 2, 0, colour, true);
        g.drawString(font, distance, -font.width(distance) / 2, 10, 0xFFB0B0B0, true);
        g.pose().popPose();
    }

    /** Sky effects for the space dimension: the sky comes from {@link #drawSky}, with no fog. */
    public static final class SpaceEffects extends DimensionSpecialEffects {
        /**
         * NaN cloud height draws no clouds. There is no ground, no vanilla sky and constant
         * ambient light.
         */
        public SpaceEffects() { super(Float.NaN, false, SkyType.NONE, false, true); }

        @Override
        public boolean renderSky(ClientLevel level, int ticks, float partialTick, org.joml.Matrix4f modelViewMatrix,
                                 Camera camera, org.joml.Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
            drawSky(modelViewMatrix, camera, partialTick);
            // True tells the game this sky replaces its own.
            return true;
        }

        @Override public Vec3 getBrightnessDependentFogColor(Vec3 colour, float brightness) { return Vec3.ZERO; }
        @Override public boolean isFoggyAt(int x, int z) { return false; }
    }

    /** Sky effects for planet dimensions: a normal sky, with fog that keeps a faint blue tint in the dark. */
    public static final class PlanetEffects extends DimensionSpecialEffects {
        public PlanetEffects() { super(Float.NaN, true, SkyType.NORMAL, false, false); }

        @Override
        public Vec3 getBrightnessDependentFogColor(Vec3 colour, float brightness) {
            // At brightness 0 the fog keeps 6% of red and green and 9% of blue. At 1 it is
            // unchanged.
            return colour.multiply(brightness * 0.94f + 0.06f, brightness * 0.94f + 0.06f, brightness * 0.91f + 0.09f);
        }

        @Override public boolean isFoggyAt(int x, int z) { return false; }
    }
}
