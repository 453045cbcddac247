/*
 * Answers whether a player is power-flying: the local player is judged live from its own
 * abilities, everyone else from a concurrent map that set fills and clear empties.
 */
package com.galriria.supesmod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;

/** Client cache of which entities are power-flying. */
public final class ClientFlightStates {

    private ClientFlightStates() {}

    private static final Map<Integer, Boolean> FLYING = new ConcurrentHashMap<>();

    public static void set(int entityId, boolean flying) {
        // Only true is stored, so presence of the key alone means flying.
        if (flying) FLYING.put(entityId, Boolean.TRUE);
        else FLYING.remove(entityId);
    }

    /** Own ability bits for the LOCAL player, the cached state for everyone else. */
    public static boolean isPowerFlying(Player player) {
        Minecraft mc = Minecraft.getInstance();
        if (player == mc.player) {
            Abilities abilities = player.getAbilities();
            // Creative and spectator flight do not count; only granted flight with flying switched
            // on does.
            return abilities.mayfly && abilities.flying && !player.isCreative() && !player.isSpectator();
        }
        return FLYING.containsKey(player.getId()) && !player.isSpectator();
    }

    public static void clear() {
        FLYING.clear();
    }
}
