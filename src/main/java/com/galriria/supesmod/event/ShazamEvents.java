/*
 * Makes Shazam holders immune to lightning strikes, to magic and lightning damage, and to fire
 * damage while a lightning bolt is near. Any hit by a server player on a weak point deals half
 * again as much. The three checks in onIncoming run in order, and the first two return once they
 * cancel.
 */
package com.galriria.supesmod.event;

import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.power.Shazam;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class ShazamEvents {
    @SubscribeEvent
    public void onStruck(EntityStruckByLightningEvent event) {
        if (event.getEntity() instanceof Player p && PowerManager.hasPower(p, Power.SHAZAM)) {
            // Cancelling the strike skips its damage and ignition, and clearing fire also puts out
            // any burning already on the player.
            event.setCanceled(true);
            p.clearFire();
        }
    }

    @SubscribeEvent
    public void onIncoming(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof Player sp
            && PowerManager.hasPower(sp, Power.SHAZAM)
            && (event.getSource().is(DamageTypes.IN_FIRE) || event.getSource().is(DamageTypes.ON_FIRE))
            && !sp.level().getEntitiesOfClass(LightningBolt.class, sp.getBoundingBox().inflate(6)).isEmpty())
        {
            event.setCanceled(true);
            sp.clearFire();
            return;
        }
        if (event.getEntity() instanceof Player p && PowerManager.hasPower(p, Power.SHAZAM)
            && (event.getSource().is(DamageTypes.MAGIC) || event.getSource().is(DamageTypes.INDIRECT_MAGIC) || event.getSource().is(DamageTypes.LIGHTNING_BOLT)))
        {
            event.setCanceled(true);
            return;
        }
        // The attacker's powers are not checked: any hit from a server player on a weak point
        // counts, so 8 damage becomes 12.
        if (event.getSource().getEntity() instanceof ServerPlayer && Shazam.weakPoint(event.getEntity())) {
            event.setAmount(event.getAmount() * 1.5f);
            if (event.getEntity().level() instanceof ServerLevel l) {
                l.sendParticles(ParticleTypes.CRIT,
                    event.getEntity().getX(), event.getEntity().getY() + event.getEntity().getBbHeight() * 0.6, event.getEntity().getZ(),
                    16, 0.4, 0.4, 0.4, 0.3);
            }
        }
    }
}
