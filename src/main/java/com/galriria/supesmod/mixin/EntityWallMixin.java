package com.galriria.supesmod.mixin;

import com.galriria.supesmod.power.Intangibility;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A phasing player never counts as being inside a wall, so suffocation never starts
 * (PlayerPhaseMixin sets the noPhysics flag).
 */
@Mixin(Entity.class)
public abstract class EntityWallMixin {
    @Inject(method = "isInWall", at = @At("HEAD"), cancellable = true)
    private void galriria$notInWallWhilePhasing(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        // Non-players and players not phasing fall through to the vanilla wall test; a phasing
        // player skips that test entirely.
        if (self instanceof Player p && Intangibility.phasingNow(p)) cir.setReturnValue(false);
    }
}
