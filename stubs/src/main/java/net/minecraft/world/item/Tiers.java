// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

/** The game's tool materials. */
public enum Tiers implements Tier {
    /**
     * Only four materials exist in this stub; the game's Tiers also has WOOD and STONE.
     */
    IRON("iron", 250, 6.0F, 2.0F, 14),
    DIAMOND("diamond", 1561, 8.0F, 3.0F, 10),
    GOLD("gold", 32, 12.0F, 0.0F, 22),
    NETHERITE("netherite", 2031, 9.0F, 4.0F, 15);

    private final TagKey<Block> incorrect;
    private final int uses;
    private final float speed;
    private final float damage;
    private final int enchantmentValue;

    Tiers(String name, int uses, float speed, float damage, int enchantmentValue) {
        this.incorrect = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("incorrect_for_" + name + "_tool"));
        this.uses = uses;
        this.speed = speed;
        this.damage = damage;
        this.enchantmentValue = enchantmentValue;
    }

    @Override
    public int getUses() {
        return uses;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public float getAttackDamageBonus() {
        return damage;
    }

    @Override
    public TagKey<Block> getIncorrectBlocksForDrops() {
        return incorrect;
    }

    @Override
    public int getEnchantmentValue() {
        return enchantmentValue;
    }

    /** Each material is mended with its ingot or gem. */
    @Override
    public Ingredient getRepairIngredient() {
        switch (this) {
            case IRON: return Ingredient.of(Items.IRON_INGOT);
            case DIAMOND: return Ingredient.of(Items.DIAMOND);
            case GOLD: return Ingredient.of(Items.GOLD_INGOT);
            case NETHERITE: return Ingredient.of(Items.NETHERITE_INGOT);
            default: return Ingredient.EMPTY;
        }
    }
}
