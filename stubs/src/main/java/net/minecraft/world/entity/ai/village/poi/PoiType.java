// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.ai.village.poi;

/** A kind of point of interest (a village's bell is a meeting point). */
public class PoiType {
}
