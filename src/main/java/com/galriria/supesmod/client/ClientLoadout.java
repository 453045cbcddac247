package com.galriria.supesmod.client;

import com.galriria.supesmod.network.SetLoadoutC2S;
import com.galriria.supesmod.power.ConstructLoadout;

import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client copy of this player's construct loadout. Edits are applied locally first and then
 * sent to the server. Defaults to {@link ConstructLoadout#fresh}.
 */
public final class ClientLoadout {
    private ClientLoadout() {}

    private static ConstructLoadout loadout = ConstructLoadout.fresh();

    /** Replaces the local copy without sending anything. */
    public static void set(ConstructLoadout value) {
        loadout = value;
    }

    public static ConstructLoadout get() {
        return loadout;
    }

    /** Local-first edit: update the copy, then send the change to the server. */
    public static void push(ConstructLoadout value) {
        // The local copy changes first, so readers see the new value at once. A later set replaces
        // it.
        loadout = value;
        PacketDistributor.sendToServer(new SetLoadoutC2S(value));
    }
}
