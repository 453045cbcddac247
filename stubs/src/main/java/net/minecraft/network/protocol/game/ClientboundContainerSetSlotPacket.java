// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

/** One slot of an open container, sent to the client (dropped by the stand-in connection). */
public class ClientboundContainerSetSlotPacket implements Packet<ClientGamePacketListener> {
    /**
     * Keeps nothing; the game's stores the ids, the slot and the stack.
     */
    public ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack stack) {
    }
}
