/*
 * Holds each entity's sword stacks by entity id in a concurrent map, which set replaces per entity
 * or clears.
 */
package com.galriria.supesmod.client;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.ItemStack;

/** Client mirror of each entity's sword stacks. */
public final class ClientArsenal {
    private ClientArsenal() {}

    private static final Map<Integer, List<ItemStack>> SWORDS = new ConcurrentHashMap<>();

    /** Replaces an entity's swords; an empty list forgets the entity. */
    public static void set(int entityId, List<ItemStack> swords) {
        // List.copyOf stores an unmodifiable copy, so later changes to the caller's list don't
        // reach it.
        if (swords.isEmpty()) SWORDS.remove(entityId);
        else SWORDS.put(entityId, List.copyOf(swords));
    }
}
