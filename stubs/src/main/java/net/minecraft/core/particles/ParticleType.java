// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.core.particles;

/** A kind of particle (the stand-in draws none, so the limiter flag is not kept). */
public class ParticleType<T extends ParticleOptions> {
    public ParticleType(boolean overrideLimiter) {
    }
}
