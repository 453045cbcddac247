// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/** A recipe and its id. */
public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {
}
