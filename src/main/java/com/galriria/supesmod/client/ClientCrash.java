package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galriria.supesmod.block.LanternConstructBlock;
import com.galriria.supesmod.client.fx.FxGeometry;
import com.galriria.supesmod.client.fx.GalririaRenderTypes;
import com.galriria.supesmod.network.CrashEventS2C;
import com.galriria.supesmod.power.LanternColor;
import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.worldgen.ShipDesigns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client side of a crash event: meteors, ships and lantern ships falling along a line sent by the
 * server. The fall is driven by the game-time clock, with smoke and fire particles, sounds, the
 * body itself and a glowing head and streak.
 *
 * Ship bodies are built from the same ShipDesigns the structures use.
 */
public final class ClientCrash {

    private static final ResourceLocation GLOW = ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/soft_glow.png");

    /** A crash in flight and the game time it started at. */
    private record Falling(CrashEventS2C msg, long start) {}

    /**
     * Shared by add, onTick, onRender and clear. Entries leave only through onTick's expiry check
     * or clear, so onRender may still see one whose fall has run out, and draws it at its end
     * point.
     */
    private static final List<Falling> FALLING = new ArrayList<>();

    public static void add(CrashEventS2C msg) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // The start is this client's game time when the message arrives, so each viewer's fall
        // runs from its own moment of receipt.
        FALLING.add(new Falling(msg, mc.level.getGameTime()));
        if (mc.player != null) {
            mc.level.playLocalSound(mc.player.getX(), mc.player.getY() + 20, mc.player.getZ(),
                    SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.AMBIENT, 1.2F, 0.5F, false);
        }
    }

    /** 0..1 through the fall, so the shape knows how far down its own shaft it is. */
    private static float fall(Falling f, float partial) {
        Minecraft mc = Minecraft.getInstance();
        // A ticks value of 0 or less is treated as 1, so division by zero cannot happen. With
        // ticks 100, 50 ticks in and partial 0: t is 0.5, and after squaring the body is a quarter
        // of the way along its line.
        float t = (mc.level.getGameTime() - f.start() + partial) / Math.max(1, f.msg().ticks());
        t = Math.max(0f, Math.min(1f, t));
        // Squared, so the fall accelerates.
        return t * t;
    }

    /** Where it is now. The line it travels is the one the server declared. */
    private static Vec3 at(Falling f, float progress) {
        CrashEventS2C m = f.msg();
        return new Vec3(
                Mth.lerp(progress, m.sx(), m.ex()),
                Mth.lerp(progress, m.sy(), m.ey()),
                Mth.lerp(progress, m.sz(), m.ez()));
    }

    /** The smoke and fire it leaves in the air, plus the sounds shortly before impact. */
    @SubscribeEvent
    public void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            FALLING.clear();
            return;
        }
        long now = mc.level.getGameTime();
        // An entry lives while elapsed is at most ticks. At exactly ticks it stays one more tick,
        // with progress clamped to 1, so it sits on the end point.
        FALLING.removeIf(falling -> now - falling.start() > falling.msg().ticks());
        for (Falling f : FALLING) {
            Vec3 p = at(f, fall(f, 0));
            RandomSource r = mc.level.random;
            for (int i = 0; i < 6; i++) {
                mc.level.addAlwaysVisibleParticle(ParticleTypes.LARGE_SMOKE, true,
                        p.x + r.nextGaussian(), p.y + r.nextGaussian(), p.z + r.nextGaussian(),
                        0, 0.05, 0);
                mc.level.addAlwaysVisibleParticle(ParticleTypes.FLAME, true,
                        p.x + r.nextGaussian() * 1.5, p.y + r.nextGaussian() * 1.5,
                        p.z + r.nextGaussian() * 1.5, 0, 0, 0);
            }
            mc.level.addAlwaysVisibleParticle(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, true,
                    p.x, p.y, p.z, 0, 0.02, 0);
            if (r.nextInt(3) == 0) {
                mc.level.addAlwaysVisibleParticle(ParticleTypes.LAVA, true,
                        p.x, p.y, p.z, 0, 0, 0);
            }
            // The rush of air, 30 ticks before the impact.
            long left = f.msg().ticks() - (now - f.start());
            // Exact equality means the sounds play once, on the tick with 30 left. A crash with
            // fewer than 30 ticks never reaches 30 left, so it plays neither sound.
            if (left == 30 && mc.player != null) {
                mc.level.playLocalSound(p.x, p.y, p.z, SoundEvents.FIRECHARGE_USE,
                        SoundSource.AMBIENT, 8.0F, 0.4F, false);
                mc.level.playLocalSound(mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                        SoundEvents.ELYTRA_FLYING, SoundSource.AMBIENT, 0.6F, 0.6F, false);
            }
        }
    }

    @SubscribeEvent
    public void onRender(RenderLevelStageEvent event) {
        // Bodies and glows are drawn once per frame, in this stage only, over translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || FALLING.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        float time = mc.level.getGameTime() + partial;

        // Each body is oriented along its own path.
        for (Falling falling : FALLING) {
            float p = fall(falling, partial);
            Vec3 pos = at(falling, p);
            CrashEventS2C m = falling.msg();
            // The direction is the whole declared line, not the current velocity, so the heading
            // stays fixed for the entire fall.
            Vec3 dir = new Vec3(m.ex() - m.sx(), m.ey() - m.sy(), m.ez() - m.sz()).normalize();

            ps.pushPose();
            ps.translate(pos.x - cam.x, pos.y - cam.y, pos.z - cam.z);
            // Point it into the fall (yaw about +Y, pitch about +X); the meteor keeps spinning about
            // its own axis, everything else rocks gently from side to side.
            float yaw = (float) Math.toDegrees(Math.atan2(dir.x, dir.z));
            // dir is unit length, so y lies in -1..1 for asin. For a straight drop (0,-1,0), pitch
            // is 90 and yaw is atan2(0,0) = 0.
            float pitch = (float) Math.toDegrees(Math.asin(-dir.y));
            ps.mulPose(Axis.YP.rotationDegrees(yaw));
            ps.mulPose(Axis.XP.rotationDegrees(pitch));
            // The meteor turns 9 degrees a tick, 180 a second at 20 ticks a second. Other kinds
            // rock within plus or minus 12 degrees.
            ps.mulPose(Axis.ZP.rotationDegrees(m.kind() == 0 ? time * 9f : Mth.sin(time * 0.2f) * 12f));
            body(ps, buffers, m, time);
            ps.popPose();

            // Everything below uses ps.last() after the pop, so it draws in the stage's own pose
            // without the body's translation. World positions are turned camera-relative inside
            // the helpers.
            VertexConsumer glow = buffers.getBuffer(GalririaRenderTypes.glow(GLOW));
            float flick = 0.85f + 0.15f * Mth.sin(time * 1.7f);
            // And where it has been: the glow trails a little way behind it.
            Vec3 tail = pos.subtract(dir.scale(45.0 * Math.min(1.0, p * 3 + 0.2)));
            if (m.kind() == 4) {
                // The lantern ship: a pulsing glow and streak in its own ring colour.
                int ring = LanternColor.byId(m.structure().replace("_ship", ""))
                        .map(LanternColor::rgb).orElse(0x2FAE34) & 0xFFFFFF;
                float pulse = 0.8f + 0.2f * Mth.sin(time * 0.6f);
                FxGeometry.billboard(glow, ps.last(), cam, camera, pos, 16f * pulse, FxGeometry.argb(0.55f, ring));
                FxGeometry.billboard(glow, ps.last(), cam, camera, pos, 10f * flick, FxGeometry.argb(0.8f, ring));
                FxGeometry.billboard(glow, ps.last(), cam, camera, pos, 4f, FxGeometry.argb(0.9f, FxGeometry.toWhite(ring, 0.6f)));
                streak(glow, ps.last(), cam, pos, tail, 4.0, FxGeometry.argb(0.7f, ring));
                // A narrower, whiter streak over only the half nearest the head makes a hot core
                // inside the wider one.
                streak(glow, ps.last(), cam, pos, tail.add(pos).scale(0.5), 1.6, FxGeometry.argb(0.85f, FxGeometry.toWhite(ring, 0.5f)));
                continue;
            }
            // The ball of fire at the head...
            FxGeometry.billboard(glow, ps.last(), cam, camera, pos, 7f * flick, FxGeometry.argb(0.85f, 0xFF7A20));
            FxGeometry.billboard(glow, ps.last(), cam, camera, pos, 3.5f, FxGeometry.argb(0.9f, 0xFFE6A0));
            // ...and the streak behind it, which is what tells the eye "in motion".
            streak(glow, ps.last(), cam, pos, tail, 3.2, FxGeometry.argb(0.75f, 0xFF8A30));
            streak(glow, ps.last(), cam, pos, tail.add(pos).scale(0.5), 1.4, FxGeometry.argb(0.8f, 0xFFF0C0));
        }

        // One flush, after the loop, for the block buffers and the glow buffer alike.
        buffers.endBatch();
    }

    /** A quad from its head to its tail, standing square to the camera -- the trail of burning air. */
    private static void streak(
            VertexConsumer vc,
            PoseStack.Pose pose,
            Vec3 cam,
            Vec3 head,
            Vec3 tail,
            double width,
            int argb) {
        Vec3 along = tail.subtract(head);
        // The cross product of the streak and the view line is perpendicular to both, so the quad
        // faces the camera. When the streak points at the camera or has no length, that vector
        // vanishes and nothing is drawn.
        Vec3 side = along.cross(head.subtract(cam));
        if (side.lengthSqr() < 1.0e-6) {
            return;
        }
        side = side.normalize().scale(width);
        // It fades as it leaves the head -- a streak, not a ribbon.
        int fade = argb & 0xFFFFFF;
        FxGeometry.vertex(vc, pose, head.add(side).subtract(cam), 0, 0.5f, argb);
        FxGeometry.vertex(vc, pose, head.subtract(side).subtract(cam), 1, 0.5f, argb);
        FxGeometry.vertex(vc, pose, tail.subtract(side.scale(0.2)).subtract(cam), 1, 0.5f, fade);
        FxGeometry.vertex(vc, pose, tail.add(side.scale(0.2)).subtract(cam), 0, 0.5f, fade);
    }

    /** 0 meteor, 1 kryptonian, 2 viltrumite, 3 kree, anything else a lantern ship. */
    private static void body(PoseStack ps, MultiBufferSource buffers, CrashEventS2C m, float time) {
        // Packed full block and sky light, so bodies are fully lit whatever the surroundings.
        int light = 0xF000F0;
        switch (m.kind()) {
            case 0 -> {
                // A meteor: a magma core with chunks of stone stuck to it.
                block(ps, buffers, Blocks.MAGMA_BLOCK, 0, 0, 0, 3.2f, 3.2f, 3.2f, light);
                block(ps, buffers, Blocks.BLACKSTONE, 1.2f, 0.6f, -0.4f, 2.4f, 2.2f, 2.6f, light);
                block(ps, buffers, Blocks.BASALT, -1.3f, -0.5f, 0.3f, 2.2f, 2.6f, 2.4f, light);
                block(ps, buffers, Blocks.BLACKSTONE, 0.2f, -1.4f, 0.9f, 2.6f, 2.0f, 2.2f, light);
                block(ps, buffers, Blocks.OBSIDIAN, -0.3f, 1.4f, -1.0f, 2.0f, 1.8f, 2.0f, light);
            }
            // Kinds 1 to 3 share one cached build each. Kind 4 and any other value go to the
            // lantern path, keyed by structure.
            case 1, 2, 3 -> ship(ps, buffers, m.kind() + ":", light);
            default -> ship(ps, buffers, "lantern:" + m.structure(), light);
        }
    }

    /** Ship block lists built once at the origin per design key, then reused every frame. */
    private static final Map<String, List<Map.Entry<BlockPos, BlockState>>> SHIPS = new HashMap<>();

    private static void ship(
            PoseStack ps,
            MultiBufferSource buffers,
            String key,
            int light) {
        List<Map.Entry<BlockPos, BlockState>> blocks = SHIPS.computeIfAbsent(key, name -> {
            List<Map.Entry<BlockPos, BlockState>> out = new ArrayList<>();
            ShipDesigns.Placer place = (p, s) -> out.add(Map.entry(p.immutable(), s));
            // A fixed seed gives the same random choices, and so the same ship, on every client
            // and every run.
            RandomSource r = RandomSource.create(7);
            BlockPos o = BlockPos.ZERO;
            if (name.startsWith("1:")) ShipDesigns.kryptonian(place, o, r, 0);
            else if (name.startsWith("2:")) ShipDesigns.viltrumite(place, o, r, 0);
            else if (name.startsWith("3:")) ShipDesigns.kree(place, o, r, 0);
            else {
                // The key's prefix and any "_ship" suffix are stripped. An unknown emotion uses
                // ordinal 1.
                String emotion = name.substring("lantern:".length()).replace("_ship", "");
                int idx = LanternColor.byId(emotion).map(Enum::ordinal).orElse(1);
                BlockState glow = GalririaBlocks.LANTERN_CONSTRUCT.get().defaultBlockState()
                        .setValue(LanternConstructBlock.EMOTION, idx);
                ShipDesigns.lantern(place, o, r, 0, glow);
            }
            return out;
        });

        ps.pushPose();
        // Turn the design a quarter around the vertical axis.
        ps.mulPose(Axis.YP.rotationDegrees(-90));
        for (Map.Entry<BlockPos, BlockState> e : blocks) {
            BlockPos p = e.getKey();
            ps.pushPose();
            // The block model spans 0..1, so the -0.5 shift centres each block on its position.
            // The design's origin block then sits on the pivot the body turns about.
            ps.translate(p.getX() - 0.5f, p.getY() - 0.5f, p.getZ() - 0.5f);
            Minecraft.getInstance().getBlockRenderer()
                    .renderSingleBlock(e.getValue(), ps, buffers, light, OverlayTexture.NO_OVERLAY);
            ps.popPose();
        }
        ps.popPose();
    }

    /** Concrete and stained glass in the colour of a lantern ship's emotion. */
    private static Block[] corps(String structure) {
        return switch (structure) {
            case "fear_ship" -> new Block[] {
                Blocks.YELLOW_CONCRETE,
                Blocks.YELLOW_STAINED_GLASS
            };
            case "rage_ship" -> new Block[] {
                Blocks.RED_CONCRETE,
                Blocks.RED_STAINED_GLASS
            };
            case "greed_ship" -> new Block[] {
                Blocks.ORANGE_CONCRETE,
                Blocks.ORANGE_STAINED_GLASS
            };
            case "hope_ship" -> new Block[] {
                Blocks.BLUE_CONCRETE,
                Blocks.BLUE_STAINED_GLASS
            };
            case "compassion_ship" -> new Block[] {
                Blocks.PURPLE_CONCRETE,
                Blocks.MAGENTA_STAINED_GLASS
            };
            case "love_ship" -> new Block[] {
                Blocks.MAGENTA_CONCRETE,
                Blocks.PINK_STAINED_GLASS
            };
            default -> new Block[] {
                Blocks.LIME_CONCRETE,
                Blocks.LIME_STAINED_GLASS
            };
        };
    }

    private static void block(
            PoseStack ps,
            MultiBufferSource buffers,
            Block block,
            float x,
            float y,
            float z,
            float w,
            float h,
            float d,
            int light) {
        BlockState state = block.defaultBlockState();
        ps.pushPose();
        // The unit block is scaled from its corner, so shifting by half the size centres a w by h
        // by d box on (x, y, z).
        ps.translate(x - w / 2, y - h / 2, z - d / 2);
        ps.scale(w, h, d);
        Minecraft.getInstance()
                .getBlockRenderer()
                .renderSingleBlock(state, ps, buffers, light, OverlayTexture.NO_OVERLAY);
        ps.popPose();
    }

    public static void clear() {
        FALLING.clear();
    }
}
