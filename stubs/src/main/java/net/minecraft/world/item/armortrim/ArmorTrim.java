// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorMaterial;

/** A trim on a piece of armour: its pattern and trim material, and the textures they give. */
public record ArmorTrim(ResourceLocation pattern, ResourceLocation material) {
    public ResourceLocation outerTexture(Holder<ArmorMaterial> armor) {
        return texture("trims/models/armor/", armor);
    }

    public ResourceLocation innerTexture(Holder<ArmorMaterial> armor) {
        return texture("trims/models/armor/leggings_", armor);
    }

    private ResourceLocation texture(String prefix, Holder<ArmorMaterial> armor) {
        return ResourceLocation.fromNamespaceAndPath(pattern.getNamespace(), prefix + pattern.getPath() + "_" + material.getPath());
    }
}
