// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** The players on the server, in order of joining; the host adds and removes them. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final int simulationDistance;
    /**
     * Makes a dead player live again and gives the player object to use from then on (the host
     * sets it, as it owns death and respawn); until then the same player is given back.
     */
    public BiFunction<ServerPlayer, Boolean, ServerPlayer> respawner = (player, keepAll) -> player;

    public PlayerList(int simulationDistance) {
        this.simulationDistance = simulationDistance;
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(id)) return p;
        }
        return null;
    }

    /** The online player with that name, ignoring case, or null. */
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) {
            if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** How far from a player, in chunks, the world keeps ticking. */
    public int getSimulationDistance() {
        return simulationDistance;
    }

    /** The player brought back after death (the reason is the game's own bookkeeping and changes nothing here). */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAll, Entity.RemovalReason reason) {
        // The game always builds a new player object and swaps it into the list; the default
        // respawner here hands back the same one.
        ServerPlayer back = respawner.apply(player, keepAll);
        if (back != player) {
            players.set(players.indexOf(player), back);
        }
        return back;
    }
}
