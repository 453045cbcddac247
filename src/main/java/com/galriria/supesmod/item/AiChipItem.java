/*
 * An item that holds the AiChip it was created with, so other code can ask the item which chip it
 * stands for.
 */
package com.galriria.supesmod.item;

import net.minecraft.world.item.Item;

/** An AI chip item: one per {@link AiChip}, worn in the ai_chip slot. */
public class AiChipItem extends Item {
    private final AiChip chip;

    public AiChipItem(AiChip chip, Properties props) {
        super(props);
        this.chip = chip;
    }

    public AiChip chip() {
        return chip;
    }
}
