// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;

/** An armour material: defence per piece, enchantability, equip sound, repair item, texture layers, toughness and knockback resistance. */
public record ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, Holder<SoundEvent> equipSound,
                            Supplier<Ingredient> repairIngredient, List<Layer> layers, float toughness,
                            float knockbackResistance) {

    public int getDefense(ArmorItem.Type type) {
        return defense.getOrDefault(type, 0);
    }

    /** One texture layer of the armour model. */
    public static final class Layer {
        private final ResourceLocation assetName;

        /**
         * Takes only the asset name; the game's layer also has a suffix added to the texture path
         * and a dyeable flag, which leather uses.
         */
        public Layer(ResourceLocation assetName) {
            this.assetName = assetName;
        }

        /** The armour texture: layer 1 for the outer model, layer 2 for the inner (leggings) one. */
        public ResourceLocation texture(boolean innerModel) {
            return ResourceLocation.fromNamespaceAndPath(assetName.getNamespace(),
                    "textures/models/armor/" + assetName.getPath() + "_layer_" + (innerModel ? 2 : 1) + ".png");
        }
    }
}
