/*
 * Two client event handlers take over first-person drawing. onRenderHand draws a Thor weapon spun
 * by ClientHammerSpin while the SPIN action runs. onRenderArm redraws the bare arm and sleeve in a
 * form's replacement skin once the transform animation has finished. Each cancels its event only
 * after drawing, so on every other path the game draws as usual.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galriria.supesmod.item.ThorWeapon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

/**
 * The player's own arms and held weapon in first person: a transformed form shows its skin on
 * the bare arm, and a Thor weapon spins in the hand while its cast runs.
 */
public class FirstPersonArms {

    /** The cast that spins a held Thor weapon (see {@link ClientHammerSpin}). */
    private static final int SPIN = 72;

    /** A spinning weapon is drawn here in place of the game's own held item. */
    @SubscribeEvent
    public void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        ItemStack stack = event.getItemStack();
        if (mc.player == null || !ClawsRenderer.firstPersonSelf(mc.player) || !ThorWeapon.is(stack)
                || !ClientActionFx.has(mc.player.getId(), SPIN)) return;
        boolean main = event.getHand() == InteractionHand.MAIN_HAND;
        // The main hand is the right one exactly when the main arm is right.
        boolean right = main == (mc.player.getMainArm() == HumanoidArm.RIGHT);
        float side = right ? 1F : -1F;
        PoseStack ps = event.getPoseStack();
        // The pose is pushed first so the translate and spin don't leak into later drawing; it is
        // popped before the event is cancelled.
        ps.pushPose();
        // The held item's place: out to its side, low, and ahead, sinking while it is equipped.
        ps.translate(side * 0.56F, -0.52F - 0.6F * event.getEquipProgress(), -0.72F);
        ClientHammerSpin.apply(mc.player, stack, ps, event.getPartialTick(), side);
        // The boolean after the display context is true for the left hand.
        mc.getEntityRenderDispatcher().getItemInHandRenderer().renderItem(mc.player, stack,
                right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                !right, ps, event.getMultiBufferSource(), event.getPackedLight());
        ps.popPose();
        // Cancelling stops the game drawing this hand's item a second time.
        event.setCanceled(true);
    }

    /** Once a form has fully taken the body, the bare arm wears its skin as the body does. */
    @SubscribeEvent
    public void onRenderArm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        // Below 0.999, while the transform is still running, the game's own arm is drawn.
        if (!ClawsRenderer.firstPersonSelf(player) || ClientTransformAnim.get(player.getId()) < 0.999F) return;
        ResourceLocation skin = ClientFormStates.replacementSkin(player.getId()).orElse(null);
        // With no replacement skin, or a renderer that isn't a PlayerRenderer, the event is left
        // to the game.
        if (skin == null || !(Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player)
                instanceof PlayerRenderer renderer)) return;
        PlayerModel<AbstractClientPlayer> model = renderer.getModel();
        // The arm at rest, as the game poses it for the first-person arm.
        model.attackTime = 0;
        model.crouching = false;
        model.swimAmount = 0;
        model.setupAnim(player, 0, 0, 0, 0, 0);
        boolean left = event.getArm() == HumanoidArm.LEFT;
        ModelPart arm = left ? model.leftArm : model.rightArm;
        ModelPart sleeve = left ? model.leftSleeve : model.rightSleeve;
        // Zeroed after setupAnim, so whatever pitch it chose leaves the arm hanging straight.
        arm.xRot = 0;
        sleeve.xRot = 0;
        // The arm uses a cutout type and the sleeve a translucent one, so the sleeve's overlay can
        // be partly see-through.
        arm.render(event.getPoseStack(), event.getMultiBufferSource().getBuffer(RenderType.entityCutoutNoCull(skin)),
                event.getPackedLight(), OverlayTexture.NO_OVERLAY);
        sleeve.render(event.getPoseStack(), event.getMultiBufferSource().getBuffer(RenderType.entityTranslucent(skin)),
                event.getPackedLight(), OverlayTexture.NO_OVERLAY);
        event.setCanceled(true);
    }
}
