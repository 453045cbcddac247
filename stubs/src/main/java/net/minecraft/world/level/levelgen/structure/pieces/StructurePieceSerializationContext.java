// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;

/** What a piece may need when it is saved or loaded. */
public record StructurePieceSerializationContext(RegistryAccess registryAccess) {
}
