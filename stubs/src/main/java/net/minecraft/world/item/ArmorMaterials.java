// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.crafting.Ingredient;

/** The game's armour materials. */
public final class ArmorMaterials {
    private ArmorMaterials() {}

    public static final Holder<ArmorMaterial> LEATHER = register("leather", 1, 3, 2, 1, 15, 0.0F, 0.0F, () -> Ingredient.of(Items.LEATHER));
    public static final Holder<ArmorMaterial> IRON = register("iron", 2, 6, 5, 2, 9, 0.0F, 0.0F, () -> Ingredient.of(Items.IRON_INGOT));
    public static final Holder<ArmorMaterial> GOLD = register("gold", 2, 5, 3, 1, 25, 0.0F, 0.0F, () -> Ingredient.of(Items.GOLD_INGOT));
    public static final Holder<ArmorMaterial> DIAMOND = register("diamond", 3, 8, 6, 3, 10, 2.0F, 0.0F, () -> Ingredient.of(Items.DIAMOND));
    public static final Holder<ArmorMaterial> TURTLE = register("turtle", 2, 6, 5, 2, 9, 0.0F, 0.0F, () -> Ingredient.EMPTY);
    public static final Holder<ArmorMaterial> NETHERITE = register("netherite", 3, 8, 6, 3, 15, 3.0F, 0.1F, () -> Ingredient.of(Items.NETHERITE_INGOT));

    private static Holder<ArmorMaterial> register(String name, int helmet, int chest, int legs, int boots, int enchantability,
                                                  float toughness, float knockback, Supplier<Ingredient> repair) {
        Map<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        defense.put(ArmorItem.Type.HELMET, helmet);
        defense.put(ArmorItem.Type.CHESTPLATE, chest);
        defense.put(ArmorItem.Type.LEGGINGS, legs);
        defense.put(ArmorItem.Type.BOOTS, boots);
        // Body armour gets the chestplate's defence here; the game's materials set it apart (iron
        // 5, gold 7, diamond 11).
        defense.put(ArmorItem.Type.BODY, chest);
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        // Every material but leather gets the iron equip sound, and each has one undyed layer. The
        // game's materials have their own sounds, and leather has a dyeable layer plus an overlay.
        return Registry.registerForHolder(BuiltInRegistries.ARMOR_MATERIAL, id, new ArmorMaterial(defense, enchantability,
                name.equals("leather") ? SoundEvents.ARMOR_EQUIP_LEATHER : SoundEvents.ARMOR_EQUIP_IRON, repair,
                List.of(new ArmorMaterial.Layer(id)), toughness, knockback));
    }
}
