// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.commands.EffectCommand;
import net.minecraft.server.commands.ExecuteCommand;
import net.minecraft.server.commands.ExperienceCommand;
import net.minecraft.server.commands.GiveCommand;
import net.minecraft.server.commands.LocateCommand;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.commands.TimeCommand;

/**
 * The server's command dispatcher, holding the game's commands a player uses with the mod (/give,
 * /experience, /tp, /locate, /time, /execute in, /effect), and the builders the mod's command trees start from.
 */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands(HolderLookup.Provider registries) {
        // Only these seven are registered, so any other game command, such as /kill, is unknown
        // here, while the game registers its full set.
        GiveCommand.register(dispatcher, registries);
        ExperienceCommand.register(dispatcher);
        TeleportCommand.register(dispatcher);
        LocateCommand.register(dispatcher);
        TimeCommand.register(dispatcher);
        ExecuteCommand.register(dispatcher);
        EffectCommand.register(dispatcher);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }
}
