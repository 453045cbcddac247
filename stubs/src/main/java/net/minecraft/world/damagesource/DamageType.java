// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.damagesource;

/** A kind of damage, an entry of the data-driven damage type registry: its message id and the hunger it costs. */
public record DamageType(String msgId, float exhaustion) {
}
