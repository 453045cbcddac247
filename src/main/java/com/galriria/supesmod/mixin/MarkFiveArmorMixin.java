package com.galriria.supesmod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galriria.supesmod.client.MarkFiveAssembly;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.item.IronSuitItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * FOLDING the Mark 5: only armour pieces that are {@link IronSuitItem}s of the Mark 5 are
 * touched. Per piece, per frame, using its assembly progress t:
 *
 * <ul>
 *   <li>t &gt;= 1 — the model part stays visible.</li>
 *   <li>0 &lt;= t &lt; 1 — the model part is hidden.</li>
 *   <li>t &lt; 0 — the piece is not rendered at all.</li>
 * </ul>
 *
 * The RETURN hook makes every part visible again after a piece was touched.
 */
@Mixin(HumanoidArmorLayer.class)
public abstract class MarkFiveArmorMixin {
    /**
     * Set only on paths that go on to render, so the RETURN hook restores parts only after the fold
     * hook changed them.
     */
    @Unique private boolean galriria$touched;

    @Inject(method = "renderArmorPiece", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/layers/HumanoidArmorLayer;setPartVisibility(Lnet/minecraft/client/model/HumanoidModel;Lnet/minecraft/world/entity/EquipmentSlot;)V",
            shift = At.Shift.AFTER), cancellable = true)
    private void galriria$foldOn(PoseStack pose, MultiBufferSource buffer, LivingEntity entity,
                              EquipmentSlot slot, int light, HumanoidModel<?> model, CallbackInfo ci) {
        if (!(entity.getItemBySlot(slot).getItem() instanceof IronSuitItem piece)) return;
        if (piece.suit() != IronSuit.MARK_5 || !MarkFiveAssembly.folding(entity.getId())) return;
        int id = entity.getId();
        // Partial tick lets the assembly progress move smoothly between game ticks.
        float partial = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        if (slot == EquipmentSlot.CHEST) {
            // The chest piece carries both the arms and the torso, each with its own progress.
            float arms = MarkFiveAssembly.arms(id, partial);
            float torso = MarkFiveAssembly.piece(id, EquipmentSlot.CHEST, partial);
            // The chest is skipped only when the arms have not started (at or below 0) and the
            // torso is negative. For example, arms 0 with torso -0.2 is skipped, but arms 0 with
            // torso 0 renders with all three parts hidden.
            if (arms <= 0f && torso < 0f) { ci.cancel(); return; }
            galriria$touched = true;
            galriria$clamp(model.rightArm, arms);
            galriria$clamp(model.leftArm, arms);
            // The body part is also driven by the leggings, with their own progress.
            galriria$clamp(model.body, torso);
            return;
        }
        float t = MarkFiveAssembly.piece(id, slot, partial);
        // Negative progress means the piece has not begun, so nothing of it is drawn.
        if (t < 0f) { ci.cancel(); return; }
        galriria$touched = true;
        switch (slot) {
            case HEAD -> { galriria$clamp(model.head, t); galriria$clamp(model.hat, t); }
            case LEGS -> { // leggings also cover the body part
                galriria$clamp(model.body, t); galriria$clamp(model.rightLeg, t); galriria$clamp(model.leftLeg, t); }
            default -> { galriria$clamp(model.rightLeg, t); galriria$clamp(model.leftLeg, t); } // boots
        }
    }

    /** A part shows only once its piece is fully assembled. */
    @Unique
    private static void galriria$clamp(ModelPart part, float t) {
        // For example, t 0.99 keeps the part hidden and t 1.0 shows it.
        part.visible = t >= 1f;
    }

    // Restore every part the fold hook may have hidden.
    @Inject(method = "renderArmorPiece", at = @At("RETURN"))
    private void galriria$foldDone(PoseStack pose, MultiBufferSource buffer, LivingEntity entity,
                                EquipmentSlot slot, int light, HumanoidModel<?> model, CallbackInfo ci) {
        // Pieces the fold hook left alone keep whatever visibility they were rendered with.
        if (!galriria$touched) return;
        galriria$touched = false;
        // All seven parts are reset, whichever slot hid them, so the next piece starts fully
        // visible.
        for (ModelPart p : new ModelPart[]{
                model.head, model.hat, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg})
            p.visible = true;
    }
}
