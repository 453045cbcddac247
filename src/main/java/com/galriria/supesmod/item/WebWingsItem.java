/*
 * A plain item with no overrides; the dyeing and the fitting onto a chestplate are done by recipe
 * code.
 */
package com.galriria.supesmod.item;

import net.minecraft.world.item.Item;

/**
 * A pair of web wings. They take a dye like leather armour, and WebWingsRecipe fits them onto a
 * Spider-Man chestplate in that colour.
 */
public class WebWingsItem extends Item {
    public WebWingsItem(Properties props) {
        super(props);
    }
}
