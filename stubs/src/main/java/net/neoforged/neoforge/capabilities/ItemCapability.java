// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

/** Something an item stack can offer (an energy store), registered per item. */
public final class ItemCapability<T, C> {

    private final Map<Item, ICapabilityProvider<ItemStack, C, T>> providers = new HashMap<>();

    void register(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        providers.put(item, provider);
    }

    /** What the stack offers, or null. ItemStack.getCapability answers with this. */
    @Nullable
    public T getCapability(ItemStack stack, @Nullable C context) {
        ICapabilityProvider<ItemStack, C, T> provider = providers.get(stack.getItem());
        return provider == null ? null : provider.getCapability(stack, context);
    }
}
