/*
 * Gives each reactor tier a fixed capacity and keeps a stack's charge in its ARC_CHARGE component,
 * wrapped per stack as a ComponentEnergyStorage once registerCapabilities has run for the item.
 * All reads and spending go through energy(stack), so charge, drain, the durability bar and the
 * tooltip see the same stored value; a stack without the capability reads as empty and cannot be
 * drained.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.registry.GalririaDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.ComponentEnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;

/** Arc Reactor — an energy item. Its charge is stored per stack in the
 *  ARC_CHARGE data component and exposed as an IEnergyStorage capability. */
public class ArcReactorItem extends Item {

    /** Capacity by reactor tier. */
    public static final int CAVE_CAPACITY = 20_000;
    public static final int REFINED_CAPACITY = 120_000;
    /**
     * ArcReactor.sufficient requires at least this capacity for a suit that needs the new element.
     */
    public static final int NEW_CAPACITY = 480_000;

    /**
     * Per-call limit for both receiving and extracting, which is why drain loops.
     */
    private static final int TRANSFER = 512;

    private final int capacity;

    public ArcReactorItem(Item.Properties properties, int capacity) {
        // Limited to one per stack, so each reactor carries its own charge.
        super(properties.stacksTo(1));
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    /** The stack's energy storage, or null. */
    public static IEnergyStorage energy(ItemStack stack) {
        return stack.getCapability(Capabilities.EnergyStorage.ITEM);
    }

    /** Charge fill 0..1. */
    public static float charge(ItemStack stack) {
        IEnergyStorage energy = energy(stack);
        // Guards the division below; a missing capability or zero capacity reads as empty.
        if (energy == null || energy.getMaxEnergyStored() <= 0) return 0f;
        return (float) energy.getEnergyStored() / energy.getMaxEnergyStored();
    }

    /** Spends exactly the amount. Returns false if there isn't enough
     *  stored or extraction stalls. */
    public static boolean drain(ItemStack stack, int amount) {
        IEnergyStorage energy = energy(stack);
        // Checks the whole amount up front, so a short reactor fails before any energy is taken.
        if (energy == null || energy.getEnergyStored() < amount) return false;
        // Each extract call moves at most TRANSFER: draining 1300 takes 512, 512, then 276; a call
        // returning nothing ends the loop instead of spinning.
        for (int remaining = amount; remaining > 0;) {
            int extracted = energy.extractEnergy(remaining, false);
            if (extracted <= 0) return false;
            remaining -= extracted;
        }
        return true;
    }

    /** Registers the energy capability for each given reactor item. */
    public static void registerCapabilities(RegisterCapabilitiesEvent event, Item... discs) {
        for (Item disc : discs) {
            // Items that are not reactors are skipped; each registered stack gets a storage sized
            // to its own item's capacity.
            if (disc instanceof ArcReactorItem reactor) {
                event.registerItem(
                    Capabilities.EnergyStorage.ITEM,
                    (stack, ctx) -> new ComponentEnergyStorage(
                        stack,
                        GalririaDataComponents.ARC_CHARGE.get(),
                        reactor.capacity(),
                        TRANSFER,
                        TRANSFER
                    ),
                    disc
                );
            }
        }
    }

    /** The charge shown as a vanilla durability bar. */
    @Override
    public boolean isBarVisible(ItemStack stack) {
        return charge(stack) < 1f; // full shows no bar
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Maps fill onto the 13-pixel vanilla bar: half charge gives round(6.5) = 7.
        return Math.round(charge(stack) * 13f);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return 0x48C8F0; // light blue
    }

    @Override
    public void appendHoverText(
        ItemStack stack,
        TooltipContext context,
        List<Component> tooltip,
        TooltipFlag flag
    ) {
        IEnergyStorage energy = energy(stack);
        int stored = energy == null ? 0 : energy.getEnergyStored();
        // Without the capability the tooltip still shows the item's own capacity, with zero
        // stored.
        int cap = energy == null ? capacity : energy.getMaxEnergyStored();
        tooltip.add(
            Component.translatable(
                "gui.galriria.energy",
                stored,
                cap
            ).withStyle(ChatFormatting.AQUA)
        );
    }
}
