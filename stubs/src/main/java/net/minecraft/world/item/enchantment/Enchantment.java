// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * An enchantment as its data defines it (read with {@link #DIRECT_CODEC}): the items it goes on
 * ("supported_items": an item id or "#" and an item tag), its highest level and its anvil cost.
 */
public record Enchantment(String supportedItems, EnchantmentDefinition definition) {
    /**
     * The game's codec requires max_level and anvil_cost and also reads description, weight,
     * costs, slots and effects; here both default to 1 and nothing else is read.
     */
    public static final Codec<Enchantment> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("supported_items").forGetter(Enchantment::supportedItems),
            Codec.INT.optionalFieldOf("max_level", 1).forGetter(e -> e.definition().maxLevel()),
            Codec.INT.optionalFieldOf("anvil_cost", 1).forGetter(e -> e.definition().anvilCost())
    ).apply(i, (items, maxLevel, anvilCost) -> new Enchantment(items, new EnchantmentDefinition(maxLevel, anvilCost))));

    /** Whether the stack is one of the supported items. */
    public boolean canEnchant(ItemStack stack) {
        if (supportedItems.startsWith("#")) {
            ResourceLocation tag = ResourceLocation.tryParse(supportedItems.substring(1));
            return tag != null && stack.is(TagKey.<Item>create(Registries.ITEM, tag));
        }
        ResourceLocation id = ResourceLocation.tryParse(supportedItems);
        return id != null && id.equals(net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public record EnchantmentDefinition(int maxLevel, int anvilCost) {
    }
}
