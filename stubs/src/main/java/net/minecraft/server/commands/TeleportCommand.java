// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Locale;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * The game's /teleport (and /tp) [player] x y z: moves the player who runs it, or the one named,
 * into the level the command runs in (its own, unless /execute in names another).
 */
public final class TeleportCommand {
    private TeleportCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        for (String name : new String[] {"teleport", "tp"}) {
            // Only coordinates, for the source or one named player. The game also takes several
            // targets, an entity to go to, rotation and facing.
            dispatcher.register(Commands.literal(name).requires(source -> source.hasPermission(2))
                    .then(Commands.argument("location", Vec3Argument.vec3())
                            .executes(ctx -> teleport(ctx.getSource(), ctx.getSource().getPlayerOrException(),
                                    Vec3Argument.getVec3(ctx, "location"))))
                    .then(Commands.argument("target", EntityArgument.player())
                            .then(Commands.argument("location", Vec3Argument.vec3())
                                    .executes(ctx -> teleport(ctx.getSource(), EntityArgument.getPlayer(ctx, "target"),
                                            Vec3Argument.getVec3(ctx, "location"))))));
        }
    }

    private static int teleport(CommandSourceStack source, ServerPlayer player, Vec3 to) {
        player.teleportTo(source.getLevel(), to.x, to.y, to.z, Set.of(), player.getYRot(), player.getXRot());
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Teleported %s to %f, %f, %f",
                player.getName().getString(), to.x, to.y, to.z)), true);
        return 1;
    }
}
