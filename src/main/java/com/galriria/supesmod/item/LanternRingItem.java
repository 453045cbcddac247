package com.galriria.supesmod.item;

import com.galriria.supesmod.registry.GalririaDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * The Green Lantern power ring. Every colour is the SAME item, differing only
 * by a stored colour component.
 */
public class LanternRingItem extends Item {

    public LanternRingItem(Properties properties) {
        super(properties);
    }

    /**
     * Null when the ring carries no colour component.
     */
    public static String colorOf(ItemStack stack) {
        return stack.get(GalririaDataComponents.LANTERN_COLOR.get());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        String color = colorOf(stack);
        // An uncoloured ring shows no colour line. Otherwise the stored colour goes into the key
        // "lantern.galriria.color.<colour>", so each colour needs its own translation.
        if (color != null) {
            tooltip.add(Component.translatable("item.galriria.lantern_ring.tooltip",
                            Component.translatable("lantern.galriria.color." + color))
                    .withStyle(ChatFormatting.GRAY));
        }
    }
}
