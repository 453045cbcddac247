// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.network.syncher;

/** The kind of value a synched entity field holds. */
public final class EntityDataSerializer<T> {
    /**
     * Only a name; the game's serializer carries a stream codec.
     */
    private final String name;

    EntityDataSerializer(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "EntityDataSerializer[" + name + "]";
    }
}
