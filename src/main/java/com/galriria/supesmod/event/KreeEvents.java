package com.galriria.supesmod.event;

import com.galriria.supesmod.power.Cryokinesis;
import com.galriria.supesmod.power.FlightLaunch;
import com.galriria.supesmod.power.IronMan;
import com.galriria.supesmod.power.Kree;
import com.galriria.supesmod.power.Kryptonian;
import com.galriria.supesmod.power.Legion;
import com.galriria.supesmod.power.LexSuit;
import com.galriria.supesmod.power.Osmosian;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.power.Shazam;
import com.galriria.supesmod.power.ThorRecall;
import com.galriria.supesmod.power.Titans;
import com.galriria.supesmod.power.Viltrumite;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Passes incoming damage to the Kree, Kryptonian and Viltrumite powers in
 * turn (stopping once one cancels it) and clears per-player state on logout.
 */
public final class KreeEvents {

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        Kree.incoming(event);
        // Once a power cancels the damage, the later ones are skipped. The order Kree, Kryptonian,
        // Viltrumite decides which power gets first claim on the hit.
        if (!event.isCanceled()) {
            Kryptonian.incoming(event);
        }
        if (!event.isCanceled()) {
            Viltrumite.incoming(event);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Logout also clears FlightLaunch, Legion, Osmosian and the rest below, which have no
            // damage hook here. Any power that keeps per-player state has to be listed here too.
            Kree.forget(player);
            Kryptonian.forget(player);
            Viltrumite.forget(player);
            FlightLaunch.forget(player);
            Legion.logout(player);
            Osmosian.forget(player);
            IronMan.forget(player.getUUID());
            LexSuit.forget(player.getUUID());
            Shazam.forget(player.getUUID());
            ThorRecall.forget(player.getUUID());
            Titans.forget(player.getUUID());
            Cryokinesis.clear(player);
            PowerManager.dropWebs(player);
        }
    }
}
