// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The name of a tag (a named set of entries) in one registry. Membership is held by each entry's holder. */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        // Unlike the game, which interns tag keys so that equal keys are one object, this stub
        // makes a new record on each call; equals still holds.
        return new TagKey<>(registry, location);
    }
}
