package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.menu.StarkWorkbenchMenu;
import com.galriria.supesmod.registry.GalririaBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The Stark Suit Workbench. Items go in the nine grid slots; the output slot shows
 * the result whenever the grid matches a {@link SuitBuild}, and is cleared otherwise.
 */
public class StarkWorkbenchBlockEntity extends MachineBlockEntity {

    /** Nine grid slots. */
    public static final int GRID = 9;
    /** The single output slot. */
    public static final int OUTPUT = 9;
    /**
     * Slots 0-8 form the grid, slot 9 holds the output.
     */
    public static final int SLOT_COUNT = GRID + 1;

    public StarkWorkbenchBlockEntity(BlockPos pos, BlockState state) {
        super(GalririaBlockEntities.STARK_WORKBENCH.get(), pos, state, SLOT_COUNT);
    }

    /** Re-evaluate the grid and refresh the output slot. */
    public void refreshResult() {
        SuitBuild build = SuitBuild.match(items);
        // No match empties the output slot.
        items.setStackInSlot(OUTPUT, build == null ? ItemStack.EMPTY : build.output());
    }

    /** Taking the result out — consume one of each input piece, then re-check. */
    public void consumeForResult() {
        // Matches again instead of trusting the shown output. If the grid no longer matches, only
        // the output is refreshed and nothing is consumed.
        SuitBuild build = SuitBuild.match(items);
        if (build == null) {
            refreshResult();
            return;
        }
        // Takes one item from each slot the build names; refreshResult then shows the next result
        // if enough remain.
        for (int slot : build.inputs()) {
            items.extractItem(slot, 1, false);
        }
        refreshResult();
    }

    /**
     * If refreshResult's write to OUTPUT reaches this hook, slot 9 fails the check, so it cannot
     * loop.
     */
    @Override
    protected void onSlotChanged(int slot) {
        // Only grid edits change the possible result.
        if (slot < GRID) refreshResult();
    }

    @Override
    public void drops() {
        // The output item is only a preview — it must never drop on break.
        items.setStackInSlot(OUTPUT, ItemStack.EMPTY);
        super.drops();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.galriria.stark_workbench");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new StarkWorkbenchMenu(containerId, inventory, this);
    }
}
