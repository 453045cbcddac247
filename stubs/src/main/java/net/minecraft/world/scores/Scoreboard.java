// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

/** The teams by name, and which team each scoreboard name (a player name or entity UUID) is on. */
public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    @Nullable
    public PlayerTeam getPlayerTeam(String teamName) {
        return teams.get(teamName);
    }

    /** Makes a new team; a name already taken is an error. */
    public PlayerTeam addPlayerTeam(String teamName) {
        if (teams.containsKey(teamName)) throw new IllegalArgumentException("A team with the name '" + teamName + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, teamName);
        teams.put(teamName, team);
        return team;
    }

    @Nullable
    public PlayerTeam getPlayersTeam(String playerName) {
        return teamsByPlayer.get(playerName);
    }

    /** Puts the name on the team, taking it off any team it was on. */
    public boolean addPlayerToTeam(String playerName, PlayerTeam team) {
        PlayerTeam old = getPlayersTeam(playerName);
        if (old != null) removePlayerFromTeam(playerName, old);
        teamsByPlayer.put(playerName, team);
        return team.getPlayers().add(playerName);
    }

    /** Takes the name off the team; it must be on that team. */
    public void removePlayerFromTeam(String playerName, PlayerTeam team) {
        if (getPlayersTeam(playerName) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.getName() + "'.");
        }
        teamsByPlayer.remove(playerName);
        team.getPlayers().remove(playerName);
    }
}
