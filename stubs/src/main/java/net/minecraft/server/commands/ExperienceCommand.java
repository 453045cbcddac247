// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** /experience (or /xp) add &lt;player&gt; &lt;amount&gt; levels: the player gains (or loses) experience levels. */
public final class ExperienceCommand {
    private ExperienceCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : new String[] {"experience", "xp"}) {
            // Only add with levels, for one player. The game also has set, query and points, and
            // takes several players.
            dispatcher.register(Commands.literal(name).requires(source -> source.hasPermission(2))
                    .then(Commands.literal("add")
                            .then(Commands.argument("targets", EntityArgument.player())
                                    .then(Commands.argument("amount", IntegerArgumentType.integer())
                                            .then(Commands.literal("levels").executes(ExperienceCommand::addLevels))))));
        }
    }

    private static int addLevels(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "targets");
        int amount = IntegerArgumentType.getInteger(context, "amount");
        player.giveExperienceLevels(amount);
        context.getSource().sendSuccess(() -> Component.literal("Gave " + amount + " experience levels to "
                + player.getName().getString()), true);
        // The game returns the number of players here instead of the amount.
        return amount;
    }
}
