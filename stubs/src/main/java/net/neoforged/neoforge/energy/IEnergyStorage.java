// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.energy;

/** A store of energy (FE) that others can fill and draw from. */
public interface IEnergyStorage {

    /** Adds up to maxReceive; returns how much was (or, simulated, would be) accepted. */
    int receiveEnergy(int maxReceive, boolean simulate);

    /** Takes up to maxExtract; returns how much was (or, simulated, would be) taken. */
    int extractEnergy(int maxExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
