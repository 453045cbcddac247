// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

/** A coloured dust particle: RGB colour (0..1 each) and scale. */
public record DustParticleOptions(Vector3f color, float scale) implements ParticleOptions {
}
