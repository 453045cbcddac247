// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** The fluid in a block: its kind and whether it is a source. */
public final class FluidState {
    private final Fluid type;
    private final boolean source;

    FluidState(Fluid type, boolean source) {
        this.type = type;
        this.source = source;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return source;
    }

    /** The game's fluid tags "water" and "lava" hold just that fluid. */
    public boolean is(TagKey<Fluid> tag) {
        // Matches by comparing the tag's path with the fluid's name; the game looks up the tag's
        // members.
        return !isEmpty() && tag.location().getPath().equals(type.name());
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }
}
