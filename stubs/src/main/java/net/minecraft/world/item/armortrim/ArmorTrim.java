// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorMaterial;

/** A trim on a piece of armour: its material and pattern, and the textures they give. */
public record ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {
    /**
     * The armour argument is ignored here; the game picks a darker palette when the trim and
     * armour share a material.
     */
    public ResourceLocation outerTexture(Holder<ArmorMaterial> armor) {
        return texture("trims/models/armor/");
    }

    public ResourceLocation innerTexture(Holder<ArmorMaterial> armor) {
        return texture("trims/models/armor/leggings_");
    }

    private ResourceLocation texture(String prefix) {
        ResourceLocation id = pattern.value().assetId();
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), prefix + id.getPath() + "_" + material.value().assetName());
    }
}
