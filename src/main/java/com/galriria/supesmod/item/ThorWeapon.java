package com.galriria.supesmod.item;

import com.galriria.supesmod.registry.GalririaDataComponents;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Shared checks for Mjolnir and Stormbreaker, treating both as one
 * bindable weapon family.
 */
public final class ThorWeapon {

    private ThorWeapon() {
    }

    /** Whether the stack is either weapon. */
    public static boolean is(ItemStack stack) {
        return MjolnirItem.isMjolnir(stack) || StormbreakerItem.isStormbreaker(stack);
    }

    /** The bonded owner's UUID of the stack, or {@code ""} when unbound. */
    public static String owner(ItemStack stack) {
        // The result is never null: an empty string stands for unbound.
        String owner = stack.get(GalririaDataComponents.THOR_OWNER.get());
        return owner == null ? "" : owner;
    }

    /**
     * True only for Mjolnir or Stormbreaker with a non-empty owner.
     */
    public static boolean bound(ItemStack stack) {
        return is(stack) && !owner(stack).isEmpty();
    }

    public static boolean boundTo(ItemStack stack, String uuid) {
        // uuid must be non-null because equals is called on it.
        return is(stack) && uuid.equals(owner(stack));
    }

    /** Unbound, or {@code uuid}'s. */
    public static boolean callable(ItemStack stack, String uuid) {
        // Anyone may call an unbound weapon; a bound one answers only its owner.
        return is(stack) && (owner(stack).isEmpty() || uuid.equals(owner(stack)));
    }

    /** Bond the stack to {@code player} — no effect on an already-bound weapon. */
    public static void bind(ItemStack stack, Player player) {
        // The first bond wins. Rebinding requires release first.
        if (!is(stack) || !owner(stack).isEmpty()) {
            return;
        }
        stack.set(GalririaDataComponents.THOR_OWNER.get(), player.getStringUUID());
        // The owner name is stored beside the UUID, and release clears both together.
        stack.set(GalririaDataComponents.THOR_OWNER_NAME.get(), player.getGameProfile().getName());
    }

    /** Unbind the stack. */
    public static void release(ItemStack stack) {
        stack.remove(GalririaDataComponents.THOR_OWNER.get());
        stack.remove(GalririaDataComponents.THOR_OWNER_NAME.get());
    }
}
