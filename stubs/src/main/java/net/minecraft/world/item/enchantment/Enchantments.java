// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the game's enchantments the mod names, and the ones the stand-in applies as the game's data defines them. */
public final class Enchantments {
    private Enchantments() {}

    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> LOOTING = key("looting");
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency");
    public static final ResourceKey<Enchantment> FORTUNE = key("fortune");

    /**
     * For the host: the game's own enchantments that the stand-in applies (Sharpness to attack
     * damage, Efficiency to mining speed, Fortune and Silk Touch to blocks' loot) go into a world's enchantment registry beside the mods' data.
     */
    public static void bootstrap(Registry<Enchantment> registry) {
        // The game's bootstrap registers every enchantment with its effects; only these four are
        // registered here, with the game's supported items, maximum levels and anvil costs but no
        // effects.
        register(registry, SHARPNESS, "#minecraft:enchantable/sharp_weapon", 5, 1);
        register(registry, EFFICIENCY, "#minecraft:enchantable/mining", 5, 1);
        register(registry, FORTUNE, "#minecraft:enchantable/mining_loot", 3, 4);
        register(registry, key("silk_touch"), "#minecraft:enchantable/mining_loot", 1, 8);
    }

    private static void register(Registry<Enchantment> registry, ResourceKey<Enchantment> key, String items, int maxLevel, int anvilCost) {
        Registry.register(registry, key.location(), new Enchantment(items, new Enchantment.EnchantmentDefinition(maxLevel, anvilCost)));
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }
}
