package com.galriria.supesmod.mixin;

import com.galriria.supesmod.client.TitanRender;
import com.galriria.supesmod.power.StarshipEntity;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Camera adjustments after setup: the eye is raised by TitanRender.eyeLift for titans, and the
 * detached camera is lifted above a ridden starship.
 */
@Mixin(Camera.class)
public abstract class StarshipCameraMixin {
    @Shadow protected abstract void move(float forward, float up, float left);
    @Shadow protected abstract void setPosition(Vec3 pos);
    @Shadow public abstract Vec3 getPosition();

    /**
     * Runs after vanilla setup has placed the eye, so the lift adds to the final camera position.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void galriria$colossalEye(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse,
                                   float partialTick, CallbackInfo ci) {
        if (!(entity instanceof Player p)) return;
        double lift = TitanRender.eyeLift(p);
        // Zero or negative lifts keep vanilla's eye position.
        if (lift > 0) setPosition(getPosition().add(0, lift, 0));
    }

    /**
     * In front-facing third person while riding a starship, move the camera 6 blocks up.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void galriria$overTheHull(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse,
                                   float partialTick, CallbackInfo ci) {
        // Applies only to the detached, non-reversed camera. move works along the camera's own
        // forward, up and left axes, so with a tilted view the 6 blocks are not purely vertical.
        if (detached && !thirdPersonReverse && entity.getVehicle() instanceof StarshipEntity) move(0, 6, 0);
    }
}
