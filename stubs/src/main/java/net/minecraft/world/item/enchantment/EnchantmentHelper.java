// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import java.util.Optional;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.enchanting.GetEnchantmentLevelEvent;

/** Reading and changing a stack's enchantments (an enchanted book keeps them as stored enchantments). */
public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    /**
     * The level of the game's enchantment under that key on the stack, as the game reads it where
     * it applies one (attack damage, mining speed): after NeoForge's GetEnchantmentLevelEvent,
     * whose listeners may raise it. 0 when the level's registries have no such enchantment.
     */
    public static int getItemEnchantmentLevel(Level level, ResourceKey<Enchantment> key, ItemStack stack) {
        Optional<HolderLookup.RegistryLookup<Enchantment>> lookup = level.registryAccess().lookup(Registries.ENCHANTMENT);
        Optional<Holder.Reference<Enchantment>> enchantment = lookup.flatMap(l -> l.get(key));
        if (enchantment.isEmpty()) return 0;
        ItemEnchantments.Mutable levels = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        levels.set(enchantment.get(), stack.getEnchantments().getLevel(enchantment.get()));
        NeoForge.EVENT_BUS.post(new GetEnchantmentLevelEvent(stack, levels, enchantment.get(), lookup.get()));
        return levels.getLevel(enchantment.get());
    }

    public static ItemEnchantments updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> change) {
        DataComponentType<ItemEnchantments> type = stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
        ItemEnchantments.Mutable levels = new ItemEnchantments.Mutable(stack.getOrDefault(type, ItemEnchantments.EMPTY));
        change.accept(levels);
        ItemEnchantments out = levels.toImmutable();
        stack.set(type, out);
        return out;
    }
}
