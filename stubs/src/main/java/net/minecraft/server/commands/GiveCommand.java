// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** /give &lt;player&gt; &lt;item&gt; [&lt;count&gt;]: the items go into the player's inventory, and what has no room drops at the feet. */
public final class GiveCommand {
    private GiveCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, HolderLookup.Provider registries) {
        // Takes one player. The game's /give takes several and refuses counts above 100 stacks.
        dispatcher.register(Commands.literal("give").requires(source -> source.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.player())
                        .then(Commands.argument("item", ItemArgument.item(registries))
                                .executes(context -> give(context, 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(context -> give(context, IntegerArgumentType.getInteger(context, "count")))))));
    }

    private static int give(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "targets");
        ItemStack shown = ItemArgument.getItem(context, "item").createItemStack(1);
        for (int left = count; left > 0; ) {
            int n = Math.min(left, shown.getMaxStackSize());
            left -= n;
            ItemStack stack = shown.copyWithCount(n);
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
        context.getSource().sendSuccess(() -> Component.literal("Gave " + count + " [" + shown.getHoverName().getString()
                + "] to " + player.getName().getString()), true);
        // The game returns the number of players here instead of the count.
        return count;
    }
}
