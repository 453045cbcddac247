// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/** /time set &lt;day|noon|night|midnight|ticks&gt;: every level's time of day is set. */
public final class TimeCommand {
    private TimeCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only set, in plain ticks. The game also has add and query and accepts day and second
        // units.
        var set = Commands.literal("set")
                .then(Commands.argument("time", IntegerArgumentType.integer(0))
                        .executes(context -> set(context, IntegerArgumentType.getInteger(context, "time"))));
        String[] names = {"day", "noon", "night", "midnight"};
        int[] times = {1000, 6000, 13000, 18000};
        for (int i = 0; i < names.length; i++) {
            int time = times[i];
            set.then(Commands.literal(names[i]).executes(context -> set(context, time)));
        }
        dispatcher.register(Commands.literal("time").requires(source -> source.hasPermission(2)).then(set));
    }

    private static int set(CommandContext<CommandSourceStack> context, int time) {
        for (ServerLevel level : context.getSource().getServer().getAllLevels()) level.setDayTime(time);
        context.getSource().sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return time;
    }
}
