// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

/** The client's particles. The stand-in shows none; it names how providers are registered. */
public class ParticleEngine {

    /** Makes a provider from the sprite set loaded for the particle type. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
