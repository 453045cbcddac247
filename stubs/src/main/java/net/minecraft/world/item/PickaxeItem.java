// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.item.component.ItemAttributeModifiers;

/** A digging tool for the blocks of "mineable/pickaxe". */
public class PickaxeItem extends TieredItem {
    public PickaxeItem(Tier tier, Properties properties) {
        super(tier, "pickaxe", properties);
    }

    public static ItemAttributeModifiers createAttributes(Tier tier, float damage, float speed) {
        return toolAttributes(tier, damage, speed);
    }
}
