package com.galriria.supesmod.item;

import com.galriria.supesmod.compat.CuriosCompat;

import java.util.Locale;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** An AI personality chip, worn in the ai_chip slot and heard only
 *  while Stark Glasses are worn. */
public enum AiChip {
    JARVIS("jarvis", 0xFF3FA8E8),
    ULTRON("ultron", 0xFFE8281C),
    FRIDAY("friday", 0xFFE8C81E);

    private final String id;
    /** ARGB. */
    private final int colour;

    AiChip(String id, int colour) {
        this.id = id;
        this.colour = colour;
    }

    public String id() { return id; }
    public int colour() { return colour; }
    /**
     * Drops the alpha byte: 0xFF3FA8E8 gives 0x3FA8E8.
     */
    public int rgb() { return this.colour & 0xFFFFFF; }
    public String itemId() { return this.id + "_chip"; }
    public String nameKey() { return "item.galriria." + itemId(); }

    public static AiChip byId(String id) {
        for (AiChip chip : values()) {
            // The lookup ignores the case of the argument; a null id throws, and an id matching no
            // chip returns null.
            if (chip.id.equals(id.toLowerCase(Locale.ROOT))) return chip;
        }
        return null;
    }

    /** The chip in the wearer's ai_chip slot, or null. */
    public static AiChip worn(LivingEntity entity) {
        ItemStack chip = CuriosCompat.inSlot(entity, "ai_chip");
        // Any stack that is not an AiChipItem, an empty slot included, counts as no chip.
        return chip.getItem() instanceof AiChipItem item ? item.chip() : null;
    }

    /** The worn chip, but only while Stark Glasses are worn too. */
    public static AiChip active(LivingEntity entity) {
        return StarkGlassesItem.worn(entity) ? worn(entity) : null;
    }
}
