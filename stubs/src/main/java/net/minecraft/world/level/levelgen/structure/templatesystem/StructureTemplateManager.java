// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Where saved structure templates are kept; the mod's structures use none. */
public class StructureTemplateManager {
}
