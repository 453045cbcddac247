package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.block.CoalGeneratorBlock;
import com.galriria.supesmod.menu.CoalGeneratorMenu;
import com.galriria.supesmod.registry.GalririaBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class CoalGeneratorBlockEntity extends PoweredMachineBlockEntity {

	public static final int SLOT_COUNT = 1;
	private static final int FUEL = 0;
	private static final int CAPACITY = 64_000;
	private static final int TRANSFER = 512;
	/** FE generated per burning tick. */
	private static final int PER_TICK = 24;

	/** Ticks left on the fuel currently burning, and the total it started with (for the GUI). */
	private int burning;
	private int burnTotal;

	public CoalGeneratorBlockEntity(BlockPos pos, BlockState state) {
		super(GalririaBlockEntities.COAL_GENERATOR.get(), pos, state, SLOT_COUNT, CAPACITY, TRANSFER);
	}

	/**
	 * Each tick:
	 * <ul>
	 * <li>if still burning, burn one tick of the current fuel and generate {@link #PER_TICK} FE;</li>
	 * <li>if nothing is burning and space remains, take one furnace-fuel item from the stack,
	 * burn it for its {@code getBurnTime} ticks, and return any crafting remainder
	 * (e.g. the empty lava bucket);</li>
	 * <li>then push buffered power to neighbours and sync the LIT flag.</li>
	 * </ul>
	 */
	public static void serverTick(Level level, BlockPos pos, BlockState state, CoalGeneratorBlockEntity be) {
		boolean changed = false;

		if (be.burning > 0) {
			// Burn time runs down even when the buffer is full and receiveEnergy adds nothing.
			be.burning--;
			int made = be.energy.receiveEnergy(PER_TICK, /*simulate*/ false);
			if (made > 0) {
				changed = true;
			}
		}

		// Checked after the decrement, so new fuel lights on the same tick the old fuel runs out.
		// It also only runs while the buffer has room, so a full generator keeps its fuel.
		if (be.burning <= 0 && be.energy.getEnergyStored() < be.energy.getMaxEnergyStored()) {
			ItemStack fuel = be.items.getStackInSlot(FUEL);
			int time = fuel.getBurnTime(RecipeType.SMELTING);
			if (time > 0) {
				be.burnTotal = time;
				be.burning = time;
				// Read before shrink, because the stack may be empty afterwards.
				ItemStack rest = fuel.getCraftingRemainingItem();
				fuel.shrink(1);
				// The remainder replaces the slot only when the last fuel item was used.
				if (fuel.isEmpty() && !rest.isEmpty()) {
					be.items.setStackInSlot(FUEL, rest);
				}
				changed = true;
			}
		}

		be.pushToNeighbours(TRANSFER);

		boolean alight = be.burning > 0;
		// The block state is written only when LIT differs, which avoids a block update every
		// tick.
		if (state.getValue(CoalGeneratorBlock.LIT) != alight) {
			level.setBlock(pos, state.setValue(CoalGeneratorBlock.LIT, alight),
					Block.UPDATE_ALL);
		}

		if (changed) {
			be.setChanged();
		}
	}

	public boolean burning() {
		return burning > 0;
	}

	public float burnProgress() {
		// Guards against a burnTotal of 0 before any fuel has burned. For example, 400 of 1600
		// ticks left gives 0.25.
		return burnTotal <= 0 ? 0f : burning / (float) burnTotal;
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putInt("Burning", burning);
		tag.putInt("BurnTotal", burnTotal);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		burning = tag.getInt("Burning");
		burnTotal = tag.getInt("BurnTotal");
	}

	public Component getDisplayName() {
		return Component.translatable("container.galriria.coal_generator");
	}

	@Nullable
	public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
		return new CoalGeneratorMenu(containerId, inventory, this);
	}
}
