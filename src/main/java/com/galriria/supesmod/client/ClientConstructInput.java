package com.galriria.supesmod.client;

import com.galriria.supesmod.network.ConstructActionC2S;
import com.galriria.supesmod.power.ConstructKind;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client input while constructs are out: the drop, use and attack keys and the scroll wheel are
 *  turned into construct actions sent to the server, and vanilla interaction is suppressed while a
 *  construct is held. */
public final class ClientConstructInput {

    /** Last use-key state sent for a held (non-custom) construct. */
    private boolean using;

    /** A construct is held or placed. */
    private static boolean anythingOut() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        return ClientHeldConstruct.holding(mc.player.getId())
                || !ClientPlaced.of(mc.player.getId()).isEmpty();
    }

    private static boolean holding() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && ClientHeldConstruct.holding(mc.player.getId());
    }

    @SubscribeEvent
    public void onPreTick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // With nothing out, the use state is reset so the next held construct starts with a fresh
        // press edge.
        if (!anythingOut()) {
            if (using) using = false;
            return;
        }
        // Keys are not read while a screen is open.
        if (mc.screen != null) return;
        // drop key: action 1
        boolean dropped = false;
        while (mc.options.keyDrop.consumeClick()) dropped = true;
        if (dropped) {
            PacketDistributor.sendToServer(new ConstructActionC2S(1, ""));
            using = false;
            // A drop ends input handling for this tick; use and attack are not sent with it.
            return;
        }
        // With only placed constructs, the drop key is the only input handled.
        if (!holding()) return;
        ClientHeldConstruct.Held held = ClientHeldConstruct.of(mc.player.getId());
        // A missing held record is treated as a non-custom construct.
        boolean isItem = held != null && ConstructKind.isCustom(held.construct());
        if (isItem) {
            // custom construct: each use click sends action 2
            boolean open = false;
            while (mc.options.keyUse.consumeClick()) open = true;
            if (open) PacketDistributor.sendToServer(new ConstructActionC2S(2, ""));
            using = false;
        } else {
            // other constructs: send use-key press (2) and release (3) edges
            boolean u = mc.options.keyUse.isDown();
            // Only changes are sent: press as 2 and release as 3. A held key sends nothing
            // further.
            if (u != using) {
                using = u;
                PacketDistributor.sendToServer(new ConstructActionC2S(u ? 2 : 3, ""));
            }
        }
        // attack key: action 4
        boolean swung = false;
        while (mc.options.keyAttack.consumeClick()) swung = true;
        if (swung) PacketDistributor.sendToServer(new ConstructActionC2S(4, ""));
    }

    /** Scrolling while holding a construct sends action 5 (up) or 6 (down) instead of scrolling the hotbar. */
    @SubscribeEvent
    public void onScroll(InputEvent.MouseScrollingEvent event) {
        if (!holding() || Minecraft.getInstance().screen != null) return;
        double d = event.getScrollDeltaY();
        if (d == 0) return;
        event.setCanceled(true); // the hotbar never scrolls under a held construct
        // Positive delta (up) sends 5, negative (down) sends 6.
        PacketDistributor.sendToServer(new ConstructActionC2S(d > 0 ? 5 : 6, ""));
    }

    /** While a construct is held, vanilla interaction keys neither swing nor act. */
    @SubscribeEvent
    public void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (holding()) {
            // Use and attack are suppressed here; their clicks are read in onPreTick instead.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

}
