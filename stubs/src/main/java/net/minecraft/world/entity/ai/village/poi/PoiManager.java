// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;

/** A level's points of interest. The stand-in world generates no villages, so it knows none. */
public class PoiManager {
    public PoiManager(ServerLevel level) {
    }

    /** The positions within the radius whose kind and position pass the tests: none. */
    public Stream<BlockPos> findAll(Predicate<Holder<PoiType>> typeTest, Predicate<BlockPos> posTest, BlockPos center, int radius,
            Occupancy occupancy) {
        return Stream.empty();
    }

    /** Which points count by whether a villager has claimed them. */
    public enum Occupancy {
        ANY
    }
}
