// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event.enchanting;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.bus.api.Event;
import org.jetbrains.annotations.Nullable;

/**
 * Posted when the game asks a stack's enchantment levels (all of them, or one target); the
 * levels listeners leave in the mutable set are the answer.
 */
public class GetEnchantmentLevelEvent extends Event {

    private final ItemStack stack;
    private final ItemEnchantments.Mutable enchantments;
    @Nullable
    private final Holder<Enchantment> targetEnchant;
    private final HolderLookup.RegistryLookup<Enchantment> lookup;

    public GetEnchantmentLevelEvent(ItemStack stack, ItemEnchantments.Mutable enchantments,
            @Nullable Holder<Enchantment> targetEnchant, HolderLookup.RegistryLookup<Enchantment> lookup) {
        this.stack = stack;
        this.enchantments = enchantments;
        this.targetEnchant = targetEnchant;
        this.lookup = lookup;
    }

    public ItemStack getStack() {
        return stack;
    }

    public ItemEnchantments.Mutable getEnchantments() {
        return enchantments;
    }

    @Nullable
    public Holder<Enchantment> getTargetEnchant() {
        return targetEnchant;
    }

    /** Whether the query asks for that enchantment. */
    public boolean isTargetting(ResourceKey<Enchantment> ench) {
        // A null target, meaning every level is queried at once, gives false here, while
        // NeoForge's isTargetting returns true for it.
        return targetEnchant != null && targetEnchant.is(ench);
    }

    /** The enchantment under that key, if the registries have it. */
    public Optional<Holder.Reference<Enchantment>> getHolder(ResourceKey<Enchantment> key) {
        return lookup.get(key);
    }
}
