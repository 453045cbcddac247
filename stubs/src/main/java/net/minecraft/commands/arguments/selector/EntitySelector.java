// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** A parsed player argument: a player's name, or "@s"/"@p" for the player running the command. */
public final class EntitySelector {
    private final String name;

    EntitySelector(String name) {
        this.name = name;
    }

    public static EntitySelector of(String text) {
        return new EntitySelector(text);
    }

    /** The one player meant, looked up by name among those online; none fails with a message. */
    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer found;
        // No permission is checked for @ selectors here; the game refuses them to a source below
        // permission level 2.
        if (name.startsWith("@")) {
            found = source.getEntity() instanceof ServerPlayer self ? self : null;
        } else {
            found = source.getServer().getPlayerList().getPlayerByName(name);
        }
        if (found == null) throw new CommandSyntaxException(Component.literal("No player was found"));
        return found;
    }
}
