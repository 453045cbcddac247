package com.galriria.supesmod.client;

import com.galriria.supesmod.item.IronSuit;

import net.minecraft.world.entity.player.Player;

/**
 * Local mirror of the Strip toggle (CLIENT ONLY). It switches itself off once
 * the player no longer wears an Iron Suit.
 */
public final class ClientSuitStrip {
    private ClientSuitStrip() {}

    private static boolean on;

    public static boolean on() { return on; }

    public static void set(boolean value) { on = value; }

    /** Turn the toggle off if the player no longer wears an Iron Suit. */
    public static void check(Player p) {
        // Only switches off here; turning on comes through set.
        if (on && IronSuit.worn(p) == null) on = false;
    }
}
