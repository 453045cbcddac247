package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.menu.ChargerMenu;
import com.galriria.supesmod.registry.GalririaBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * Recharges a powered item placed in its single slot, from the block's own buffer.
 */
public class ChargerBlockEntity extends PoweredMachineBlockEntity {

	/** One charge slot. */
	public static final int SLOT_COUNT = 1;
	private static final int SLOT = 0;
	private static final int CAPACITY = 32_000;
	private static final int TRANSFER = 512;

	public ChargerBlockEntity(BlockPos pos, BlockState state) {
		super(GalririaBlockEntities.CHARGER.get(), pos, state, SLOT_COUNT, CAPACITY, TRANSFER);
	}

	/**
	 * Push buffer power into whatever FE item is slotted, capped by {@link #TRANSFER}
	 * and by the buffer. Items with no FE capability (or that can't receive) are skipped.
	 */
	public static void serverTick(Level level, BlockPos pos, BlockState state, ChargerBlockEntity be) {
		ItemStack stack = be.items.getStackInSlot(SLOT);
		// An empty slot or an empty buffer means there is nothing to move.
		if (stack.isEmpty() || be.energy.getEnergyStored() <= 0)
			return;

		IEnergyStorage battery = stack.getCapability(Capabilities.EnergyStorage.ITEM);
		if (battery == null || !battery.canReceive())
			return;

		// Offers at most 512 FE and never more than is stored. With 300 FE buffered, 300 is
		// offered.
		int offered = Math.min(TRANSFER, be.energy.getEnergyStored());
		int taken = battery.receiveEnergy(offered, false);
		if (taken > 0) {
			// Only what the item accepted leaves the buffer, so a nearly full item costs just its
			// shortfall.
			be.energy.extractEnergy(taken, false);
			be.setChanged();
		}
	}

	/** The slotted item's fill as a fraction; 0f for an empty or non-FE slot. */
	public float itemCharge() {
		ItemStack stack = items.getStackInSlot(SLOT);
		if (stack.isEmpty())
			return 0f;
		IEnergyStorage battery = stack.getCapability(Capabilities.EnergyStorage.ITEM);
		// Guards the division below against a zero capacity.
		if (battery == null || battery.getMaxEnergyStored() <= 0)
			return 0f;
		return (float) battery.getEnergyStored() / battery.getMaxEnergyStored();
	}

	public Component getDisplayName() {
		return Component.translatable("container.galriria.charger");
	}

	@Nullable
	public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
		return new ChargerMenu(containerId, inventory, this);
	}
}
