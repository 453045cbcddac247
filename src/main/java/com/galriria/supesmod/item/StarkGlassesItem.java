/*
 * A marker item plus a static check that asks CuriosCompat whether the registered glasses sit in
 * the named glasses slot.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.compat.CuriosCompat;
import com.galriria.supesmod.registry.GalririaItems;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/** Stark Glasses: worn in the glasses slot, they let the wearer hear the worn AI chip. */
public class StarkGlassesItem extends Item {
    public StarkGlassesItem(Properties props) {
        super(props);
    }

    /** Whether the entity wears the glasses in its glasses slot. */
    public static boolean worn(LivingEntity entity) {
        // Unlike QuantumSplicerItem.worn, only this one slot counts; glasses worn in another
        // Curios slot give false.
        return CuriosCompat.wearing(entity, CuriosCompat.SLOT_GLASSES, GalririaItems.STARK_GLASSES.get());
    }
}
