package com.galriria.supesmod.item;

import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.registry.GalririaDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Basic Injection — a syringe holding either a power or a blood sample,
 *  stored in the INJECTION_CONTENTS data component. */
public class BasicInjectionItem extends Item {

    public BasicInjectionItem(Item.Properties properties) {
        super(properties);
    }

    private InjectionContents contentsOf(ItemStack stack) {
        // A stack without the component reads as EMPTY, so a fresh syringe carries no data.
        return stack.getOrDefault(GalririaDataComponents.INJECTION_CONTENTS.get(), InjectionContents.EMPTY);
    }

    /** Right-click with an empty syringe draws the user's own blood,
     *  unless the syringe holds a power or the user already has one. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player user, InteractionHand hand) {
        ItemStack stack = user.getItemInHand(hand);
        InjectionContents contents = contentsOf(stack);
        // The client reports success without changing anything. The server decides, so each
        // message is shown only once.
        if (level.isClientSide) return InteractionResultHolder.success(stack);
        // Holding a power, or the user already has one → use the chamber instead.
        if (contents.hasPower() || PowerManager.get(user).isPresent()) {
            user.displayClientMessage(Component.translatable("item.galriria.basic_injection.use_chamber"), true);
            return InteractionResultHolder.pass(stack);
        }
        if (contents.blood()) {
            user.displayClientMessage(Component.translatable("item.galriria.basic_injection.full"), true);
            return InteractionResultHolder.pass(stack);
        }
        // Empty → take a blood sample from yourself.
        user.displayClientMessage(Component.translatable("item.galriria.basic_injection.extracted_blood"), true);
        // The stack returned is always the held one, filled in place or one smaller.
        return InteractionResultHolder.success(giveFilled(user, stack, InjectionContents.ofBlood()));
    }

    /** Fills the held syringe, or splits one filled syringe off a stack
     *  and hands it to the user. */
    private ItemStack giveFilled(Player user, ItemStack held, InjectionContents result) {
        // A single syringe is filled where it is.
        if (held.getCount() <= 1) {
            held.set(GalririaDataComponents.INJECTION_CONTENTS.get(), result);
            return held;
        }
        // From a stack of 3, two empty syringes stay in hand and one filled syringe is split off.
        held.shrink(1);
        ItemStack filled = new ItemStack(this);
        filled.set(GalririaDataComponents.INJECTION_CONTENTS.get(), result);
        // When the inventory is full, the filled syringe is dropped in the world.
        if (!user.getInventory().add(filled)) user.drop(filled, false);
        return held;
    }

    /** Empties the held syringe, or splits one empty syringe off a stack
     *  and hands it to the user. */
    private ItemStack emptyOne(Player user, ItemStack held) {
        if (held.getCount() <= 1) {
            // Removing the component returns the syringe to EMPTY, because contentsOf defaults to
            // it.
            held.remove(GalririaDataComponents.INJECTION_CONTENTS.get());
            return held;
        }
        held.shrink(1);
        ItemStack empty = new ItemStack(this);
        if (!user.getInventory().add(empty)) user.drop(empty, false);
        return held;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        InjectionContents contents = contentsOf(stack);
        if (contents.hasPower()) {
            // An unknown power id is shown as its raw text; an absent id becomes an empty string.
            Component name = Power.byId(contents.powerId().orElse(""))
                .map(p -> Component.translatable(p.nameKey()))
                .orElse(Component.literal(contents.powerId().orElse("")));
            tooltip.add(
                Component.translatable("item.galriria.basic_injection.tooltip.power", name).withStyle(
                    ChatFormatting.LIGHT_PURPLE
                )
            );
        } else if (contents.blood()) {
            tooltip.add(
                Component.translatable("item.galriria.basic_injection.tooltip.blood").withStyle(ChatFormatting.RED)
            );
        } else {
            tooltip.add(
                Component.translatable("item.galriria.basic_injection.tooltip.empty").withStyle(ChatFormatting.GRAY)
            );
        }
        super.appendHoverText(stack, ctx, tooltip, flag);
    }
}
