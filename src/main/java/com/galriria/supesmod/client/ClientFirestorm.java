/*
 * Tracks three independent per-entity flags (fused, ready, hidden) in concurrent sets that set
 * updates together and clear empties together. abilities reads the local player's fused and ready
 * flags and passes them to Firestorm.abilitiesFor to get the current ability list.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.power.Firestorm;
import com.galriria.supesmod.power.PowerAbility;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Client-side fused, ready and hidden flags per entity. */
public final class ClientFirestorm {

    private ClientFirestorm() {}

    private static final Set<Integer> FUSED = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> READY = ConcurrentHashMap.newKeySet();
    private static final Set<Integer> HIDDEN = ConcurrentHashMap.newKeySet();

    /** True if any entity is currently hidden. */
    public static boolean anyHidden() {
        return !HIDDEN.isEmpty();
    }

    public static boolean hidden(int entityId) {
        return HIDDEN.contains(entityId);
    }

    /**
     * Each call overwrites all three flags for the id, so callers must pass the entity's full
     * current state; any false removes the id from that set.
     */
    public static void set(int entityId, boolean fused, boolean ready, boolean hidden) {
        if (hidden) HIDDEN.add(entityId);
        else HIDDEN.remove(entityId);

        if (fused) FUSED.add(entityId);
        else FUSED.remove(entityId);
        if (ready) READY.add(entityId);
        else READY.remove(entityId);
    }

    public static boolean ready(int entityId) {
        return READY.contains(entityId);
    }

    public static List<PowerAbility> abilities() {
        LocalPlayer me = Minecraft.getInstance().player;
        // Before a local player exists, returns an empty immutable list instead of reading flags.
        if (me == null) return List.of();
        return Firestorm.abilitiesFor(fused(me.getId()), ready(me.getId()));
    }

    public static boolean fused(int entityId) {
        return FUSED.contains(entityId);
    }

    public static void clear() {
        FUSED.clear();
        READY.clear();
        HIDDEN.clear();
    }
}
