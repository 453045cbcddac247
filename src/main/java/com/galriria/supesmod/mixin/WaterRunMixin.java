/*
 * Makes canStandOnFluid return true for a player when WaterRun accepts the fluid as water and says
 * the player can run. The player then stands on the surface instead of sinking; other fluids and
 * entities keep vanilla's answer.
 */
package com.galriria.supesmod.mixin;

import com.galriria.supesmod.power.WaterRun;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Water-running: players who can run stand on water; the client half (SprintOnWaterMixin)
 * keeps them sprinting.
 */
@Mixin(LivingEntity.class)
public abstract class WaterRunMixin {
    @Inject(method = "canStandOnFluid", at = @At("HEAD"), cancellable = true)
    private void galriria$runOnWater(FluidState state, CallbackInfoReturnable<Boolean> cir) {
        // isWater is tested first, so canRun is only consulted over water.
        if ((Object) this instanceof Player p
                && WaterRun.isWater(state) && WaterRun.canRun(p))
            cir.setReturnValue(true);
    }
}
