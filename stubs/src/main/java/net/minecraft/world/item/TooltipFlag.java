// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item;

/** Whether a tooltip shows the advanced lines. */
public interface TooltipFlag {
    /**
     * The game also has an ADVANCED flag and an isCreative() check, which this stub lacks.
     */
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
