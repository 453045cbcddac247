// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/** A deferred holder of an item. */
public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> {

    protected DeferredItem(ResourceKey<Item> key) {
        super(key);
    }
}
