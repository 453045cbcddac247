/*
 * A drinkable item. use starts the drinking animation, and after DRINK_TICKS finishUsingItem, on
 * the server, applies GAMMA_INFUSED for INFUSED_TICKS. Then it uses up one potion and hands back a
 * glass bottle, unless the drinker is a creative player.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.registry.GalririaMobEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * The gamma potion, mixed from a super soldier serum. Drunk like a potion, it leaves the drinker
 * gamma infused and gives the glass bottle back.
 */
public class GammaPotionItem extends Item {
    /** Ticks a drink takes, the same as a potion. */
    private static final int DRINK_TICKS = 32;
    /** Three minutes, a plain potion's length. */
    private static final int INFUSED_TICKS = 3600;

    public GammaPotionItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Starts the use at once; the game calls finishUsingItem only if the player keeps drinking
        // for the full 32 ticks.
        return ItemUtils.startUsingInstantly(level, player, hand);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.DRINK;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return DRINK_TICKS;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // The client gets the stack back unchanged; the effect and the bottle are handled only on
        // the server.
        if (level.isClientSide) return stack;
        // The level is always amplifier 0; only the duration, 3600 ticks, comes from the
        // constants.
        entity.addEffect(new MobEffectInstance(GalririaMobEffects.GAMMA_INFUSED, INFUSED_TICKS, 0));
        // Creative players keep the potion; anyone else drinks one and gets the bottle back.
        if (entity instanceof Player player && player.getAbilities().instabuild) return stack;
        stack.shrink(1);
        ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
        // When the last potion is drunk, the glass bottle becomes the held stack.
        if (stack.isEmpty()) return bottle;
        // With potions left over, a server player gets the bottle in their inventory, or dropped
        // if full; no other drinker receives one.
        if (entity instanceof ServerPlayer player && !player.getInventory().add(bottle)) player.drop(bottle, false);
        return stack;
    }
}
