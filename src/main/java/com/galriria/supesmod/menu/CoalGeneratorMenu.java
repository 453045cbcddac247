/*
 * Exposes a coal generator to its screen through one fuel slot and three synced ints: stored
 * energy, capacity and burn progress as a percent. Server reads come straight from the block
 * entity through the lambda, and the client only sees the values most recently broadcast into the
 * data array.
 */
package com.galriria.supesmod.menu;

import com.galriria.supesmod.block.entity.CoalGeneratorBlockEntity;
import com.galriria.supesmod.registry.GalririaMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The coal generator sync contract: stored FE, capacity, and the
 * burn progress fraction (0..1).
 */
public class CoalGeneratorMenu extends MachineMenu {

    public static final int STORED = 0;
    public static final int CAPACITY = 1;
    public static final int BURN = 2;

    private final MachineData data;

    public CoalGeneratorMenu(int containerId, Inventory playerInventory, CoalGeneratorBlockEntity be) {
        super(GalririaMenus.COAL_GENERATOR.get(), containerId, playerInventory, be, 1);
        // A block entity with no level is treated as server side, so the data reads its values
        // live from the lambda.
        data = new MachineData(3, be.getLevel() != null && be.getLevel().isClientSide, i -> switch (i) {
            case STORED -> be.getEnergy().getEnergyStored();
            case CAPACITY -> be.getEnergy().getMaxEnergyStored();
            // The burn fraction becomes a whole percent, so 0.333 syncs as 33 and burn() returns
            // 0.33.
            case BURN -> Math.round(be.burnProgress() * 100);
            default -> 0;
        });
        addDataSlots(data);
    }

    public CoalGeneratorMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        this(containerId, playerInventory, resolve(playerInventory, buf, CoalGeneratorBlockEntity.class));
    }

    /** Stored FE. */
    public int stored() {
        return data.get(STORED);
    }

    /** Capacity, floored at 1. */
    public int capacity() {
        // Floored because a zero capacity, as on the client before any value arrives, would break
        // a stored/capacity gauge ratio.
        return Math.max(1, data.get(CAPACITY));
    }

    /** The current fuel item's burn fraction, 0..1. */
    public float burn() {
        return data.get(BURN) / 100.0F;
    }

    @Override
    protected void addMachineSlots(IItemHandler handler) {
        addSlot(handler, 0, 80, 53);
    }
}
