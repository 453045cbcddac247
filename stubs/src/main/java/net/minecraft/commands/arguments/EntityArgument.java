// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/**
 * One player: a name (letters, digits, _; at most 16), or the selector "@s" or "@p", which both
 * mean the player running the command. The player is looked up when the command runs.
 */
public final class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {
    }

    public static EntityArgument player() {
        return new EntityArgument();
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readWord();
        if (text.startsWith("@")) {
            // Here @p is always the runner; in the game it is the player nearest the source's
            // position, so from the console it finds someone instead of failing.
            if (text.equals("@s") || text.equals("@p")) return EntitySelector.of(text);
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, start, "Unknown selector type '" + text + "'");
        }
        if (text.isEmpty() || text.length() > 16 || !text.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_')) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, start, "Invalid name or UUID");
        }
        return EntitySelector.of(text);
    }
}
