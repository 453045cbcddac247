// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** A number read from a stack (and where and by whom it is held), which an item model's overrides choose by. */
@FunctionalInterface
public interface ClampedItemPropertyFunction {

    /**
     * The game also has call, which clamps this to 0 to 1, but it is absent here.
     */
    float unclampedCall(ItemStack stack, ClientLevel level, LivingEntity entity, int seed);
}
