// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/** The game's /execute in <dimension> run <command>: runs the command as its source would, in that dimension. */
public final class ExecuteCommand {
    private ExecuteCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        var command = Commands.argument("command", StringArgumentType.greedyString())
                .executes(ctx -> dispatcher.execute(StringArgumentType.getString(ctx, "command"),
                        ctx.getSource().withLevel(level(ctx.getSource(), ResourceLocationArgument.getId(ctx, "dimension")))));
        // Only in and run exist, and run parses the rest again as a string. The game's /execute
        // has many more subcommands and redirects into the command tree.
        dispatcher.register(Commands.literal("execute").requires(source -> source.hasPermission(2))
                .then(Commands.literal("in").then(Commands.argument("dimension", ResourceLocationArgument.id())
                        .then(Commands.literal("run").then(command)))));
    }

    private static ServerLevel level(CommandSourceStack source, ResourceLocation id) throws CommandSyntaxException {
        ServerLevel level = source.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) throw new CommandSyntaxException(() -> "Unknown dimension '" + id + "'");
        return level;
    }
}
