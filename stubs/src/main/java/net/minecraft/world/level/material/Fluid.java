// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.material;

/** A fluid kind (water, lava, or none). */
public class Fluid {
    private final String name;
    private final FluidState source;

    Fluid(String name) {
        this.name = name;
        this.source = new FluidState(this, !name.equals("empty"));
    }

    /** The fluid's still (source) state; for EMPTY the empty state. */
    public FluidState defaultFluidState() {
        return source;
    }

    String name() {
        return name;
    }

    @Override
    public String toString() {
        return "Fluid{" + name + "}";
    }
}
