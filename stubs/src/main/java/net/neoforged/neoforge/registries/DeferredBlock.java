// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

/** A deferred holder of a block. */
public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> {

    protected DeferredBlock(ResourceKey<Block> key) {
        super(key);
    }
}
