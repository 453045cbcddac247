// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * The vanilla item data the mod reads or sets, each registered as minecraft:<lower-case name>.
 * Those with a codec (custom data and name, dye, enchantments, potion, the glint flag) are saved
 * with a stack and can be given with /give; the others are not.
 */
public final class DataComponents {
    private DataComponents() {
    }

    /**
     * In the game, attribute_modifiers, profile, tool and trim also have codecs, so they are saved
     * and can be given; here they have none.
     */
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", DataComponentType.builder());
    /**
     * No type here sets a stream codec, though the game sends all of these components to clients.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", DataComponentType.<CustomData>builder().persistent(CustomData.CODEC));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", DataComponentType.<Component>builder().persistent(ComponentSerialization.FLAT_CODEC));
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color", DataComponentType.<DyedItemColor>builder().persistent(DyedItemColor.CODEC));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", DataComponentType.<ItemEnchantments>builder().persistent(ItemEnchantments.CODEC));
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override", DataComponentType.<Boolean>builder().persistent(Codec.BOOL));
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", DataComponentType.<PotionContents>builder().persistent(PotionContents.CODEC));
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile", DataComponentType.builder());
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", DataComponentType.<ItemEnchantments>builder().persistent(ItemEnchantments.CODEC));
    public static final DataComponentType<Tool> TOOL = register("tool", DataComponentType.builder());
    public static final DataComponentType<ArmorTrim> TRIM = register("trim", DataComponentType.builder());

    private static <T> DataComponentType<T> register(String name, DataComponentType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name), builder.build());
    }
}
