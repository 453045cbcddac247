/*
 * A marker item whose only logic is the static worn check, which searches every Curios slot of an
 * entity for the registered splicer.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.compat.CuriosCompat;
import com.galriria.supesmod.registry.GalririaItems;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/**
 * The Quantum Splicer: a Firestorm fusion, or a matrix passed on to a partner, needs one of the
 * two to wear it.
 */
public class QuantumSplicerItem extends Item {
    public QuantumSplicerItem(Properties props) {
        super(props);
    }

    /** Whether the entity wears a splicer in any Curios slot; an entity without Curios never does. */
    public static boolean worn(LivingEntity entity) {
        // Only whether findAnywhere's result is empty matters, so one splicer in any slot is
        // enough, and several count the same.
        return !CuriosCompat.findAnywhere(entity, GalririaItems.QUANTUM_SPLICER.get()).isEmpty();
    }
}
