/*
 * A plain item with no overrides; its crouching-use behaviour rests on other code matching this
 * class.
 */
package com.galriria.supesmod.item;

import net.minecraft.world.item.Item;

/**
 * Loki's sceptre, carried by the Mind Keeper. A crouching use prises out its Mind Stone; that is
 * handled by GalririaEvents, which tells the sceptre by its class.
 */
public class SceptreItem extends Item {
    public SceptreItem(Properties props) {
        super(props);
    }
}
