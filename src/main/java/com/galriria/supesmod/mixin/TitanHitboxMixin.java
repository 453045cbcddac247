/*
 * Post-processes LivingEntity.getDimensions for players, multiplying vanilla's result for the
 * requested pose by Titans.hitboxStretch.
 */
package com.galriria.supesmod.mixin;

import com.galriria.supesmod.power.Titans;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Scales a player's dimensions by Titans.hitboxStretch whenever that factor is noticeably
 * above 1.
 */
@Mixin(LivingEntity.class)
public abstract class TitanHitboxMixin {
    /**
     * RETURN placement lets vanilla pick the pose-specific size first, so crouching or swimming
     * boxes are scaled too.
     */
    @Inject(method = "getDimensions", at = @At("RETURN"), cancellable = true)
    private void galriria$colossalHitbox(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        if (!((Object) this instanceof Player p)) return;
        float k = Titans.hitboxStretch(p);
        // Factors at or below 1.001 keep vanilla's size; with k = 3 a standing 0.6 by 1.8 box
        // becomes 1.8 by 5.4.
        if (k > 1.001f) cir.setReturnValue(cir.getReturnValue().scale(k));
    }
}
