// Stand-in of the Curios API for galriria: not Curios' code, written from the mod's calls.
package top.theillusivec4.curios.api.type.inventory;

import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** The stacks of a curio slot, settable by position. */
public interface IDynamicStackHandler extends IItemHandlerModifiable {
}
