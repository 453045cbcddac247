// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.core.particles;

/** What a particle spawn names: a type and, for some types, its data. */
public interface ParticleOptions {
}
