package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galriria.supesmod.item.ThorWeapon;
import com.galriria.supesmod.power.ActionFx;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Spins the held hammer while its action effect is running, speeding up over the first
 * 30 ticks.
 */
public final class ClientHammerSpin {
    private ClientHammerSpin() {}

    public static void apply(LivingEntity holder, ItemStack stack, PoseStack ps, float partialTick,
                             float side) {
        if (!ThorWeapon.is(stack)) return;
        // Null when effect 72 is not running for this holder, so the hammer renders unspun.
        ClientActionFx.Fx cast = ClientActionFx.get(holder.getId(), ActionFx.FL_CHARGE);
        if (cast == null) return;
        float t = cast.age(partialTick);
        // Spin rate ramps up over 30 ticks, with an extra boost once fully charged.
        float ramp = Math.min(1f, t / 30f);
        // At t = 0 the rate is 8, at t = 15 it is 15.5, and at 30 it is 38; from 30 on it jumps to
        // 63.
        float rate = 8f + 30f * ramp * ramp + (ramp >= 1f ? 25f : 0f);
        float angle = t * rate;
        // Order matters: shift, spin, then offset, so the hammer turns around the shifted point.
        ps.translate(0.22f * side, 0f, 0f);
        ps.mulPose(Axis.XP.rotationDegrees(angle));
        ps.translate(-0.01f, 0.43f, -0.13f);
    }
}
