// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/** Structures that share one placement (data: worldgen/structure_set), each with a weight. */
public record StructureSet(List<StructureSelectionEntry> structures, RandomSpreadStructurePlacement placement) {

    public record StructureSelectionEntry(Structure structure, int weight) {
    }
}
