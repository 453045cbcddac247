/*
 * A TridentItem subclass that adds no behaviour; its being a separate class lets other code tell
 * it apart.
 */
package com.galriria.supesmod.item;

import net.minecraft.world.item.TridentItem;

/**
 * The Atlantean trident: a vanilla trident in all but durability and rarity, which the registry
 * sets, and it counts as a trident for the Atlantean's moves. Its attributes are TridentItem's own
 * createAttributes().
 */
public class AtlanteanTridentItem extends TridentItem {
    public AtlanteanTridentItem(Properties props) {
        super(props);
    }
}
