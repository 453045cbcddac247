// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** Entries of one registry as data names them: a tag ("#ns:tag"), or ids ("ns:id" or a list of them). */
@FunctionalInterface
public interface HolderSet<T> {
    boolean contains(Holder<T> holder);

    /** The set the data's entries name: a single "#…" is a tag, anything else a list of ids. */
    static <T> HolderSet<T> of(ResourceKey<? extends Registry<T>> registry, List<String> entries) {
        // The game's HolderSet holds the resolved holders. These sets hold none and check
        // membership at each contains call.
        if (entries.size() == 1 && entries.get(0).startsWith("#")) {
            TagKey<T> tag = TagKey.create(registry, ResourceLocation.parse(entries.get(0).substring(1)));
            return holder -> holder.is(tag);
        }
        List<ResourceKey<T>> keys = new ArrayList<>();
        for (String id : entries) keys.add(ResourceKey.create(registry, ResourceLocation.parse(id)));
        return holder -> keys.stream().anyMatch(holder::is);
    }
}
