// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * A registry entry named before it exists: bound to the registered value when the registry
 * event runs. Reading it before then throws.
 */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {

    private final ResourceKey<R> key;
    private Holder.Reference<R> holder;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey,
            ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        if (holder == null) throw new NullPointerException("Trying to access unbound value: " + key.location());
        return (T) holder.value();
    }

    @Override
    public R value() {
        return get();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public boolean isBound() {
        return holder != null;
    }

    /**
     * Only DeferredRegister binds a holder in this stub, whereas NeoForge's holder finds its key
     * in the registry when it is read, so a holder made by create() resolves there but stays
     * unbound here.
     */
    void bind(Holder.Reference<R> reference) {
        this.holder = reference;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean is(TagKey<R> tag) {
        return holder != null && holder.is(tag);
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key.location() + "}";
    }
}
