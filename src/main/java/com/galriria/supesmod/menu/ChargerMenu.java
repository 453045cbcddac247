/*
 * Exposes a charger block entity to its screen through one slot and three synced ints: stored
 * energy, capacity and the seated item's charge as a percent. On the server each int is read live
 * from the block entity; on the client the getters return what was last received.
 */
package com.galriria.supesmod.menu;

import com.galriria.supesmod.block.entity.ChargerBlockEntity;
import com.galriria.supesmod.registry.GalririaMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The charger sync contract: stored FE, capacity, and the seated item's
 * charge percent for the screen's gauges.
 */
public class ChargerMenu extends MachineMenu {

    /**
     * Indexes into the synced data; the switch in the constructor and the getters must agree on
     * them.
     */
    public static final int STORED = 0;
    public static final int CAPACITY = 1;
    public static final int ITEM = 2;

    private final MachineData data;

    public ChargerMenu(int containerId, Inventory playerInventory, ChargerBlockEntity be) {
        super(GalririaMenus.CHARGER.get(), containerId, playerInventory, be, 1);
        data = new MachineData(3, be.getLevel() != null && be.getLevel().isClientSide, i -> switch (i) {
            case STORED -> be.getEnergy().getEnergyStored();
            case CAPACITY -> be.getEnergy().getMaxEnergyStored();
            // Scaled to 0..100 to fit an int, e.g. a charge of 0.25 syncs as 25 and itemCharge()
            // reads back 0.25.
            case ITEM -> Math.round(be.itemCharge() * 100);
            default -> 0;
        });
        addDataSlots(data);
    }

    public ChargerMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        this(containerId, playerInventory, resolve(playerInventory, buf, ChargerBlockEntity.class));
    }

    /** Stored FE. */
    public int stored() {
        return data.get(STORED);
    }

    /** Capacity, floored at 1. */
    public int capacity() {
        // Client values start at 0 before the first sync, so the floor keeps a stored/capacity
        // ratio from dividing by zero.
        return Math.max(1, data.get(CAPACITY));
    }

    /** The seated item's charge fraction, 0..1. */
    public float itemCharge() {
        return data.get(ITEM) / 100.0F;
    }

    @Override
    protected void addMachineSlots(IItemHandler handler) {
        addSlot(handler, 0, 80, 35);
    }
}
