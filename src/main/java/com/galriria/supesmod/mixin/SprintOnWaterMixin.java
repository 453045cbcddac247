package com.galriria.supesmod.mixin;

import com.galriria.supesmod.power.WaterRun;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client side of water-running: at HEAD of aiStep the current sprint state is handed to
 * WaterRun.noteClientSprint; at TAIL a qualified player over water who is not sprinting
 * is put back into a sprint while moving forward.
 */
@Mixin(LocalPlayer.class)
public abstract class SprintOnWaterMixin {

    @Inject(method = "aiStep", at = @At("HEAD"))
    private void galriria$rememberSprint(CallbackInfo ci) {
        // Recorded before vanilla's aiStep can change the sprint state this tick.
        WaterRun.noteClientSprint(((LocalPlayer) (Object) this).isSprinting());
    }

    @Inject(method = "aiStep", at = @At("TAIL"))
    private void galriria$keepSprinting(CallbackInfo ci) {
        LocalPlayer self = (LocalPlayer) (Object) this;
        // Nothing to do if the player is already sprinting, is not qualified, or is not over
        // water.
        if (self.isSprinting() || !WaterRun.qualified(self) || !WaterRun.overWater(self)) return;
        // Same food rule vanilla applies to sprinting.
        boolean fed = self.getFoodData().getFoodLevel() > 6.0F || self.getAbilities().mayfly;
        // Input can be null, so it is checked first. For example, food level 6 blocks the sprint
        // and 7 allows it, unless flight is allowed.
        if (self.input != null && self.input.hasForwardImpulse() && fed)
            self.setSprinting(true);
    }
}
