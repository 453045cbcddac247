// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.inventory;

/** Carries a server menu's changes to the client's copy of it. */
public interface ContainerSynchronizer {
    /**
     * The game's synchronizer also sends the initial data, slot changes and the carried stack;
     * this stub only has data changes.
     */
    void sendDataChange(AbstractContainerMenu menu, int index, int value);
}
