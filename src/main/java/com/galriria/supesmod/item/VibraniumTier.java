/*
 * Supplies one shared tool tier whose stats are fixed constants: each getter returns a literal,
 * block drops follow the Netherite tag, and repairs take vibranium ingots.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.registry.GalririaItems;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

/**
 * Tool tier for vibranium gear: more uses than Netherite, Netherite's
 * block drops, repaired with vibranium ingots.
 */
public final class VibraniumTier implements Tier {

    /**
     * The only instance, since the constructor is private; every vibranium tool built on this tier
     * shares it.
     */
    public static final VibraniumTier INSTANCE = new VibraniumTier();

    private VibraniumTier() {
    }

    @Override
    public int getUses() {
        return 2540;
    }

    @Override
    public float getSpeed() {
        return 9.0F;
    }

    @Override
    public float getAttackDamageBonus() {
        return 5.0F;
    }

    @Override
    public TagKey<Block> getIncorrectBlocksForDrops() {
        // Reusing the Netherite tag means this tier gets drops from exactly the blocks a Netherite
        // tool does.
        return BlockTags.INCORRECT_FOR_NETHERITE_TOOL;
    }

    @Override
    public int getEnchantmentValue() {
        return 15;
    }

    @Override
    public Ingredient getRepairIngredient() {
        return Ingredient.of(GalririaItems.VIBRANIUM_INGOT.get());
    }
}
