/*
 * Links a DNA analyser block entity to its screen with two machine slots and one synced progress
 * int. Both constructors end in the same slot layout and data, whichever side builds the menu.
 */
package com.galriria.supesmod.menu;

import com.galriria.supesmod.block.entity.DnaAnalyserBlockEntity;
import com.galriria.supesmod.registry.GalririaMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Screen/server bridge for the DNA analyser: two machine slots plus a
 * progress value the screen draws as an arrow fill-up.
 */
public class DnaAnalyserMenu extends MachineMenu {

    public static final int PROGRESS = 0;

    private final MachineData data;

    public DnaAnalyserMenu(int containerId, Inventory playerInventory, DnaAnalyserBlockEntity blockEntity) {
        super(GalririaMenus.DNA_ANALYSER.get(), containerId, playerInventory, blockEntity, 2);
        // The client flag decides where get() reads: live from progressFraction() on the server,
        // from the last broadcast array on the client.
        data = new MachineData(1, blockEntity.getLevel() != null && blockEntity.getLevel().isClientSide,
            i -> Math.round(blockEntity.progressFraction() * 100));
        addDataSlots(data);
    }

    /** Cycle progress 0..1 for the processing arrow. */
    public float progress() {
        // Undoes the percent scaling; a finished cycle synced as 100 reads back as 1.0.
        return data.get(PROGRESS) / 100.0F;
    }

    public DnaAnalyserMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        this(containerId, playerInventory, resolve(playerInventory, buf, DnaAnalyserBlockEntity.class));
    }

    @Override
    protected void addMachineSlots(IItemHandler handler) {
        addSlot(handler, 0, 56, 35);
        addSlot(handler, 1, 104, 35);
    }
}
