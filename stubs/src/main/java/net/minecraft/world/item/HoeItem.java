// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.item.component.ItemAttributeModifiers;

/** A digging tool for the blocks of "mineable/hoe". */
public class HoeItem extends TieredItem {
    /**
     * Right-clicking soil tills nothing here, unlike the game's hoe.
     */
    public HoeItem(Tier tier, Properties properties) {
        super(tier, "hoe", properties);
    }

    public static ItemAttributeModifiers createAttributes(Tier tier, float damage, float speed) {
        return toolAttributes(tier, damage, speed);
    }
}
