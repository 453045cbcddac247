// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;

/** A chunk's column coordinates (16 x 16 blocks). */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public static long asLong(int x, int z) {
        return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
    }

    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public int getMaxBlockX() { return (x << 4) + 15; }
    public int getMaxBlockZ() { return (z << 4) + 15; }
    /**
     * The game's middle block is at offset 7 in the chunk; here it is 8.
     */
    public int getMiddleBlockX() { return (x << 4) + 8; }
    public int getMiddleBlockZ() { return (z << 4) + 8; }

    /** Every chunk in the rectangle between the two corners, corners included. */
    public static Stream<ChunkPos> rangeClosed(ChunkPos a, ChunkPos b) {
        // The game streams from a toward b with x changing fastest; this lists from the low corner
        // with z fastest.
        List<ChunkPos> out = new ArrayList<>();
        for (int cx = Math.min(a.x, b.x); cx <= Math.max(a.x, b.x); cx++) {
            for (int cz = Math.min(a.z, b.z); cz <= Math.max(a.z, b.z); cz++) out.add(new ChunkPos(cx, cz));
        }
        return out.stream();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos c && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(asLong(x, z));
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
