// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * A map between ids and values, with a Holder.Reference and a numeric id per entry (in order of
 * registration). {@link MappedRegistry} is the one implementation.
 */
public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    /** This registry seen as a holder lookup. */
    HolderLookup.RegistryLookup<T> asLookup();

    /** The value under the id, or null. */
    T get(ResourceLocation id);

    Optional<T> getOptional(ResourceLocation id);

    /** The id of the value, or null when it is not registered here. */
    ResourceLocation getKey(T value);

    boolean containsKey(ResourceLocation id);

    /** The numeric id (order of registration), or -1. */
    int getId(T value);

    T byId(int id);

    Stream<T> stream();

    Stream<Holder.Reference<T>> holders();

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key);

    /** The entry's holder; a value that is not registered here throws. */
    Holder<T> wrapAsHolder(T value);

    Holder.Reference<T> registerEntry(ResourceLocation id, T value);

    /** Adds the entries under these ids to the tag; an unknown id is skipped. */
    void addToTag(TagKey<T> tag, Iterable<ResourceLocation> ids);

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        ((Registry<V>) registry).registerEntry(id, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.registerEntry(id, value);
    }
}
