/*
 * Runs a timed single-slot conversion. While slot 0 holds an item with an ANALYSER recipe and slot
 * 1 can take the result, progress climbs each server tick. At 200, one input is consumed and the
 * result is stacked into slot 1. Progress drops to 0 whenever either condition fails, and it is
 * saved with the block.
 */
package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.menu.DnaAnalyserMenu;
import com.galriria.supesmod.recipe.MachineRecipes;
import com.galriria.supesmod.registry.GalririaBlockEntities;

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

/** Itemised DNA analyser: one input, 200 ticks, result into the single output. Mirrors
 *  {@link CentrifugeBlockEntity}'s pattern but with one in + one out. */
public class DnaAnalyserBlockEntity extends MachineBlockEntity {

	public static final int SLOT_COUNT = 2;
	private static final int MAX_PROGRESS = 200;
	private static final int INPUT = 0;
	private static final int OUTPUT = 1;

	private int progress;

	/** 0..1 for the GUI's progress bar. */
	public float progressFraction() {
		return progress / (float) MAX_PROGRESS;
	}

	public DnaAnalyserBlockEntity(BlockPos pos, BlockState state) {
		super(GalririaBlockEntities.DNA_ANALYSER.get(), pos, state, SLOT_COUNT);
	}

	/**
	 * A stack is worked one item per 200 qualifying ticks, so 3 inputs with output room take 600
	 * ticks. Removing the input or filling the output mid-run loses the partial progress.
	 */
	public static void serverTick(Level level, BlockPos pos, BlockState state, DnaAnalyserBlockEntity be) {
		ItemStack input = be.items.getStackInSlot(INPUT);
		ItemStack result = resultFor(input);

		// No recipe for the input or no output room -> reset the progress.
		if (result == null || !be.canOutput(result)) {
			if (be.progress != 0) {
				be.progress = 0;
				be.setChanged();
			}
			return;
		}

		be.progress++;
		if (be.progress >= MAX_PROGRESS) {
			be.progress = 0;
			be.items.extractItem(INPUT, 1, false); // consume one input, keep the rest
			be.pushOutput(result);
		}

		be.setChanged();
	}

	/** Input -> recipe output, or {@code null} (= this input does nothing here). */
	private static ItemStack resultFor(ItemStack input) {
		// An empty stack from the recipe lookup becomes null, which serverTick reads as no recipe.
		ItemStack simple = MachineRecipes.result(MachineRecipes.ANALYSER, input);
		return simple.isEmpty() ? null : simple;
	}

	/**
	 * For a result of 1 and a 64-size stack of the same item and components, 63 held passes and 64
	 * does not. A different item or different components blocks output.
	 */
	private boolean canOutput(ItemStack result) {
		ItemStack out = items.getStackInSlot(OUTPUT);
		return out.isEmpty()
				|| (ItemStack.isSameItemSameComponents(out, result)
						&& out.getCount() + result.getCount() <= out.getMaxStackSize());
	}

	/**
	 * This is only called after canOutput passed in the same tick, so the else branch grows a
	 * matching stack that has room. The copy keeps the slot from sharing the recipe's result
	 * stack.
	 */
	private void pushOutput(ItemStack result) {
		ItemStack out = items.getStackInSlot(OUTPUT);
		if (out.isEmpty()) {
			items.setStackInSlot(OUTPUT, result.copy());
		} else {
			out.grow(result.getCount());
		}
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		tag.putInt("Progress", progress);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		progress = tag.getInt("Progress");
	}

	public Component getDisplayName() {
		return Component.translatable("block.galriria.dna_analyser");
	}

	@Nullable
	public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
		return new DnaAnalyserMenu(containerId, playerInventory, this);
	}
}
