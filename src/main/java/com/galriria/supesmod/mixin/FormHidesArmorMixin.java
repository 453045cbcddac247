/*
 * Cancels each armour piece's render at its start for players with an active form from
 * ClientFormStates, unless RaimiSuit reports the symbiote skin as suppressed. The same test runs
 * for every piece, so a player's armour is hidden or shown as a whole.
 */
package com.galriria.supesmod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galriria.supesmod.client.ClientFormStates;
import com.galriria.supesmod.power.RaimiSuit;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** While any form of the player is active, no armour piece renders on them. Skipped when
 *  RaimiSuit suppresses the symbiote skin, so that armour still renders. */
@Mixin(HumanoidArmorLayer.class)
public abstract class FormHidesArmorMixin {
    /**
     * Cancelling at HEAD returns before the Mark 5 fold and restore hooks on this method can run
     * for the piece.
     */
    @Inject(method = "renderArmorPiece", at = @At("HEAD"), cancellable = true)
    private void galriria$hideUnderForm(PoseStack pose, MultiBufferSource buffer, LivingEntity entity,
                                     EquipmentSlot slot, int light, HumanoidModel<?> model, CallbackInfo ci) {
        // Armour on mobs and other non-players always renders.
        if (!(entity instanceof Player player)) return;
        // Checked before the forms, so suppression wins even while a form is active.
        if (RaimiSuit.suppressesSymbioteSkin(player)) return;
        // One active form is enough; with no forms, or none active, the piece renders normally.
        for (ClientFormStates.Form form : ClientFormStates.all(player.getId()))
            if (form.active()) { ci.cancel(); return; }
    }
}
