// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

/** A named team of scoreboard names, with a colour (the glow outline of its members). */
public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    @Nullable
    private ChatFormatting color;
    private boolean seeFriendlyInvisibles = true;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<String> getPlayers() {
        return players;
    }

    /** The team's colour, or null when none was set. */
    @Nullable
    public ChatFormatting getColor() {
        // Null until set here; in the game a new team's colour is RESET.
        return color;
    }

    public void setColor(ChatFormatting color) {
        this.color = color;
    }

    public void setSeeFriendlyInvisibles(boolean see) {
        this.seeFriendlyInvisibles = see;
    }
}
