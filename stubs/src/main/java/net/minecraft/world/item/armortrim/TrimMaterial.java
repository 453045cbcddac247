// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.armortrim;

/** What a trim is made of; its name is part of the trim texture's id. */
public record TrimMaterial(String assetName) {
}
