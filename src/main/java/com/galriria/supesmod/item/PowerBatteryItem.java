/*
 * Keeps no state of its own: a battery's colour lives on the stack as the LANTERN_COLOR data
 * component, which colorOf reads back.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.registry.GalririaDataComponents;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A Lantern power battery. Like the ring, every colour is the same item, told apart by the stored
 * colour component.
 */
public class PowerBatteryItem extends Item {

    public PowerBatteryItem(Properties properties) {
        super(properties);
    }

    /**
     * Null when the battery carries no colour component.
     */
    public static @Nullable String colorOf(ItemStack stack) {
        // stack.get returns the component's value directly, so a stack without one yields null
        // rather than a default colour.
        return stack.get(GalririaDataComponents.LANTERN_COLOR.get());
    }
}
