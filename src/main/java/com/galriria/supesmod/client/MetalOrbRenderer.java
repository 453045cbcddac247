/*
 * Draws a spiky ball of iron as raw textured boxes: render places 26 fragments and emits each one
 * face by face through box, quad and vertex into the caller's vertex consumer. Each fragment's
 * position, size, lean and texture patch come from hash of its index, so the shape stays the same
 * every frame and only the outer spin changes. The first CORE fragments sit close to the center as
 * a dense core, and the rest scatter farther out as debris.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * A roiling ball of iron: leaning blocks forming a spiky core, with debris trailing out.
 * Built per-frame as quads so each fragment can lean at its own angle.
 */
public final class MetalOrbRenderer {
  private MetalOrbRenderer() {}

  public static final ResourceLocation IRON =
      ResourceLocation.withDefaultNamespace("textures/block/iron_block.png");

  private static final int CHUNKS = 26;
  private static final int CORE = 6;

  /** The core draw: call with the cutout/solid vertex consumer for {@link #IRON}. */
  public static void render(PoseStack ps, VertexConsumer vc, int light, float size, float spin) {
    if (size <= 0) return;
    ps.pushPose();
    // The whole ball turns about Y by spin and about X by 0.37 × spin, so it tumbles instead of
    // spinning flat.
    ps.mulPose(Axis.YP.rotation(spin));
    ps.mulPose(Axis.XP.rotation(spin * 0.37F));
    for (int i = 0; i < CHUNKS; i++) {
      boolean core = i < CORE;
      // each fragment leans at its own angles and orbits the center; debris strays further out
      float a = hash(i, 0) * Mth.PI * 2;
      float b = (hash(i, 1) - 0.5F) * Mth.PI;
      // At size 1 a core fragment orbits at 0.10 with dim 0.42, giving half extents from 0.231 to
      // 0.588; debris orbits from 0.3 to 0.72 with dim from 0.2 to 0.4.
      float orbit = size * (core ? 0.10F : 0.3F + 0.42F * hash(i, 2));
      float cos = (float) Math.cos(b);
      float x = cos * (float) Math.sin(a) * orbit;
      float y = (float) Math.sin(b) * orbit;
      float z = cos * (float) Math.cos(a) * orbit;
      float dim = size * (core ? 0.42F : 0.20F + 0.20F * hash(i, 3));
      float hx = dim * (0.55F + 0.85F * hash(i, 4));
      float hy = dim * (0.55F + 0.85F * hash(i, 5));
      float hz = dim * (0.55F + 0.85F * hash(i, 6));

      ps.pushPose();
      ps.translate(x, y, z);
      ps.mulPose(Axis.YP.rotation(hash(i, 7) * Mth.PI * 2));
      ps.mulPose(Axis.XP.rotation(hash(i, 8) * Mth.PI * 2));
      ps.mulPose(Axis.ZP.rotation(hash(i, 9) * Mth.PI * 2));
      box(ps.last(), vc, light, hx, hy, hz, i);
      ps.popPose();
    }
    ps.popPose();
  }

  private static void box(PoseStack.Pose pose, VertexConsumer vc, int light, float hx, float hy, float hz, int i) {
    // each fragment samples its own patch of the iron texture
    float u0 = (int) (hash(i, 10) * 4) * 0.25F, v0 = (int) (hash(i, 11) * 4) * 0.25F;
    float u1 = u0 + 0.25F, v1 = v0 + 0.25F;
    quad(pose, vc, light, u0, v0, u1, v1, new Vector3f(1, 0, 0), hx, -hy, -hz, hx, -hy, hz, hx, hy, hz, hx, hy, -hz);
    quad(pose, vc, light, u0, v0, u1, v1, new Vector3f(-1, 0, 0), -hx, -hy, hz, -hx, -hy, -hz, -hx, hy, -hz, -hx, hy, hz);
    quad(pose, vc, light, u0, v0, u1, v1, new Vector3f(0, 1, 0), -hx, hy, -hz, hx, hy, -hz, hx, hy, hz, -hx, hy, hz);
    quad(pose, vc, light, u0, v0, u1, v1, new Vector3f(0, -1, 0), -hx, -hy, hz, hx, -hy, hz, hx, -hy, -hz, -hx, -hy, -hz);
    quad(pose, vc, light, u0, v0, u1, v1, new Vector3f(0, 0, 1), hx, -hy, hz, -hx, -hy, hz, -hx, hy, hz, hx, hy, hz);
    quad(pose, vc, light, u0, v0, u1, v1, new Vector3f(0, 0, -1), -hx, -hy, -hz, hx, -hy, -hz, hx, hy, -hz, -hx, hy, -hz);
  }

  private static void quad(PoseStack.Pose pose, VertexConsumer vc, int light,
      float u0, float v0, float u1, float v1, Vector3f n,
      float ax, float ay, float az, float bx, float by, float bz,
      float cx, float cy, float cz, float dx, float dy, float dz) {
    // Corners a, b, c, d take UVs (u0,v1), (u1,v1), (u1,v0), (u0,v0), which stretches the patch
    // once over the face for the corner orders given in box.
    vertex(pose, vc, light, n, ax, ay, az, u0, v1);
    vertex(pose, vc, light, n, bx, by, bz, u1, v1);
    vertex(pose, vc, light, n, cx, cy, cz, u1, v0);
    vertex(pose, vc, light, n, dx, dy, dz, u0, v0);
  }

  private static void vertex(PoseStack.Pose pose, VertexConsumer vc, int light,
      Vector3f n, float x, float y, float z, float u, float v) {
    // Color −1 sets every channel to full, leaving the texture untinted; setNormal with the pose
    // turns the normal along with the vertices.
    vc.addVertex(pose.pose(), x, y, z).setColor(-1).setUv(u, v)
        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
        .setNormal(pose, n.x, n.y, n.z);
  }

  private static float hash(int i, int k) {
    // Integer multiplications wrap on overflow, and the low 16 bits divided by 65535 give a value
    // from 0 to 1 that depends only on i and k.
    int h = i * 374761393 + k * 668265263 + 1013904223;
    h = (h ^ (h >>> 13)) * 1274126177;
    return ((h ^ (h >>> 16)) & 0xFFFF) / 65535.0F;
  }
}
