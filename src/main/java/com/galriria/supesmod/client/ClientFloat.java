package com.galriria.supesmod.client;

import com.galriria.supesmod.power.Power;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Client-side Float handling: while the local player floats without gravity, they are held at a
 * resting height, a jump rises and settles again at its apex, and an air left-click boosts them
 * along the look direction. CLIENT-SIDE ONLY — no packets.
 */
public final class ClientFloat {

    /**
     * NaN means no resting height has been captured yet. It is set on the first floating tick.
     */
    private double floor = Double.NaN;
    // True while rising from a jump; otherwise the player is held at the floor height.
    private boolean jumping;
    private static int propelled;

    /** Air left-click: once mid-float, boosts you the way you're looking. */
    @SubscribeEvent
    public void onLeftClickAir(PlayerInteractEvent.LeftClickEmpty event) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null || event.getEntity() != p || !p.isNoGravity()) return;
        if (!ClientPowerState.owns(Power.FLOAT)) return;
        // Also needs One For All, and the previous boost must have mostly worn off.
        if (!ClientPowerState.owns(Power.ONE_FOR_ALL) || propelled > 4) return;
        Vec3 dir = p.getLookAngle();
        p.setDeltaMovement(p.getDeltaMovement().add(dir.scale(1.4)));
        propelled = 12; // ticks of damped drift so the boost carries
        for (int i = 0; i < 12; i++) {
            // Particles trail from 0.5 to 3.25 blocks behind the eye and drift backwards.
            Vec3 pt = p.getEyePosition().subtract(dir.scale(0.5 + i * 0.25));
            p.level().addParticle(ParticleTypes.CLOUD,
                    pt.x, pt.y - 0.3, pt.z, -dir.x * 0.2, -dir.y * 0.2, -dir.z * 0.2);
        }
        p.playSound(SoundEvents.BREEZE_WIND_CHARGE_BURST.value(), 0.8f, 1.3f);
    }

    @SubscribeEvent
    public void onTick(PlayerTickEvent.Pre event) {
        if (event.getEntity() instanceof LocalPlayer p && p == Minecraft.getInstance().player) {
            boolean floating = p.isNoGravity()
                    && ClientPowerState.owns(Power.FLOAT)
                    // leave normal flight alone
                    && !p.getAbilities().flying
                    && !p.level().dimension().location().getPath().equals("space");

            if (!floating) {
                floor = Double.NaN;
                jumping = false;
                return;
            }
            if (Double.isNaN(floor)) floor = p.getY();

            Vec3 v = p.getDeltaMovement();

            if (propelled > 0) { // mid air-boost: skip the float physics and just damp the motion
                propelled--;
                // After the full 12 ticks of 0.92 damping, about 0.37 of the boosted speed is
                // left.
                p.setDeltaMovement(v.scale(0.92));
                floor = p.getY();     // never snap back down when it ends
                p.resetFallDistance(); // and never count the boost as a fall
                return;
            }
            if (jumping) {
                // decay the upward speed like gravity until the apex
                double dYG = (v.y - 0.08) * 0.98;
                if (dYG <= 0 || p.verticalCollision) {
                    // apex reached, or a ceiling stopped us — settle at the current height
                    floor = p.getY();
                    jumping = false;
                    p.setDeltaMovement(v.x, 0, v.z);
                    // Marking the player on ground lets the next jump start from this height.
                    p.setOnGround(true);
                } else {
                    p.setDeltaMovement(v.x, dYG, v.z);
                }
                return;
            }

            // resting at the floor height
            if (v.y > 0.05) { jumping = true; return; } // a jump lifts us off
            // The player is only snapped back when they have drifted more than 0.001 from the
            // floor height.
            if (Math.abs(p.getY() - floor) > 0.001) p.setPos(p.getX(), floor, p.getZ());
            p.setDeltaMovement(v.x, 0, v.z); // keep horizontal motion, stop vertical
            p.setOnGround(true);
            p.resetFallDistance();
            return;
        }
    }
}
