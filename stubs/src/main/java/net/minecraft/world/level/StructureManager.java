// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level;

/** The structures started in a level; the stand-in keeps none between generations. */
public class StructureManager {
}
