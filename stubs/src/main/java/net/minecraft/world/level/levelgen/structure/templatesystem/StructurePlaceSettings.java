// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** How a template is placed; the stand-in places it as it was taken (no rotation or mirror). */
public class StructurePlaceSettings {
}
