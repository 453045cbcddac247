/*
 * Answers fireImmune with true for players whose colossal titan Titans reports as out; every other
 * entity gets vanilla's answer.
 */
package com.galriria.supesmod.mixin;

import com.galriria.supesmod.power.Titans;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Players with a colossal titan out are immune to fire. */
@Mixin(Entity.class)
public abstract class TitanFireMixin {
    @Inject(method = "fireImmune", at = @At("HEAD"), cancellable = true)
    private void galriria$colossalFireImmune(CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object lets the pattern test the runtime type of the mixin target.
        if ((Object) this instanceof Player p && Titans.colossalOut(p))
            cir.setReturnValue(true);
    }
}
