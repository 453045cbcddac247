package com.galriria.supesmod.event;

import com.galriria.supesmod.item.MjolnirItem;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerData;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.power.ThorMoves;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server-side Thor handling: {@link ThorMoves} ticks every tick, the Worthy power is re-checked
 * every ten ticks from {@link #onTick}, and incoming damage passes through {@link ThorMoves} at
 * {@code HIGH} priority in {@link #onIncoming}.
 */
public final class ThorEvents {

    @SubscribeEvent
    public void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Runs before the ten-tick throttle below; moving it under the modulo check would tick
        // ThorMoves only every tenth tick.
        ThorMoves.tick(player);
        if (player.tickCount % 10 != 0) {
            return;
        }
        worthy(player);
    }

    /** Players who have already been shown the Worthy notice, so it appears only once. */
    private static final Set<UUID> TOLD =
            ConcurrentHashMap.newKeySet();

    /**
     * Grants Worthy to a non-Thor player who holds Mjolnir, owns another power and is worthy; removes
     * it again once the hammer or the other power is gone. The notice goes to the action bar only, and
     * only the first time (dropping and lifting the hammer again won't repeat it).
     */
    private static void worthy(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        String thor = Power.THOR.id(), worthy = Power.WORTHY.id();
        // A Thor player is never granted Worthy, nor stripped of it, by this check.
        if (data.hasPowerId(thor)) {
            return;
        }
        boolean carrying = player.getMainHandItem().getItem() instanceof MjolnirItem
                || player.getOffhandItem().getItem() instanceof MjolnirItem;
        // Worthy itself does not count, so Worthy alone can never keep Worthy granted.
        boolean other = data.ownedPowerIds().stream().anyMatch(id -> !id.equals(worthy));
        boolean has = data.hasPowerId(worthy);
        // Removal only needs the hammer gone from both hands or no other power left; isWorthy is
        // not checked again when removing.
        if (carrying && other && !has && MjolnirItem.isWorthy(player)) {
            PowerManager.addOwnedPower(player, worthy);
            // add returns false for a UUID already present, and nothing in this class removes
            // entries.
            if (TOLD.add(player.getUUID())) {
                player.displayClientMessage(Component.translatable("power.galriria.worthy_gained"), true);
            }
        } else if (has && (!carrying || !other)) {
            PowerManager.removeOwnedPower(player, worthy);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onIncoming(LivingIncomingDamageEvent event) {
        ThorMoves.incoming(event);
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Drops the ThorMoves state kept for this player.
            ThorMoves.forget(player);
        }
    }
}
