// Stand-in of the Curios API for galriria: not Curios' code, written from the mod's calls.
package top.theillusivec4.curios.api.type.inventory;

/** The stacks of one curio slot. */
public interface ICurioStacksHandler {

    /**
     * Curios' handler also has cosmetic stacks and slot-count methods; this stub gives only the
     * stacks.
     */
    IDynamicStackHandler getStacks();
}
