package com.galriria.supesmod.item;

import net.minecraft.world.item.ItemStack;

/**
 * A suit that swaps the wearer's skin.
 */
public interface SkinSuit {
    /** The skin id this wears by default. */
    String skinId();

    /**
     * The skin this stack wears — its selected alt if one is set (see {@link SuitAlt}), else the
     * default {@link #skinId()}.
     */
    default String skinId(ItemStack stack) {
        var alt = SuitAlt.on(stack);
        // SuitAlt.on returns null for an empty alt, so that also falls back to the default skin.
        return alt == null ? skinId() : alt;
    }

    /** Whether this suit opens; false by default. */
    default boolean opens() {
        return false;
    }
}
