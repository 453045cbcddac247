// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;

/** Client-side helpers the game's renderers call, which mods can also use. */
public final class ClientHooks {

    private ClientHooks() {}

    /** The model worn armour is drawn with: the stand-in has no custom armour models, so the default. */
    public static Model getArmorModel(LivingEntity entity, ItemStack itemStack, EquipmentSlot slot,
            HumanoidModel<?> _default) {
        return _default;
    }

    /** The texture of one layer of worn armour. */
    public static ResourceLocation getArmorTexture(Entity entity, ItemStack armor, ArmorMaterial.Layer layer,
            boolean innerModel, EquipmentSlot slot) {
        // Ignores the item; NeoForge first asks the item for its own armour texture.
        return layer.texture(innerModel);
    }
}
