package com.galriria.supesmod.client;

import com.galriria.supesmod.power.ActionFx;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

/** The cell-regeneration visual: damaged body parts shrink to their reported condition, a wound
 *  overlay and a flesh tint are drawn over them, the whole body sinks when legs or torso are missing,
 *  and a first-person arm that is mostly gone is not rendered. */
public final class ClientCellRegen {
    private static final ResourceLocation WOUNDS =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/cell_regen_wounds.png");
    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");

    // ── truth from the send ────────────────────────────────────────────────────
    /** Per-part condition packed into the action-fx instance's "other": 4 bits per part,
     *  value / 15 = condition 0..1; slot order r_arm, l_arm, r_leg, l_leg, torso. Absent instance ⇒ whole. */
    public static float part(int entityId, int slot) {
        ClientActionFx.Fx fx = ClientActionFx.get(entityId, ActionFx.CELL_REGEN);
        if (fx == null) return 1f;
        // Each part takes four bits, starting at slot × 4. Slot 2 reads bits 8..11, so a value of
        // 9 there gives 9 / 15 = 0.6.
        return ((fx.other() >> (slot * 4)) & 0xF) / 15f;
    }

    /** Wound severity from bits 20..23 of "other"; 0 when absent. */
    public static float wound(int entityId) {
        ClientActionFx.Fx fx = ClientActionFx.get(entityId, ActionFx.CELL_REGEN);
        // Bits 20..23 sit just above the five part slots (bits 0..19). The smallest nonzero
        // severity is 1/15 ≈ 0.067.
        return fx == null ? 0f : ((fx.other() >> 20) & 0xF) / 15f;
    }

    /** Whether an action-fx instance for cell regen is reported for this entity. */
    private static boolean reported(int entityId) {
        return ClientActionFx.get(entityId, ActionFx.CELL_REGEN) != null;
    }

    // ── the model surgery: each part scales to its channel (1 = whole) ───
    public static void pose(PlayerModel<LivingEntity> m, LivingEntity e) {
        // Without an instance the model is left untouched. Every part would read 1 anyway.
        if (!reported(e.getId())) return;
        int id = e.getId();
        size(m.rightArm, m.rightSleeve, part(id, 0));
        size(m.leftArm, m.leftSleeve, part(id, 1));
        size(m.rightLeg, m.rightPants, part(id, 2));
        size(m.leftLeg, m.leftPants, part(id, 3));
        size(m.body, m.jacket, part(id, 4));
    }

    /** Length follows the condition down to a small stump (4%); width shrinks less, never below 30%.
     *  The outer layer copies the part's scale. */
    private static void size(ModelPart b, ModelPart sleeve, float frac) {
        // Example: condition 0.5 gives length 0.5 and width 0.55 + 0.225 = 0.775. Condition 0
        // gives length 0.04 and width 0.55.
        float len = Math.max(0.04f, frac);
        float wid = Math.max(0.30f, 0.55f + 0.45f * frac);
        // This multiplies the current scale, so it must run once per model setup. A second call in
        // the same frame would shrink the part again.
        b.yScale *= len; b.xScale *= wid; b.zScale *= wid;
        // The outer layer is assigned, not multiplied, so it always matches the base part exactly.
        sleeve.xScale = b.xScale; sleeve.yScale = b.yScale; sleeve.zScale = b.zScale;
    }

    // ── the wound look: crack overlay + a flesh tint per damaged part ───
    /** Draws the wound texture over the whole model (alpha from the wound severity), then each damaged
     *  part slightly enlarged in translucent flesh red, more opaque the more damaged it is. */
    public static void overlay(PoseStack ps, MultiBufferSource buffers,
                               PlayerModel<?> model, LivingEntity entity, int packedLight) {
        int id = entity.getId();
        if (!reported(id)) return;
        float wound = wound(id);
        // A severity of exactly 0 draws no wound layer. Any nonzero nibble (≥ 0.067) clears this
        // threshold.
        if (wound > 0.02f) {
            // The slight enlargement keeps the wound layer just outside the skin instead of on the
            // same surface.
            ps.pushPose(); ps.scale(1.004f, 1.004f, 1.004f);
            // Alpha is the severity × 1.1, capped at 1 and scaled to 255, on a white tint.
            // Severity 0.5 gives alpha 140.
            model.renderToBuffer(ps, buffers.getBuffer(RenderType.entityTranslucent(WOUNDS)),
                    packedLight, OverlayTexture.NO_OVERLAY,
                    (Math.round(Math.min(1f, wound * 1.1f) * 255) << 24) | 0xFFFFFF);
            ps.popPose();
        }
        VertexConsumer flesh = buffers.getBuffer(RenderType.entityTranslucent(WHITE));
        ModelPart[] parts = { model.rightArm, model.leftArm,
                model.rightLeg, model.leftLeg, model.body };
        for (int s = 0; s < parts.length; s++) {
            float p = part(id, s);
            // Whole parts (nibble 15, i.e. 1.0) get no flesh tint.
            if (p >= 0.999f) continue;
            // Alpha runs from about 82 (barely damaged) to 235 (gone). Condition 0.5 gives
            // round(0.675 × 235) = 159.
            int a = Math.round((0.35f + 0.65f * (1f - p)) * 235f);
            ps.pushPose();
            // This is scaled further than the wound layer (1.004), so the tint sits outside it.
            ps.scale(1.01f, 1.01f, 1.01f);
            // render even parts that are currently hidden, then restore their visibility
            boolean vis = parts[s].visible; parts[s].visible = true;
            parts[s].render(ps, flesh, packedLight, OverlayTexture.NO_OVERLAY,
                    (a << 24) | 0xA8262A);
            parts[s].visible = vis;
            ps.popPose();
        }
    }

    // ── collapse onto the stumps ───────────────────────────────────────────────
    /** How far to lower the whole model when legs or torso are missing, scaled by the entity's scale. */
    private static float drop(LivingEntity e) {
        int id = e.getId();
        // The better leg counts, so the body sinks only as far as both legs are damaged.
        float legs = Math.max(part(id, 2), part(id, 3));
        float torso = part(id, 4);
        // Example at scale 1: both legs gone with the torso whole lowers by 0.75. Legs and torso
        // all gone lowers by 1.5.
        return (0.75f * (1f - legs) + 0.75f * (1f - torso)) * e.getScale();
    }

    // Entities whose pose stack got an extra push in Pre, to be popped in Post.
    private static final Set<Integer> PUSHED = new HashSet<>();

    /**
     * Lowest priority lets other listeners cancel first. A cancelled Pre gets no push, so there is
     * nothing for Post to pop.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onPre(RenderPlayerEvent.Pre event) {
        if (event.isCanceled() || !reported(event.getEntity().getId())) return;
        float d = drop(event.getEntity());
        if (d > 0.001f) {
            event.getPoseStack().pushPose();
            event.getPoseStack().translate(0.0, -d, 0.0);
            // Post pops only for ids recorded here, keeping each push paired with one pop.
            PUSHED.add(event.getEntity().getId());
        }
    }

    @SubscribeEvent
    public void onPost(RenderPlayerEvent.Post event) {
        // remove() is true only when Pre pushed for this entity, so a pose is never popped that
        // was not pushed.
        if (PUSHED.remove(event.getEntity().getId())) event.getPoseStack().popPose();
    }

    /** No first-person arm for a limb whose condition is below 30%. */
    @SubscribeEvent
    public void onHand(RenderHandEvent event) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null || !reported(p.getId())) return;
        boolean main = event.getHand() == InteractionHand.MAIN_HAND;
        // The main hand is the right arm exactly when the main arm is right. The off hand is the
        // other one.
        boolean right = (main == (p.getMainArm() == HumanoidArm.RIGHT));
        // Slot 0 is the right arm and slot 1 the left. Nibble 4 (0.267) hides the arm; nibble 5
        // (0.333) shows it.
        if (part(p.getId(), right ? 0 : 1) < 0.3f) event.setCanceled(true);
    }
}
