// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

/** A level's points of interest: the blocks placed in it that are one (a bell is a village's meeting point). */
public class PoiManager {
    private static final Holder<PoiType> MEETING = new Holder.Reference<>(PoiTypes.MEETING, new PoiType());

    private final ServerLevel level;

    public PoiManager(ServerLevel level) {
        this.level = level;
    }

    /** The positions within the radius whose kind and position pass the tests. */
    public Stream<BlockPos> findAll(Predicate<Holder<PoiType>> typeTest, Predicate<BlockPos> posTest, BlockPos center, int radius,
            Occupancy occupancy) {
        // Ignores occupancy and treats only bells as points; the game's manager tracks every
        // registered kind of point.
        return level.placedBlocks().entrySet().stream()
                .filter(e -> e.getValue().is(Blocks.BELL) && typeTest.test(MEETING))
                .map(e -> BlockPos.of(e.getKey()))
                .filter(pos -> pos.distSqr(center) <= (double) radius * radius && posTest.test(pos));
    }

    /** Which points count by whether a villager has claimed them. */
    public enum Occupancy {
        ANY
    }
}
