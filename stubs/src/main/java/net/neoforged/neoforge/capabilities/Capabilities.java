// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;

/** The capabilities the mod offers and asks for. */
public final class Capabilities {

    private Capabilities() {}

    public static final class EnergyStorage {
        private EnergyStorage() {}

        public static final BlockCapability<IEnergyStorage, Direction> BLOCK = new BlockCapability<>();
        public static final ItemCapability<IEnergyStorage, Void> ITEM = new ItemCapability<>();
    }

    public static final class ItemHandler {
        private ItemHandler() {}

        public static final BlockCapability<IItemHandler, Direction> BLOCK = new BlockCapability<>();
    }
}
