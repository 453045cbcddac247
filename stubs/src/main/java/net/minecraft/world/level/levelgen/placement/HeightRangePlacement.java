// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** "minecraft:height_range" with a uniform height: a y from min to max, both included. */
public class HeightRangePlacement extends PlacementModifier {
    private final int min;
    private final int max;

    private HeightRangePlacement(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static HeightRangePlacement uniform(int minInclusive, int maxInclusive) {
        return new HeightRangePlacement(minInclusive, maxInclusive);
    }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        // Min and max are plain y values here, while the game's uniform takes VerticalAnchor
        // values.
        return Stream.of(new BlockPos(pos.getX(), min + random.nextInt(max - min + 1), pos.getZ()));
    }
}
