package com.galriria.supesmod.item;

import com.galriria.supesmod.registry.GalririaDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;

/**
 * Dark Matter Sword.
 *
 * Netherite-tier blade that can be AWAKENED (the SWORD_AWAKENED data
 * component); an awakened blade glints. {@link #held} finds an awakened
 * sword in either hand.
 */
public class DarkMatterSwordItem extends SwordItem {

    public DarkMatterSwordItem(Item.Properties properties) {
        // The netherite tier supplies the base damage, speed and durability.
        super(Tiers.NETHERITE, properties);
    }

    public static boolean awakened(ItemStack stack) {
        // An absent component gives null, which counts as not awakened.
        return Boolean.TRUE.equals(stack.get(GalririaDataComponents.SWORD_AWAKENED.get()));
    }

    public static void awaken(ItemStack stack) {
        stack.set(GalririaDataComponents.SWORD_AWAKENED.get(), true);
    }

    /** True when the stack is (any) Dark Matter Sword. */
    public static boolean is(ItemStack stack) {
        // This is true for awakened and dormant blades alike.
        return stack.getItem() instanceof DarkMatterSwordItem;
    }

    /** The awakened sword this entity is holding, or EMPTY — main
     *  hand first. */
    public static ItemStack held(LivingEntity entity) {
        ItemStack main = entity.getMainHandItem();
        // The main hand wins when both hands hold awakened swords.
        if (is(main) && awakened(main)) return main;
        ItemStack off = entity.getOffhandItem();
        if (is(off) && awakened(off)) return off;
        // Returns EMPTY rather than null, so callers can test isEmpty().
        return ItemStack.EMPTY;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Falling back to super keeps the enchantment glint on a dormant blade.
        return awakened(stack) || super.isFoil(stack);
    }

    @Override
    public void appendHoverText(
        ItemStack stack,
        TooltipContext context,
        List<Component> tooltip,
        TooltipFlag flag
    ) {
        if (awakened(stack)) {
            tooltip.add(
                Component.translatable("item.galriria.dark_matter_sword.awake").withStyle(ChatFormatting.GOLD)
            );
        } else {
            tooltip.add(
                Component.translatable("item.galriria.dark_matter_sword.tip").withStyle(ChatFormatting.DARK_GRAY)
            );
        }
    }
}
