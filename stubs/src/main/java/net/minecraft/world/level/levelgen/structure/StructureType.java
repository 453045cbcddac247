// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.MapCodec;

/** A kind of structure: the codec its data is read with. */
@FunctionalInterface
public interface StructureType<S extends Structure> {
    MapCodec<S> codec();
}
