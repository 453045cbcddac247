// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

/** Which blocks count when finding the top of a column. */
public final class Heightmap {
    private Heightmap() {}

    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir()),
        WORLD_SURFACE(s -> !s.isAir()),
        MOTION_BLOCKING(s -> s.isSolid() || !s.getFluidState().isEmpty()),
        /**
         * Leaves count here just as for MOTION_BLOCKING, while the game's type skips leaf blocks.
         */
        MOTION_BLOCKING_NO_LEAVES(s -> s.isSolid() || !s.getFluidState().isEmpty());

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) {
            this.opaque = opaque;
        }

        public Predicate<BlockState> isOpaque() {
            return opaque;
        }
    }
}
