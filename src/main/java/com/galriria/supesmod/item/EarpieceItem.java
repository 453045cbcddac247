/*
 * A plain item with no behaviour of its own; other code looks for it in the glasses slot.
 */
package com.galriria.supesmod.item;

import net.minecraft.world.item.Item;

/** The Legion earpiece: worn in the glasses slot, where Legion looks for it. */
public class EarpieceItem extends Item {
    public EarpieceItem(Properties props) {
        super(props);
    }
}
