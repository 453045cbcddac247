// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.particle;

/** How a particle is drawn (its texture sheet and blending). */
public final class ParticleRenderType {

    /**
     * Only a name here; the game's render type also sets up the drawing state.
     */
    public static final ParticleRenderType PARTICLE_SHEET_TRANSLUCENT = new ParticleRenderType("PARTICLE_SHEET_TRANSLUCENT");

    private final String name;

    private ParticleRenderType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
