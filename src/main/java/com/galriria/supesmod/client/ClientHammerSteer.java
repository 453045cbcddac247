package com.galriria.supesmod.client;

import com.galriria.supesmod.entity.ThrownHammerEntity;
import com.galriria.supesmod.network.HammerReachC2S;
import com.galriria.supesmod.network.HammerRecallC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * While the player's thrown hammer is out and not returning, the mouse wheel changes its
 * reach and the use key with an empty main hand recalls it.
 */
public final class ClientHammerSteer {

    /** True if the local player owns a thrown hammer that is not returning. */
    private static boolean steering() {
        // Scans every rendered entity on each call, which happens once per scroll or use event.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return false;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof ThrownHammerEntity h && !h.returning()
                    && h.syncedOwner().filter(mc.player.getUUID()::equals).isPresent()) {
                return true;
            }
        }
        return false;
    }

    /**
     * High priority lets this cancel the scroll before normal-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onScroll(InputEvent.MouseScrollingEvent event) {
        if (Minecraft.getInstance().screen != null) return; // screens scroll normally
        if (event.getScrollDeltaY() == 0) return;
        if (!steering()) return;
        PacketDistributor.sendToServer(
                new HammerReachC2S(event.getScrollDeltaY() > 0 ? 1 : -1));
        event.setCanceled(true);
    }

    @SubscribeEvent
    public void onUse(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (!event.isUseItem()) return;
        // Requires an empty main hand, so using a held item still works normally.
        if (mc.player == null || !mc.player.getMainHandItem().isEmpty() || !steering()) return;
        PacketDistributor.sendToServer(HammerRecallC2S.INSTANCE);
        event.setSwingHand(true); // the arm swings, but the vanilla use action is cancelled
        event.setCanceled(true);
    }
}
