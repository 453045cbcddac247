package com.galriria.supesmod.item;

import com.galriria.supesmod.compat.CuriosCompat;
import com.galriria.supesmod.registry.GalririaItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.energy.IEnergyStorage;

/** The energy a hero carries: read from the reactor worn in the
 *  arc_reactor slot, or supplied by a party-powered suit. */
public final class ArcReactor {

    /** Custom-data key on the chest piece marking the suit as party-powered. */
    public static final String PARTY_POWER = "GalririaPartyPower";

    private ArcReactor() {}

    /** Party power: a Lex suit always has it; otherwise a suit worn without
     *  a reactor has it when its chest piece carries the PARTY_POWER flag. */
    public static boolean partyPowered(LivingEntity entity) {
        IronSuit suit = IronSuit.worn(entity);
        // Checked first, so a Lex suit counts as party-powered even with a reactor worn.
        if (suit != null && suit.lex()) return true; // Lex suits are always powered
        // A worn reactor always takes precedence over the chest flag, and the flag means nothing
        // without a suit on.
        if (present(entity) || IronSuit.worn(entity) == null) return false;
        CustomData data = entity.getItemBySlot(EquipmentSlot.CHEST).get(DataComponents.CUSTOM_DATA);
        return data != null && data.contains(PARTY_POWER);
    }

    /** The party power's capacity — that of the Arc Reactor item. */
    private static int partyCapacity() {
        return GalririaItems.ARC_REACTOR.get().capacity();
    }

    /** The stack worn in the arc_reactor slot. */
    public static ItemStack worn(LivingEntity entity) {
        return CuriosCompat.inSlot(entity, "arc_reactor");
    }

    public static boolean present(LivingEntity entity) {
        return worn(entity).getItem() instanceof ArcReactorItem;
    }

    /** Charge fill 0..1 — party power reads as full. */
    public static float charge(LivingEntity entity) {
        if (partyPowered(entity)) return 1f;
        return ArcReactorItem.charge(worn(entity));
    }

    public static int stored(LivingEntity entity) {
        if (partyPowered(entity)) return partyCapacity();
        IEnergyStorage energy = ArcReactorItem.energy(worn(entity));
        // No reactor, or a stack without the capability, reads as zero stored.
        return energy == null ? 0 : energy.getEnergyStored();
    }

    public static int capacity(LivingEntity entity) {
        if (partyPowered(entity)) return partyCapacity();
        IEnergyStorage energy = ArcReactorItem.energy(worn(entity));
        return energy == null ? 0 : energy.getMaxEnergyStored();
    }

    /** A live reactor: charged AND sufficient (see sufficient()). */
    public static boolean live(LivingEntity entity) {
        // Both are needed: a charged reactor that is too small for the suit is not live.
        return stored(entity) > 0 && sufficient(entity);
    }

    /** A suit that needs the new element only runs on a reactor of at
     *  least NEW_CAPACITY (or on party power). */
    public static boolean sufficient(LivingEntity entity) {
        if (partyPowered(entity)) return true;
        IronSuit suit = IronSuit.worn(entity);
        // && binds tighter than ||, so no suit, or a suit without the new element, is sufficient
        // whatever the reactor.
        return suit == null || !suit.newElement()
            || worn(entity).getItem() instanceof ArcReactorItem item && item.capacity() >= ArcReactorItem.NEW_CAPACITY;
    }

    /** Drains the worn reactor, scaled down by the suit's drain factor.
     *  Returns false when the reactor can't cover the amount. */
    public static boolean drain(LivingEntity entity, int amount) {
        // A zero or negative amount succeeds without touching the reactor.
        if (amount <= 0) return true;
        if (partyPowered(entity)) return true; // no meter to drain
        IronSuit suit = IronSuit.worn(entity);
        // A factor of 0.25 turns 10 into round(2.5) = 3, and 1 into 0, which is clamped to 1. A
        // factor of 1 or more leaves the amount unchanged.
        if (suit != null && suit.drainFactor() < 1.0) amount = Math.max(1, (int) Math.round(amount * suit.drainFactor()));
        return ArcReactorItem.drain(worn(entity), amount);
    }
}
