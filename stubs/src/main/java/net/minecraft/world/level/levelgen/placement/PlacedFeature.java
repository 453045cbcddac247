// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** A configured feature and its placement modifiers (data: worldgen/placed_feature). */
public record PlacedFeature(ConfiguredFeature<?, ?> feature, List<PlacementModifier> placement) {

    /**
     * Runs the modifiers in order from the chunk's origin, then places the feature at each
     * position they leave; true if it placed anywhere.
     */
    public boolean placeWithBiomeCheck(WorldGenLevel level, RandomSource random, BlockPos origin) {
        // The game's placeWithBiomeCheck also takes the chunk generator and hands it to the
        // context; no generator reaches the modifiers here.
        PlacementContext context = new PlacementContext(level, this);
        Stream<BlockPos> positions = Stream.of(origin);
        for (PlacementModifier modifier : placement) {
            positions = positions.flatMap(p -> modifier.getPositions(context, random, p));
        }
        boolean placed = false;
        for (BlockPos at : positions.toList()) placed |= feature.place(level, random, at);
        return placed;
    }
}
