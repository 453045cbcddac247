// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.component;

/** An item's mining settings: its default speed and the wear for each block mined. */
public record Tool(float defaultMiningSpeed, int damagePerBlock) {
}
