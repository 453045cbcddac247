package com.galriria.supesmod.registry;

import com.galriria.supesmod.item.IronSuit;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The armour materials of the suits.
 *
 * <p>Each material's single layer is named after the material itself.
 */
public final class GalririaArmorMaterials {
    private GalririaArmorMaterials() {}

    /**
     * The "galriria" namespace here matches the one used for each layer's texture id below.
     */
    public static final DeferredRegister<ArmorMaterial> MATERIALS =
        DeferredRegister.create(Registries.ARMOR_MATERIAL, "galriria");

    private static Map<ArmorItem.Type, Integer> defence(int helmet, int chest, int legs, int boots) {
        EnumMap<ArmorItem.Type, Integer> map = new EnumMap<>(ArmorItem.Type.class);
        map.put(ArmorItem.Type.HELMET, helmet);
        map.put(ArmorItem.Type.CHESTPLATE, chest);
        map.put(ArmorItem.Type.LEGGINGS, legs);
        map.put(ArmorItem.Type.BOOTS, boots);
        // BODY has no value of its own and reuses the chest value, so every armour type has an
        // entry.
        map.put(ArmorItem.Type.BODY, chest);
        return map;
    }

    /**
     * The name serves as the registry key and as the layer id "galriria:<name>", so it must be
     * unique. All suits share the iron equip sound and iron-ingot repair.
     */
    private static DeferredHolder<ArmorMaterial, ArmorMaterial> suit(String name, Map<ArmorItem.Type, Integer> defence,
            int enchantability, float toughness, float knockback) {
        return MATERIALS.register(name, () -> new ArmorMaterial(
            defence, enchantability, SoundEvents.ARMOR_EQUIP_IRON,
            () -> Ingredient.of(Items.IRON_INGOT),
            List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("galriria", name))),
            toughness, knockback));
    }

    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MARK_1 =
        suit("mark_1", defence(2, 6, 5, 2), 9, 1, 0);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MARK_2 =
        suit("mark_2", defence(3, 8, 6, 3), 12, 2, 0.05f);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MARK_3 =
        suit("mark_3", defence(4, 9, 7, 4), 15, 3, 0.1f);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MARK_4 =
        suit("mark_4", defence(4, 10, 8, 4), 17, 3.5f, 0.12f);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MARK_5 =
        suit("mark_5", defence(3, 8, 6, 3), 13, 2, 0.05f);

    // The rest of the hero suits.
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> CAPTAIN_AMERICA =
        suit("captain_america", defence(3, 8, 6, 3), 14, 2, 0.08f);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> SPIDER_MAN =
        suit("spider_man", defence(2, 5, 4, 2), 18, 0.5f, 0);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> SUPERMAN =
        suit("superman", defence(0, 8, 6, 3), 20, 3, 0.1f);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> SUPERGIRL =
        suit("supergirl", defence(0, 7, 6, 3), 20, 2.5f, 0.05f);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> FANTASTIC_FOUR =
        suit("fantastic_four", defence(0, 6, 5, 2), 15, 1, 0);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> INVINCIBLE =
        suit("invincible", defence(3, 7, 6, 3), 16, 2, 0.05f);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> WOLVERINE =
        suit("wolverine", defence(2, 6, 5, 2), 12, 1, 0);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> BATMAN =
        suit("batman", defence(3, 7, 6, 3), 15, 2, 0.05f);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> BATMAN_BEYOND =
        suit("batman_beyond", defence(3, 8, 6, 3), 18, 2.5f, 0.1f);

    /**
     * This must be called on the mod event bus before registration, or none of these holders will
     * ever resolve.
     */
    public static void register(IEventBus modEventBus) {
        MATERIALS.register(modEventBus);
    }

    /** The material as a plain holder. */
    public static Holder<ArmorMaterial> of(DeferredHolder<ArmorMaterial, ArmorMaterial> material) {
        // A DeferredHolder already is a Holder, so this only widens the static type.
        return material;
    }

    // ----- Legion: the numbered suits from six up, from one factory ---------
    //
    // Each shares the Mark 4's defence; toughness climbs a little with the number.

    public static final java.util.Map<IronSuit, DeferredHolder<ArmorMaterial, ArmorMaterial>>
        LEGION = new java.util.EnumMap<>(IronSuit.class);

    static {
        // The static block runs after the fields above, in textual order, so MATERIALS exists by
        // the time these register. LEGION iterates in enum order.
        for (IronSuit made : IronSuit.values()) {
            if (made.number() < 6) continue; // the literals above claim 1 to 5
            // Toughness rises by 0.03 per number, e.g. suit 6 gets 3.5 + 0.18 = 3.68 and suit 10
            // gets 3.8. Everything else copies the Mark 4.
            LEGION.put(made, suit(made.id(), defence(4, 10, 8, 4), 17,
                3.5f + made.number() * 0.03f, 0.12f));
        }
    }
}
