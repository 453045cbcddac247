/*
 * Sets noPhysics at the start of each player's aiStep while Intangibility reports phasing or
 * Firestorm reports hidden, so movement passes through blocks; EntityWallMixin separately keeps
 * suffocation off.
 */
package com.galriria.supesmod.mixin;

import com.galriria.supesmod.power.Firestorm;
import com.galriria.supesmod.power.Intangibility;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Phased wearers ignore solid blocks. */
@Mixin(Player.class)
public abstract class PlayerPhaseMixin {
    @Inject(method = "aiStep", at = @At("HEAD"))
    private void galriria$phaseThroughBlocks(CallbackInfo ci) {
        Player self = (Player) (Object) this;
        // Phasing takes precedence; the early return only skips the Firestorm check, which would
        // set the same flag.
        if (Intangibility.phasingNow(self)) { self.noPhysics = true; return; }
        // While hidden by Firestorm the player also passes through blocks.
        if (Firestorm.hiddenNow(self)) self.noPhysics = true;
    }
}
