// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.Optional;

/** A copper block that ages: copper, exposed, weathered, oxidized. */
public interface WeatheringCopper {
    /** The next stage of a copper block, empty for the last stage (or a block that does not age). */
    static Optional<Block> getNext(Block block) {
        // Only the four full copper blocks age here; the game's map also covers cut copper,
        // stairs, slabs and the other copper variants.
        if (block == Blocks.COPPER_BLOCK) return Optional.of(Blocks.EXPOSED_COPPER);
        if (block == Blocks.EXPOSED_COPPER) return Optional.of(Blocks.WEATHERED_COPPER);
        if (block == Blocks.WEATHERED_COPPER) return Optional.of(Blocks.OXIDIZED_COPPER);
        return Optional.empty();
    }
}
