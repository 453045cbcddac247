// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

/**
 * How an item is drawn on the client, beyond its model: a custom renderer, armour posing and
 * tints. An item gives its own through Item.initializeClient; others use the defaults.
 */
public interface IClientItemExtensions {

    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};

    /** The item's extensions, asked from the item once. */
    static IClientItemExtensions of(ItemStack stack) {
        return Cache.of(stack.getItem());
    }

    @Nullable
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return null;
    }

    default void setupModelAnimations(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot,
            Model model, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
            float netHeadYaw, float headPitch) {}

    /** The colour an undyed armour layer is tinted with (opaque white: none). */
    default int getDefaultDyeColor(ItemStack stack) {
        return 0xFFFFFFFF;
    }

    /** The tint of one armour layer; 0 skips the layer. */
    default int getArmorLayerTintColor(ItemStack stack, LivingEntity entity, ArmorMaterial.Layer layer, int layerIdx,
            int fallbackColor) {
        return fallbackColor;
    }

    final class Cache {
        private static final Map<Item, IClientItemExtensions> BY_ITEM = new WeakHashMap<>();

        private Cache() {}

        static IClientItemExtensions of(Item item) {
            return BY_ITEM.computeIfAbsent(item, i -> {
                IClientItemExtensions[] found = {DEFAULT};
                i.initializeClient(ext -> found[0] = ext);
                return found[0];
            });
        }
    }
}
