// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

/** An item-textured particle: its type and the item it shows. */
public record ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack itemStack) implements ParticleOptions {

    /** The game refuses an item particle with no item to show. */
    public ItemParticleOption {
        if (itemStack.isEmpty()) throw new IllegalArgumentException("An item particle needs an item");
    }
}
