/*
 * A plain item with no overrides; all its effect comes from code that finds it where it is worn.
 */
package com.galriria.supesmod.item;

import net.minecraft.world.item.Item;

/** The kryptonite ring: worn in its own Curios slot, where RingSlots looks for it. */
public class KryptoniteRingItem extends Item {
    public KryptoniteRingItem(Properties props) {
        super(props);
    }
}
