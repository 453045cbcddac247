package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.item.InjectionContents;
import com.galriria.supesmod.menu.CentrifugeMenu;
import com.galriria.supesmod.recipe.MachineRecipes;
import com.galriria.supesmod.registry.GalririaBlockEntities;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Itemised centrifuge: one input slot, 200 ticks of progress, result into one of two output slots.
 */
public class CentrifugeBlockEntity extends MachineBlockEntity {

	/**
	 * Passed to the base class as the inventory size, so INPUT and every entry of OUTPUTS must
	 * stay below it.
	 */
	public static final int SLOT_COUNT = 3;
	private static final int MAX_PROGRESS = 200;
	private static final int INPUT = 0;
	private static final int[] OUTPUTS = { 1, 2 };

	private int progress;

	/** 0..1 for the GUI's progress bar. */
	public float progressFraction() {
		// Stays within 0..1 because progress is reset to 0 on the tick it reaches MAX_PROGRESS.
		// For example, 50 gives 0.25.
		return progress / (float) MAX_PROGRESS;
	}

	public CentrifugeBlockEntity(BlockPos pos, BlockState state) {
		super(GalririaBlockEntities.CENTRIFUGE.get(), pos, state, SLOT_COUNT);
	}

	/**
	 * Each tick with a valid recipe and room in the outputs, progress advances; when it reaches
	 * {@link #MAX_PROGRESS}, one input is consumed, the result is pushed to the outputs and
	 * progress resets to 0. Otherwise progress is reset.
	 */
	public static void serverTick(Level level, BlockPos pos, BlockState state, CentrifugeBlockEntity be) {
		ItemStack input = be.items.getStackInSlot(INPUT);
		ItemStack result = recipeFor(input);

		// No recipe for the input or no output room -> reset the progress.
		if (result == null || !be.canOutput(result)) {
			if (be.progress != 0) {
				be.progress = 0;
				be.setChanged();
			}
			return;
		}

		be.progress++;
		// At 20 ticks a second, 200 ticks is ten seconds per item.
		if (be.progress >= MAX_PROGRESS) {
			be.progress = 0;
			be.items.extractItem(INPUT, 1, false); // consume one input, keep the rest
			// canOutput passed earlier in this same tick, so pushOutput always finds a slot here.
			be.pushOutput(result);
		}

		be.setChanged();
	}

	/**
	 * The result for this input: a blood-filled injection becomes a super soldier serum,
	 * everything else goes through the {@link MachineRecipes#CENTRIFUGE} map.
	 * {@code null} = this input has no process here.
	 */
	private static ItemStack recipeFor(ItemStack input) {
		if (isBloodInjection(input)) {
			return new ItemStack(GalririaItems.SUPER_SOLDIER_SERUM.get());
		}
		ItemStack simple = MachineRecipes.result(MachineRecipes.CENTRIFUGE, input);
		// An empty map result becomes null, so the tick's single null check covers both cases.
		return simple.isEmpty() ? null : simple;
	}

	/**
	 * True for a BASIC_INJECTION whose contents hold blood. Never true for an empty
	 * injection ({@code blood} is false on the EMPTY default).
	 */
	private static boolean isBloodInjection(ItemStack stack) {
		if (!stack.is(GalririaItems.BASIC_INJECTION.get()))
			return false;
		InjectionContents contents = stack.getOrDefault(GalririaDataComponents.INJECTION_CONTENTS.get(),
				InjectionContents.EMPTY);
		return contents.blood();
	}

	private boolean canOutput(ItemStack result) {
		// Outputs are tried in order, slot 1 then slot 2. Either an empty slot or a same-item,
		// same-components stack with room for the whole result counts.
		for (int slot : OUTPUTS) {
			ItemStack out = items.getStackInSlot(slot);
			if (out.isEmpty())
				return true;
			if (ItemStack.isSameItemSameComponents(out, result)
					&& out.getCount() + result.getCount() <= out.getMaxStackSize())
				return true;
		}
		return false;
	}

	private void pushOutput(ItemStack result) {
		// Uses the same order and tests as canOutput, so the result lands in the slot that check
		// approved.
		for (int slot : OUTPUTS) {
			ItemStack out = items.getStackInSlot(slot);
			if (out.isEmpty()) {
				// Copied so the slot never holds the result instance itself.
				items.setStackInSlot(slot, result.copy());
				return;
			}
			if (ItemStack.isSameItemSameComponents(out, result)
					&& out.getCount() + result.getCount() <= out.getMaxStackSize()) {
				out.grow(result.getCount());
				return;
			}
		}
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		// Saved so a half-done item survives unloading. A missing key loads as 0.
		tag.putInt("Progress", progress);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		progress = tag.getInt("Progress");
	}

	public Component getDisplayName() {
		return Component.translatable("block.galriria.centrifuge");
	}

	@Nullable
	public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
		return new CentrifugeMenu(containerId, playerInventory, this);
	}
}
