// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

/** A named block-state property and the values it allows, in order. */
public abstract class Property<T extends Comparable<T>> {
    /**
     * Properties match by identity here; the game's compare equal by name and values.
     */
    private final String name;
    private final Class<T> type;
    private final List<T> values;

    protected Property(String name, Class<T> type, List<T> values) {
        this.name = name;
        this.type = type;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return type;
    }

    public Collection<T> getPossibleValues() {
        return values;
    }

    @Override
    public String toString() {
        return name;
    }
}
