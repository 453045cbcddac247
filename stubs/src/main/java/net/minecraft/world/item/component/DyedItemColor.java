// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.component;

/** A dyed item's colour. */
public record DyedItemColor(int rgb, boolean showInTooltip) {
}
