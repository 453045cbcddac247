/*
 * Makes entities that ClientMatrix reports as carriers glow in orange on the client, by answering
 * two Entity queries at their start. Both hooks use the same client-side carrier test, so the
 * outline and its colour always appear together.
 */
package com.galriria.supesmod.mixin;

import com.galriria.supesmod.client.ClientMatrix;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On the client, entities carrying the Matrix glow with an orange outline.
 */
@Mixin(Entity.class)
public abstract class EntityGlowMixin {

    /**
     * RGB value with no alpha byte, returned as the team colour that tints the glow outline.
     */
    private static final int MATRIX_ORANGE = 0xE8641E;

    @Inject(method = "isCurrentlyGlowing", at = @At("HEAD"), cancellable = true)
    private void galriria$matrixGlows(CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        // On a server level this test fails, so vanilla's answer stands there.
        if (self.level().isClientSide && ClientMatrix.carries(self.getId()))
            cir.setReturnValue(true);
    }

    @Inject(method = "getTeamColor", at = @At("HEAD"), cancellable = true)
    private void galriria$matrixGlow(CallbackInfoReturnable<Integer> cir) {
        Entity self = (Entity) (Object) this;
        // Non-carriers keep their normal team colour.
        if (self.level().isClientSide && ClientMatrix.carries(self.getId()))
            cir.setReturnValue(MATRIX_ORANGE);
    }
}
