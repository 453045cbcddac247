// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Reading and changing a stack's enchantments (an enchanted book keeps them as stored enchantments). */
public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    public static ItemEnchantments updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> change) {
        DataComponentType<ItemEnchantments> type = stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
        ItemEnchantments.Mutable levels = new ItemEnchantments.Mutable(stack.getOrDefault(type, ItemEnchantments.EMPTY));
        change.accept(levels);
        ItemEnchantments out = levels.toImmutable();
        stack.set(type, out);
        return out;
    }
}
