// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.energy;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;

/**
 * Energy kept in an item stack's data component, so it travels with the stack; the same limits
 * as EnergyStorage apply.
 */
public class ComponentEnergyStorage implements IEnergyStorage {

    protected final ItemStack parent;
    protected final DataComponentType<Integer> energyComponent;
    protected final int capacity;
    protected final int maxReceive;
    protected final int maxExtract;

    /**
     * Accepts only an ItemStack, while NeoForge's constructor takes any MutableDataComponentHolder
     * and also has shorter overloads with one transfer limit or none.
     */
    public ComponentEnergyStorage(ItemStack parent, DataComponentType<Integer> energyComponent, int capacity,
            int maxReceive, int maxExtract) {
        this.parent = parent;
        this.energyComponent = energyComponent;
        this.capacity = capacity;
        this.maxReceive = maxReceive;
        this.maxExtract = maxExtract;
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        if (!canReceive() || toReceive <= 0) return 0;
        int energy = getEnergyStored();
        int received = Math.min(capacity - energy, Math.min(maxReceive, toReceive));
        if (!simulate && received > 0) parent.set(energyComponent, energy + received);
        return received;
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        if (!canExtract() || toExtract <= 0) return 0;
        int energy = getEnergyStored();
        int extracted = Math.min(energy, Math.min(maxExtract, toExtract));
        if (!simulate && extracted > 0) parent.set(energyComponent, energy - extracted);
        return extracted;
    }

    @Override
    public int getEnergyStored() {
        return Math.max(0, Math.min(capacity, parent.getOrDefault(energyComponent, 0)));
    }

    @Override
    public int getMaxEnergyStored() {
        return capacity;
    }

    @Override
    public boolean canExtract() {
        return maxExtract > 0;
    }

    @Override
    public boolean canReceive() {
        return maxReceive > 0;
    }
}
