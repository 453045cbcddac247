// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Every registry a world sees: the data-driven ones it holds itself (structures, biomes, damage
 * types, enchantments…), which the host adds with {@link #addRegistry}, and the built-in ones.
 */
public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceLocation, Registry<?>> registries = new LinkedHashMap<>();

    public RegistryAccess() {
    }

    /** Adds an empty data registry under the key (or gives the one already there); fill it with Registry.register. */
    @SuppressWarnings("unchecked")
    public synchronized <T> Registry<T> addRegistry(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) registries.computeIfAbsent(key.location(), k -> new MappedRegistry<>(key));
    }

    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> own = registries.get(key.location());
        if (own == null) own = BuiltInRegistries.REGISTRY.get(key.location());
        return Optional.ofNullable((Registry<E>) own);
    }

    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.location()));
    }

    @Override
    public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }
}
