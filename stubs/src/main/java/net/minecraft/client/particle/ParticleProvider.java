// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;

/** Makes a particle of one type at a place with a speed; null makes none. */
@FunctionalInterface
public interface ParticleProvider<T extends ParticleOptions> {

    Particle createParticle(T type, ClientLevel level, double x, double y, double z,
                            double xSpeed, double ySpeed, double zSpeed);
}
