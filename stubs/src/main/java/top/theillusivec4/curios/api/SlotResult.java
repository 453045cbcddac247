// Stand-in of the Curios API for galriria: not Curios' code, written from the mod's calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

/** A stack found in a curio slot, with the slot. */
public record SlotResult(SlotContext slotContext, ItemStack stack) {
}
