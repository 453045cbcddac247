/*
 * Links a mixer block entity to its screen with four machine slots and one synced progress int.
 * Slots 0 to 2 are stacked in one column at x 30, and slot 3 sits alone at x 120.
 */
package com.galriria.supesmod.menu;

import com.galriria.supesmod.block.entity.MixerBlockEntity;
import com.galriria.supesmod.registry.GalririaMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Screen/server bridge for the mixer: four machine slots plus the
 * progress value the screen draws as a gauge fill.
 */
public class MixerMenu extends MachineMenu {

    public static final int PROGRESS = 0;

    private final MachineData data;

    public MixerMenu(int containerId, Inventory playerInventory, MixerBlockEntity blockEntity) {
        // The 4 passed up must match the four addSlot calls in addMachineSlots.
        super(GalririaMenus.MIXER.get(), containerId, playerInventory, blockEntity, 4);
        // Progress is rounded to a whole percent, e.g. 0.996 becomes 100, so the gauge can read
        // full slightly before the cycle ends.
        data = new MachineData(1, blockEntity.getLevel() != null && blockEntity.getLevel().isClientSide,
            i -> Math.round(blockEntity.progressFraction() * 100));
        addDataSlots(data);
    }

    /** Cycle progress 0..1 for the gauge fill. */
    public float progress() {
        return data.get(PROGRESS) / 100.0F;
    }

    public MixerMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        this(containerId, playerInventory, resolve(playerInventory, buf, MixerBlockEntity.class));
    }

    @Override
    protected void addMachineSlots(IItemHandler handler) {
        addSlot(handler, 0, 30, 17);
        addSlot(handler, 1, 30, 35);
        addSlot(handler, 2, 30, 53);
        addSlot(handler, 3, 120, 35);
    }
}
