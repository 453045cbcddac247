/*
 * Opens the genetic chamber's single machine slot and adds no data slots, so nothing but the slot
 * contents is synced through this menu.
 */
package com.galriria.supesmod.menu;

import com.galriria.supesmod.block.entity.GeneticChamberBlockEntity;
import com.galriria.supesmod.registry.GalririaMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.items.IItemHandler;

/** Single-slot menu for the genetic chamber. */
public class GeneticChamberMenu extends MachineMenu {

    public GeneticChamberMenu(int containerId, Inventory playerInventory, GeneticChamberBlockEntity be) {
        // The 1 passed up matches the single slot added in addMachineSlots.
        super(GalririaMenus.GENETIC_CHAMBER.get(), containerId, playerInventory, be, 1);
    }

    public GeneticChamberMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        // Resolves the chamber block entity from the opening buffer, then reuses the other
        // constructor so both sides agree on the slot.
        this(containerId, playerInventory, resolve(playerInventory, buf, GeneticChamberBlockEntity.class));
    }

    @Override
    protected void addMachineSlots(IItemHandler handler) {
        addSlot(handler, 0, 80, 35);
    }
}
