/*
 * Extends a slotted machine with an FE buffer that persists and can push power into adjacent
 * blocks. Subclasses supply the capacity and a single rate used for both receive and extract
 * limits. Every real change to the stored amount marks the block dirty. pushToNeighbours is meant
 * to be called from the subclass's tick with a per-side budget.
 */
package com.galriria.supesmod.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;

/** A {@link MachineBlockEntity} that also holds FE. */
public abstract class PoweredMachineBlockEntity extends MachineBlockEntity {

    protected final EnergyStorage energy;

    protected PoweredMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int slots, int energyCapacity, int maxTransfer) {
        super(type, pos, state, slots);
        // The anonymous storage overrides receive and extract so that only non-simulated transfers
        // that actually moved energy call setChanged. Probing with simulate=true never dirties the
        // chunk.
        this.energy = new EnergyStorage(energyCapacity, maxTransfer, maxTransfer) {
            @Override
            public int receiveEnergy(int maxReceive, boolean simulate) {
                int received = super.receiveEnergy(maxReceive, simulate);
                if (received > 0 && !simulate) setChanged();
                return received;
            }

            @Override
            public int extractEnergy(int maxExtract, boolean simulate) {
                int extracted = super.extractEnergy(maxExtract, simulate);
                if (extracted > 0 && !simulate) setChanged();
                return extracted;
            }
        };
    }

    public EnergyStorage getEnergy() {
        return energy;
    }

    /** Fractional charge, 0..1. */
    public float charge() {
        // Charge is computed as stored over capacity, for example 2500 of 10000 gives 0.25. A
        // capacity of zero or less returns 0 rather than dividing by zero.
        int cap = energy.getMaxEnergyStored();
        return cap <= 0 ? 0f : (float) energy.getEnergyStored() / cap;
    }

    /** Pushes stored FE out to any FE-capable neighbour, up to {@code perSide} each. */
    protected void pushToNeighbours(int perSide) {
        // With no level or an empty buffer there is nothing to do. The loop also stops early once
        // the buffer runs dry.
        if (level == null || energy.getEnergyStored() <= 0) return;
        for (Direction dir : Direction.values()) {
            if (energy.getEnergyStored() <= 0) break;
            // Each neighbour is queried on the face that points back at this block, so sided
            // storages see the right side.
            IEnergyStorage target = level.getCapability(Capabilities.EnergyStorage.BLOCK, worldPosition.relative(dir), dir.getOpposite());
            if (target != null && target.canReceive()) {
                // Each side is offered the smaller of the budget and what remains. Only what the
                // neighbour actually accepted is extracted afterwards, so no FE is lost. With
                // perSide 100 and 250 stored, a neighbour taking 60 leaves 190 for the next side.
                int toSend = Math.min(perSide, energy.getEnergyStored());
                int moved = target.receiveEnergy(toSend, false);
                if (moved > 0) energy.extractEnergy(moved, false);
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Energy", energy.getEnergyStored());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Energy")) {
            // Restore the stored amount directly; receive/extract are capped by the transfer rate.
            int saved = Math.max(0, Math.min(tag.getInt("Energy"), energy.getMaxEnergyStored()));
            // The value is clamped to 0..capacity first, so a saved 12000 with a capacity of 10000
            // restores 10000.
            energy.deserializeNBT(registries, IntTag.valueOf(saved));
        }
    }
}
