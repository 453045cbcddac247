// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Pair;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * The game's /locate structure|biome id: the nearest place where the level it runs in would start
 * the structure (searched out to 100 rings of its placement's regions), or has the biome (out to
 * 6400 blocks, every 32).
 */
public final class LocateCommand {
    private LocateCommand() {}

    private static final int STRUCTURE_RADIUS = 100;
    private static final int BIOME_RADIUS = 6400;
    private static final int BIOME_STEP = 32;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Takes plain ids only. The game also accepts tags here and has a poi form.
        dispatcher.register(Commands.literal("locate").requires(source -> source.hasPermission(2))
                .then(Commands.literal("structure").then(Commands.argument("structure", ResourceLocationArgument.id())
                        .executes(ctx -> structure(ctx.getSource(), ResourceLocationArgument.getId(ctx, "structure")))))
                .then(Commands.literal("biome").then(Commands.argument("biome", ResourceLocationArgument.id())
                        .executes(ctx -> biome(ctx.getSource(), ResourceLocationArgument.getId(ctx, "biome"))))));
    }

    private static int structure(CommandSourceStack source, ResourceLocation id) throws CommandSyntaxException {
        // A player source is required. The game searches from the source's position, so the
        // console and command blocks can run it too.
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = source.getLevel();
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE).get(id);
        if (structure == null) throw error("There is no structure with type \"" + id + "\"");
        BlockPos found = level.getChunkSource().getGenerator().findNearestMapStructure(level, structure,
                player.blockPosition(), STRUCTURE_RADIUS);
        if (found == null) throw error("Could not find a structure of type \"" + id + "\" nearby");
        return show(source, id, player.blockPosition(), found, "~");
    }

    private static int biome(CommandSourceStack source, ResourceLocation id) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = source.getLevel();
        Holder<Biome> biome = level.registryAccess().<Biome>registryOrThrow(Registries.BIOME).getHolder(id).orElse(null);
        if (biome == null) throw error("There is no biome with type \"" + id + "\"");
        BlockPos from = player.blockPosition();
        Pair<BlockPos, Holder<Biome>> found = level.getChunkSource().getGenerator().getBiomeSource().findBiomeHorizontal(
                from.getX(), from.getY(), from.getZ(), BIOME_RADIUS, BIOME_STEP, b -> b == biome,
                level.getChunkSource().randomState().sampler());
        if (found == null) throw error("Could not find a biome of type \"" + id + "\" within reasonable distance");
        return show(source, id, from, found.first(), String.valueOf(found.first().getY()));
    }

    private static int show(CommandSourceStack source, ResourceLocation id, BlockPos from, BlockPos found, String y) {
        int distance = (int) Math.floor(Math.sqrt(Math.pow(found.getX() - from.getX(), 2)
                + Math.pow(found.getZ() - from.getZ(), 2)));
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "The nearest %s is at [%d, %s, %d] (%d blocks away)",
                id, found.getX(), y, found.getZ(), distance)), false);
        return distance;
    }

    private static CommandSyntaxException error(String text) {
        return new CommandSyntaxException(() -> text);
    }
}
