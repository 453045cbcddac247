package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Renders web strands as thin tubes: each web zip from the shooter's right hand to its anchor, the
 * two sling webs from both hands, and the strand a wall-crawler hangs from. A web strand is a thin,
 * slightly sagging line; a slime strand is thicker, sags more and swells in beads.
 */
public final class WebZipRenderer {

    private static final ResourceLocation STRAND =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");
    private static final int FULL_LIGHT = 0x00F000F0;
    private static final int SEGMENTS = 24;
    /** Height above the feet at which a hanging crawler's hands sit. */
    private static final double HANDS_HANGING = 1.02;

    /** Cord thickness of a web strand. */
    private static final float WEB_WIDTH = 0.022f;

    private static final float SLIME_WIDTH = 0.055f;

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Returns before touching the render buffers when there is nothing to draw.
        if (ClientWebZip.all().isEmpty()
                && ClientSling.all().isEmpty()
                && !ClientWallCrawl.anyHanging()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Game time plus partial tick keeps the bead and tremble animation smooth between ticks.
        float age = mc.level.getGameTime() + pt;
        Vec3 cam = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(STRAND));

        for (Map.Entry<Integer, ClientWebZip.Strand> e : ClientWebZip.all().entrySet()) {
            // The entity may not be loaded on this client, so the strand is skipped.
            Entity shooter = mc.level.getEntity(e.getKey());
            if (shooter == null) continue;
            ClientWebZip.Strand s = e.getValue();
            // Anchor at the right hand so the strand hangs off it.
            Vec3 look = shooter.getViewVector(pt);
            Vec3 right = new Vec3(-look.z, 0.0D, look.x);
            double rl = right.length();
            // Looking straight up or down makes the horizontal right vector near zero length.
            // Falling back to +X avoids dividing by zero.
            right = rl > 1.0E-4 ? right.scale(1.0D / rl) : new Vec3(1.0D, 0.0D, 0.0D);
            Vec3 origin =
                    shooter.getEyePosition(pt)
                            .add(look.scale(0.30D))
                            .add(0.0D, -0.22D, 0.0D)
                            .add(right.scale(0.28D));
            draw(vc, pose, cam, origin, s, age);
        }

        // The sling: two webs stretched between the wielder's hands and each anchor,
        // drawn thicker and tighter as the charge rises.
        for (Map.Entry<Integer, ClientSling.Drawn> e : ClientSling.all().entrySet()) {
            Entity shooter = mc.level.getEntity(e.getKey());
            if (shooter == null) continue;
            ClientSling.Drawn d = e.getValue();
            Vec3 look = shooter.getViewVector(pt);
            Vec3 right = new Vec3(-look.z, 0.0D, look.x);
            double rl = right.length();
            right = rl > 1.0E-4 ? right.scale(1.0D / rl) : new Vec3(1.0D, 0.0D, 0.0D);
            // Two hand origins, both in front of the chest.
            Vec3 chest = shooter.getEyePosition(pt).add(look.scale(0.22D)).add(0.0D, -0.18D, 0.0D);
            // Each sling side reuses the Strand record so drawTaut shares draw's colour and slime
            // handling.
            ClientWebZip.Strand leftStrand = new ClientWebZip.Strand(d.left(), d.colour(), d.slimy());
            ClientWebZip.Strand rightStrand = new ClientWebZip.Strand(d.right(), d.colour(), d.slimy());
            drawTaut(vc, pose, cam, chest.add(right.scale(-0.42D)), leftStrand, age, d.charge());
            drawTaut(vc, pose, cam, chest.add(right.scale(0.42D)), rightStrand, age, d.charge());
        }

        // The Wall-Crawl hang: a web that dangles from above down to the hands.
        for (Map.Entry<Integer, ClientWallCrawl.Crawl> e : ClientWallCrawl.all()) {
            ClientWallCrawl.Crawl c = e.getValue();
            // Drops of 0.05 or less draw nothing.
            if (c.drop() <= 0.05F) continue;
            Entity crawler = mc.level.getEntity(e.getKey());
            if (crawler == null) continue;
            Vec3 pos = crawler.getPosition(pt);
            Vec3 hands = pos.add(0.0D, HANDS_HANGING, 0.0D);
            // The anchor is straight above the hands, at the top of the bounding box plus the
            // drop, so one straight tube suffices.
            Vec3 anchor = new Vec3(hands.x, pos.y + crawler.getBbHeight() + c.drop(), hands.z);
            // A single straight web from above down to the hands.
            tube(vc, pose, cam, anchor, hands, WEB_WIDTH, 0xFFFFFFFF);
        }

        // Flushes the batch here so the strands draw in this stage. Skipping it leaves the
        // vertices queued in the shared buffer source.
        buffers.endBatch();
    }

    private void draw(
            VertexConsumer vc,
            PoseStack.Pose pose,
            Vec3 cam,
            Vec3 from,
            ClientWebZip.Strand s,
            float age) {
        Vec3 anchor = s.anchor();
        float width = s.slimy() ? SLIME_WIDTH : WEB_WIDTH;
        // The colour's top byte is replaced by full alpha, e.g. 0x123456 becomes 0xFF123456.
        int argb = 0xFF000000 | (s.colour() & 0x00FFFFFF);

        Vec3 prev = from;
        // Starts at 1 with prev = from, so 24 segments run from the hand to the anchor. The sag
        // term sin(u·π) is zero at both ends, so the ends stay put.
        for (int i = 1; i <= SEGMENTS; i++) {
            double u = i / (double) SEGMENTS;
            Vec3 point = from.lerp(anchor, u);
            // A soft droop so the line hangs, heavier for the sticky slime.
            if (s.slimy()) {
                // A slime line sags further and ripples along its length.
                double bead = Math.sin(u * 9.0D - age * 0.22D) * 0.06D;
                // The bead ripple is not zero at u = 1, so the slime end near the anchor wavers by
                // up to 0.06.
                point = point.add(0.0D, -Math.sin(u * Math.PI) * 0.28D + bead, 0.0D);
            } else {
                point = point.subtract(0.0D, Math.sin(u * Math.PI) * 0.10D, 0.0D);
            }
            // Slime beads swell along the line, reading as a sticky rope.
            float w = width;
            if (s.slimy()) {
                double swell = Math.sin(u * 14.0D - age * 0.18D);
                // Negative swell is clamped, so the width only grows, up to 2.5×. A slime strand
                // goes from 0.055 to 0.1375.
                w = width * (float) (1.0D + Math.max(0.0D, swell) * 1.5D);
            }
            tube(vc, pose, cam, prev, point, w, argb);
            prev = point;
        }
    }

    /**
     * A pulled sling web: its sag shrinks and its width grows as the charge rises, and past a
     * threshold it trembles.
     */
    private void drawTaut(
            VertexConsumer vc,
            PoseStack.Pose pose,
            Vec3 cam,
            Vec3 from,
            ClientWebZip.Strand s,
            float age,
            float charge) {
        Vec3 anchor = s.anchor();
        // Width grows 1.8× at charge 1: a web goes from 0.022 to 0.0396. Charge is not clamped
        // here.
        float width = (s.slimy() ? SLIME_WIDTH : WEB_WIDTH) * (1.0F + 0.8F * charge);
        int argb = 0xFF000000 | (s.colour() & 0x00FFFFFF);
        // Sag falls off as it tightens.
        float sag = 0.42F * (1.0F - charge);
        Vec3 prev = from;
        for (int i = 1; i <= SEGMENTS; i++) {
            double u = i / (double) SEGMENTS;
            Vec3 point = from.lerp(anchor, u).subtract(0.0D, Math.sin(u * Math.PI) * sag, 0.0D);
            // The loaded web trembles faintly as it stores the pull.
            if (charge > 0.35F) {
                // Amplitude is 0.012·charge, so at most ±0.012 at full charge.
                double tremble = Math.sin(u * 22.0D + age * 1.4D) * 0.012D * charge;
                point = point.add(0.0D, tremble, 0.0D);
            }
            tube(vc, pose, cam, prev, point, width, argb);
            prev = point;
        }
    }

    /** Two crossed double-sided quads between two points. */
    private void tube(
            VertexConsumer vc,
            PoseStack.Pose pose,
            Vec3 cam,
            Vec3 a,
            Vec3 b,
            float width,
            int argb) {
        Vec3 axis = b.subtract(a);
        double len = axis.length();
        // Zero-length segments are skipped because normalising them would divide by zero.
        if (len < 1.0E-4D) return;
        Vec3 dir = axis.scale(1.0D / len);
        // A near-vertical segment would give a near-zero cross product with world up, so +X is
        // used as the reference instead.
        Vec3 up = Math.abs(dir.y) < 0.99D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 u1 = dir.cross(up).normalize();
        Vec3 u2 = dir.cross(u1).normalize();
        quad(vc, pose, cam, a, b, dir, u1, width, argb);
        quad(vc, pose, cam, a, b, dir, u2, width, argb);
    }

    private void quad(
            VertexConsumer vc,
            PoseStack.Pose pose,
            Vec3 cam,
            Vec3 a,
            Vec3 b,
            Vec3 dir,
            Vec3 side,
            float width,
            int argb) {
        Vec3 wd = side.scale(width);
        // Vertices are made camera-relative because the pose stack at this stage has no camera
        // translation in it.
        Vec3 a0 = a.subtract(wd).subtract(cam);
        Vec3 a1 = a.add(wd).subtract(cam);
        Vec3 b0 = b.subtract(wd).subtract(cam);
        Vec3 b1 = b.add(wd).subtract(cam);
        // Each quad is written twice with opposite winding, so it shows from both sides even with
        // back-face culling.
        vert(vc, pose, a0, 0, 0, argb, dir);
        vert(vc, pose, b0, 0, 1, argb, dir);
        vert(vc, pose, b1, 1, 1, argb, dir);
        vert(vc, pose, a1, 1, 0, argb, dir);
        vert(vc, pose, a1, 1, 0, argb, dir);
        vert(vc, pose, b1, 1, 1, argb, dir);
        vert(vc, pose, b0, 0, 1, argb, dir);
        vert(vc, pose, a0, 0, 0, argb, dir);
    }

    private void vert(
            VertexConsumer vc,
            PoseStack.Pose pose,
            Vec3 p,
            float u,
            float v,
            int argb,
            Vec3 n) {
        vc.addVertex(pose, (float) p.x, (float) p.y, (float) p.z)
                .setColor(argb)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_LIGHT)
                .setNormal(pose, (float) n.x, (float) n.y, (float) n.z);
    }
}
