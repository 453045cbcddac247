/*
 * Connects a centrifuge block entity to its screen: three machine slots are laid out and one
 * synced int carries processing progress as a percent. The server constructor reads the block
 * entity directly, while the buffer constructor resolves the block entity from the opening data
 * and delegates to it, so both sides build the same slots and data.
 */
package com.galriria.supesmod.menu;

import com.galriria.supesmod.block.entity.CentrifugeBlockEntity;
import com.galriria.supesmod.registry.GalririaMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Screen/server bridge for the centrifuge: three machine slots and a
 * progress value the screen draws as fill.
 */
public class CentrifugeMenu extends MachineMenu {

    public static final int PROGRESS = 0;

    private final MachineData data;

    public CentrifugeMenu(int containerId, Inventory playerInventory, CentrifugeBlockEntity blockEntity) {
        // The 3 passed up matches the three slots added in addMachineSlots.
        super(GalririaMenus.CENTRIFUGE.get(), containerId, playerInventory, blockEntity, 3);
        // Progress travels as a rounded percent, so a fraction of 0.537 syncs as 54 and progress()
        // gives back 0.54.
        data = new MachineData(1, blockEntity.getLevel() != null && blockEntity.getLevel().isClientSide,
            i -> Math.round(blockEntity.progressFraction() * 100));
        addDataSlots(data);
    }

    /** Cycle progress 0..1 for the processing arrow. */
    public float progress() {
        return data.get(PROGRESS) / 100.0F;
    }

    public CentrifugeMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        this(containerId, playerInventory, resolve(playerInventory, buf, CentrifugeBlockEntity.class));
    }

    @Override
    protected void addMachineSlots(IItemHandler handler) {
        addSlot(handler, 0, 44, 35);
        addSlot(handler, 1, 98, 26);
        addSlot(handler, 2, 98, 44);
    }
}
