package com.galriria.supesmod.power;

import com.galriria.supesmod.item.HeroSuit;
import com.galriria.supesmod.item.HeroSuitItem;
import com.galriria.supesmod.item.SuitAlt;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaDataComponents;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Keeps the Raimi Spider-Man suit's alt in step with the body's
 * symbiote form: the symbiote alt while the form is active, the
 * Tobey alt otherwise.
 */
public final class RaimiSuit {
    private RaimiSuit() {}

    /** The Raimi suit's alt, worn when the body is not symbiote. */
    public static final String TOBEY = "spider_man_tobey";

    private static final EquipmentSlot[] ARMOUR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET };

    /** Are all four pieces on, and all the same Spider-Man cut? */
    public static boolean wearingAll(Player player, String cut) {
        // A null player counts as not wearing the suit.
        if (player == null) return false;
        for (EquipmentSlot slot : ARMOUR) {
            ItemStack piece = player.getItemBySlot(slot);
            // An empty slot holds no `HeroSuitItem`, so any bare slot fails the set.
            if (!(piece.getItem() instanceof HeroSuitItem worn)
                    || worn.suit() != HeroSuit.SPIDER_MAN
                    || !cut.equals(SuitAlt.on(piece))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the full Raimi symbiote suit is worn and the body's
     * symbiote form is active.
     */
    public static boolean bound(Player player) {
        return wearingAll(player, "spider_man_raimi_symbiote")
                && symbiote(player);
    }

    /**
     * True while a full Raimi suit is worn, in either the symbiote or
     * the Tobey cut.
     */
    public static boolean suppressesSymbioteSkin(Player player) {
        // Either full Raimi cut counts here. This is true even when the symbiote form is off.
        return wearingAll(player, "spider_man_raimi_symbiote")
                || wearingAll(player, "spider_man_tobey");
    }

    private static boolean symbiote(Player player) {
        return player.getData(GalririaAttachments.POWER.get()).symbioteFormActive();
    }

    /**
     * Switches a fully worn Raimi suit to the alt matching the body's
     * symbiote form, and reports whether anything moved.
     */
    public static boolean reconcile(Player player) {
        boolean symbiote = symbiote(player);
        // Only a full set in the opposite cut is switched. A partial or mixed set is left alone.
        String from = symbiote ? TOBEY : "spider_man_raimi_symbiote";
        String to = symbiote ? "spider_man_raimi_symbiote" : TOBEY;

        boolean moved = false;
        if (wearingAll(player, from)) {
            for (EquipmentSlot slot : ARMOUR) {
                // The alt component is written onto each equipped stack in place.
                player.getItemBySlot(slot).set(
                        GalririaDataComponents.SUIT_ALT.get(), to);
            }
            moved = true;
        }

        // This is false when no piece was written, including when the set already matches.
        return moved;
    }
}
