// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/**
 * An item of a tool material; it wears out after the material's uses. A digging tool is fast on,
 * and harvests, the blocks of its "mineable" tag that its material is not too weak for.
 */
public class TieredItem extends Item {
    private final Tier tier;
    @Nullable
    private final TagKey<Block> mineable;

    /**
     * Unlike the game's class, the tier gives the item no enchantment value and no repair
     * ingredient here.
     */
    public TieredItem(Tier tier, Properties properties) {
        this(tier, null, properties);
    }

    TieredItem(Tier tier, @Nullable String mineable, Properties properties) {
        // A durability already set in the properties is kept here, while the game's TieredItem
        // always sets the tier's uses.
        super(properties.maxDamage > 0 ? properties : properties.durability(tier.getUses()));
        this.tier = tier;
        this.mineable = mineable == null ? null : TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("mineable/" + mineable));
    }

    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return mineable != null && state.is(mineable) ? tier.getSpeed() : 1.0F;
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return mineable != null && state.is(mineable) && !state.is(tier.getIncorrectBlocksForDrops());
    }

    /** A weapon's main-hand attack damage (on top of the player's base 1) and attack speed (on top of 4). */
    static ItemAttributeModifiers toolAttributes(Tier tier, float damage, float speed) {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
                        damage + tier.getAttackDamageBonus(), AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID, speed,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .build();
    }
}
