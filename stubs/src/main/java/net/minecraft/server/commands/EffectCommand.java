// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * /effect give &lt;player&gt; &lt;effect&gt; [seconds] [amplifier]: the player gets the effect, for 30
 * seconds at amplifier 0 unless given, through the living entity's addEffect (which posts the
 * loader's effect events).
 */
public final class EffectCommand {
    private EffectCommand() {}

    private static final int DEFAULT_SECONDS = 30;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only give exists, for one player. The game's /effect also takes several entities, an
        // infinite duration and a hideParticles flag, and has clear.
        dispatcher.register(Commands.literal("effect").requires(source -> source.hasPermission(2))
                .then(Commands.literal("give")
                        .then(Commands.argument("targets", EntityArgument.player())
                                .then(Commands.argument("effect", ResourceLocationArgument.id())
                                        .executes(context -> give(context, DEFAULT_SECONDS, 0))
                                        .then(Commands.argument("seconds", IntegerArgumentType.integer(1, 1000000))
                                                .executes(context -> give(context,
                                                        IntegerArgumentType.getInteger(context, "seconds"), 0))
                                                .then(Commands.argument("amplifier", IntegerArgumentType.integer(0, 255))
                                                        .executes(context -> give(context,
                                                                IntegerArgumentType.getInteger(context, "seconds"),
                                                                IntegerArgumentType.getInteger(context, "amplifier")))))))));
    }

    private static int give(CommandContext<CommandSourceStack> context, int seconds, int amplifier)
            throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "targets");
        ResourceLocation id = ResourceLocationArgument.getId(context, "effect");
        Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.getHolder(id).orElseThrow(() ->
                new CommandSyntaxException(() -> "Can't find element '" + id + "' of type 'minecraft:mob_effect'"));
        // The duration is always seconds times 20. The game gives instant effects 1 tick by
        // default and reads their seconds as ticks.
        if (!player.addEffect(new MobEffectInstance(effect, seconds * 20, amplifier), context.getSource().getEntity())) {
            throw new CommandSyntaxException(() ->
                    "Unable to apply this effect (target is either immune to effects, or has something stronger)");
        }
        context.getSource().sendSuccess(() -> Component.literal("Applied effect " + id + " to "
                + player.getName().getString()), true);
        return 1;
    }
}
