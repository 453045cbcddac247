// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.armortrim;

import net.minecraft.resources.ResourceLocation;

/** A trim's pattern: its texture id and whether it is drawn as a decal over the armour. */
public record TrimPattern(ResourceLocation assetId, boolean decal) {
}
