package com.galriria.supesmod.client;

import com.galriria.supesmod.client.screen.LegionScreen;
import com.galriria.supesmod.client.screen.PartyOrdersScreen;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.network.GadgetC2S;
import com.galriria.supesmod.network.RemoteC2S;
import com.galriria.supesmod.power.ActionFx;
import com.galriria.supesmod.power.Legion;
import com.galriria.supesmod.power.SuitKit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The suit gadget strip's client side: which gadgets it lists, whether it is
 * shown, and what pressing one sends. Only C2S packets change state.
 */
public final class GadgetStrip {

    /** The strip is visible. */
    private static boolean on = false;

    public static boolean on() {
        return on;
    }

    public static void set(boolean value) {
        on = value;
    }

    /** Strip order: the worn gadgets first, then the recall buttons. */
    public static List<Legion.Gadget> list(Player player) {
        // This copies the worn list, so appending the recall buttons leaves the result of
        // Legion.worn untouched.
        List<Legion.Gadget> out = new ArrayList<>(Legion.worn(player));

        // Recall (and, for the matching variant, detonate) are offered only while
        // the corresponding action effect is active.
        ClientActionFx.Fx fx = ClientActionFx.get(player.getId(), ActionFx.SUIT_OUT);
        if (fx != null) {
            out.add(Legion.Gadget.RECALL_SUIT);
            if (fx.other() == 42) {
                out.add(Legion.Gadget.DETONATE);
            }
        }

        return out;
    }

    public static boolean available(Player player) {
        // A null player has nothing to show.
        return player != null && !list(player).isEmpty();
    }

    /**
     * Visible when toggled on, or when no power is active and no suit is worn.
     * Turns itself off when there is nothing to show.
     */
    public static boolean showing(Player player, boolean anyPower, IronSuit suit) {
        // The toggle is cleared here, so once gadgets come back the strip stays hidden until it is
        // switched on again.
        if (!available(player)) {
            on = false;
            return false;
        }
        return on || (!anyPower && suit == null);
    }

    public static void press(Legion.Gadget gadget) {
        Minecraft mc = Minecraft.getInstance();
        // The Party settings have their own screen, so SHIFT opens them and the
        // plain press still throws the gadget.
        if (gadget == Legion.Gadget.HOUSE_PARTY && mc.player != null && mc.player.isShiftKeyDown()) {
            mc.setScreen(new PartyOrdersScreen());
            return;
        }
        // Everything else is the server's call; CALL_SUIT goes out with slot -1.
        PacketDistributor.sendToServer(new GadgetC2S(gadget.ordinal(), gadget == Legion.Gadget.CALL_SUIT ? -1 : 0));
    }

    /**
     * Open the Iron Legion screen with the given marks.
     */
    public static void openLegion(List<Integer> marks) {
        Minecraft.getInstance().setScreen(new com.galriria.supesmod.client.screen.LegionScreen(marks));
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.player.LocalPlayer me = mc.player;

        // Keep the client's missing-parts count fresh from the action effect.
        if (me != null) {
            // Effect 60's other() becomes the count, or 0 when the effect is absent.
            com.galriria.supesmod.client.ClientActionFx.Fx suit = com.galriria.supesmod.client.ClientActionFx.get(me.getId(),
                    ActionFx.SUIT_PARTS);
            com.galriria.supesmod.power.SuitKit.clientGone = suit == null ? 0 : suit.other();
        }

        // While remote control is active, send the movement input and attack key
        // each tick.
        if (me == null || me.input == null || !ClientActionFx.has(me.getId(), ActionFx.REMOTE)) {
            return;
        }
        // Jump minus sneak gives -1, 0 or +1; both held cancel out.
        float up = (me.input.jumping ? 1f : 0f) - (me.input.shiftKeyDown ? 1f : 0f);
        // leftImpulse is sent negated, so positive means right. Attack counts only with no screen
        // open.
        PacketDistributor.sendToServer(new RemoteC2S(me.input.forwardImpulse, -me.input.leftImpulse, up,
                mc.options.keyAttack.isDown() && mc.screen == null));
    }
}
