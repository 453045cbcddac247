package com.galriria.supesmod.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galriria.supesmod.client.MarkFiveAssembly;
import com.galriria.supesmod.client.MarkFiveCaseRenderer;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * <p><b>The MK V folding itself into place.</b> For every player whose assembly clock
 * is running, draws the case as it drops from the hand and rises to the chest, and
 * the two eye lenses fading out at the end of the fold.</p>
 */
public final class MarkFiveFoldRenderer {

    /* centre of the case model, in model units, so it turns about itself */
    private static final float CENTRE_X = 0.40625F;
    private static final float CENTRE_Y = 0.3125F;
    private static final float CENTRE_Z = 0.21875F;
    private static final ResourceLocation BEAM = ResourceLocation.fromNamespaceAndPath("galriria",
            "textures/effect/white.png");

    @SubscribeEvent
    public void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        var cameraPos = event.getCamera().getPosition();
        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        List<Player> folding = new ArrayList<>();
        // Only players in the render list are considered. A fold on an unloaded player is not
        // drawn.
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof Player p)) continue;
            /* a negative clock means no fold is running for this player */
            if (MarkFiveAssembly.clock(p.getId(), partialTick) >= 0f) folding.add(p);
        }
        // Nothing is folding, so no buffer is fetched.
        if (folding.isEmpty()) return;

        /* ── the eyes, fading out over four ticks after tick 80 ─────────────── */
        VertexConsumer glow = buffers.getBuffer(GalririaRenderTypes.glow(BEAM));
        for (Player p : folding) {
            float now = MarkFiveAssembly.clock(p.getId(), partialTick);
            if (now >= 80f) {
                // U goes from 0 at tick 80 to 1 at tick 84, and alpha is 1 - u. At tick 82 the
                // lenses are at half alpha. After tick 84 eyes() draws nothing.
                float u = (now - 80f) / 4f;
                // The position is already camera-relative here, so eyes() passes its points
                // straight to the vertices.
                Vec3 head = p.getPosition(partialTick).subtract(cameraPos).add(0, 1.62, 0);
                eyes(glow, pose, head, p, partialTick, 1f - u);
            }
        }
        // Flush the lenses before the case is drawn through the item renderer.
        buffers.endBatch();

        for (Player p : folding) theCase(p, partialTick);
    }

    /**
     * The Mk 5 case: it falls from the hand towards the ground in front of the
     * player, then rises to the chest, tumbling on the way.
     */
    private static void theCase(Player p, float pt) {
        float u = MarkFiveAssembly.caseAt(p.getId(), pt);
        // A negative value means the case is not in flight for this player.
        if (u < 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float fall = MarkFiveAssembly.caseFall(p.getId(), pt);
        MarkFiveAssembly.caseOpen(p.getId(), pt);
        // getPosition is the interpolated feet position, so the offsets below are heights above
        // the feet.
        Vec3 head = p.getPosition(pt);
        /* heading in the XZ plane only, so a pitched view does not move the case up or down */
        Vec3 fwd0 = p.getViewVector(pt);
        // Looking straight up or down, the flattened view has no length. Fall back to +Z instead
        // of normalizing a zero vector.
        Vec3 fwd = new Vec3(fwd0.x, 0, fwd0.z).lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : new Vec3(fwd0.x, 0, fwd0.z).normalize();
        Vec3 hand = head.add(0, 1.10, 0).add(fwd.scale(0.30));
        Vec3 floor = head.add(fwd.scale(0.22)).add(0, 0.03, 0);
        Vec3 chest = head.add(0, 1.15, 0).add(fwd.scale(0.18));

        /* from the hand down to the floor along an arc, then up to the chest */
        Vec3 ground = hand.lerp(floor, fall).add(0, Math.sin(fall * Math.PI) * 0.45, 0);
        // Squaring u eases the rise. At u = 0.5 the case has covered a quarter of the way to the
        // chest.
        Vec3 at = u <= 0 ? ground : ground.lerp(chest, u * u);

        PoseStack poseStack = new PoseStack();
        poseStack.pushPose();
        // The stack starts from identity, so the translation is made relative to the camera.
        poseStack.translate(at.x - mc.getEntityRenderDispatcher().camera.getPosition().x,
                at.y - mc.getEntityRenderDispatcher().camera.getPosition().y,
                at.z - mc.getEntityRenderDispatcher().camera.getPosition().z);
        float yaw = (float) Math.toDegrees(Math.atan2(fwd.x, fwd.z));
        // Face the player's heading.
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        /* lying turned on the ground, upright again as it rises to the chest */
        float unfolded = fall * (1f - u);
        poseStack.mulPose(Axis.YP.rotationDegrees( 90f * unfolded));
        poseStack.mulPose(Axis.ZP.rotationDegrees( 90f * unfolded));
        // Zero at both ends of the fall, with a peak of 75 degrees when fall is 0.5.
        poseStack.mulPose(Axis.XP.rotationDegrees(300f * fall * (1f - fall))); // tumble while in the air
        poseStack.scale(1.4f, 1.4f, 1.4f);
        /* rotate about the model's centre rather than its corner origin */
        poseStack.translate(CENTRE_X, CENTRE_Y, CENTRE_Z);
        // 0xF000F0 is full block and sky light, so the case renders fully bright whatever the
        // surroundings.
        mc.getItemRenderer().render(new ItemStack(GalririaItems.MARK_5_CASE.get()),
                ItemDisplayContext.NONE, false, poseStack,
                mc.renderBuffers().bufferSource(), 0xF000F0, OverlayTexture.NO_OVERLAY,
                mc.getModelManager().getModel(MarkFiveCaseRenderer.HELD));
        poseStack.popPose();
    }

    /** The two lenses: small pale-blue quads in front of the face, one on each side. */
    private static void eyes(VertexConsumer g, PoseStack.Pose pose, Vec3 head, Player p,
                             float pt, float a) {
        if (a <= 0) return;
        Vec3 fwd0 = p.getViewVector(pt);
        Vec3 fwd = new Vec3(fwd0.x, 0, fwd0.z).normalize();
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        for (int s = -1; s <= 1; s += 2) {
            // The lenses sit 0.26 ahead of the head and 0.105 to each side. Each is 0.11 wide and
            // 0.056 tall.
            Vec3 centre = head.add(fwd.scale(0.26)).add(side.scale(0.105 * s));
            Vec3 half = side.scale(0.055);
            Vec3 up = new Vec3(0, 0.028, 0);
            int burning = FxGeometry.argb(a, 0xDFF6FF);
            quad(g, pose, centre.subtract(half).subtract(up), centre.add(half).subtract(up),
                    centre.add(half).add(up), centre.subtract(half).add(up), burning, burning);
        }
    }

    /**
     * Col0 colours the a-b edge (v = 1) and col1 colours the c-d edge (v = 0).
     */
    private static void quad(VertexConsumer g, PoseStack.Pose pose, Vec3 a, Vec3 b,
                             Vec3 c, Vec3 d, int col0, int col1) {
        FxGeometry.vertex(g, pose, a, 0, 1, col0);
        FxGeometry.vertex(g, pose, b, 1, 1, col0);
        FxGeometry.vertex(g, pose, c, 1, 0, col1);
        FxGeometry.vertex(g, pose, d, 0, 0, col1);
    }
}
