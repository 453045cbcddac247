package com.galriria.supesmod.item;

import com.galriria.supesmod.power.GalririaRules;
import com.galriria.supesmod.recipe.WebWingsRecipe;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A hero-suit armor piece. The CHEST piece glides like an elytra when
 * fitted with {@link WebWingsRecipe web wings}, or when it is Batman's
 * chest piece (see {@link #capeGlider}).
 */
public class HeroSuitItem extends ArmorItem implements SkinSuit {

    private final HeroSuit suit;

    /**
     * The type's base is multiplied by the suit's multiplier. For example, a chestplate base of 16
     * times Captain America's 25 gives 400.
     */
    public HeroSuitItem(Holder<ArmorMaterial> material, ArmorItem.Type type, HeroSuit suit, Item.Properties properties) {
        // Durability scales with the suit's multiplier (HeroSuit#durability).
        super(material, type, properties.durability(type.getDurability(suit.durability())));
        this.suit = suit;
    }

    /** With suit durability off, pieces take no wear; otherwise wear is
     *  capped so a piece never breaks. */
    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity,
                                                   Consumer<Item> onBroken) {
        // With the rule off, every hit costs the piece nothing.
        if (!GalririaRules.suitDurability()) return 0;
        // Never let the stack reach full damage → it never breaks.
        return Math.max(0, Math.min(amount, stack.getMaxDamage() - 1 - stack.getDamageValue()));
    }

    public HeroSuit suit() {
        return this.suit;
    }

    @Override
    public String skinId() {
        return this.suit.id();
    }

    /**
     * The == test needs the very stack in the chest slot, not an equal copy, so pieces elsewhere
     * never glide.
     */
    @Override
    public boolean canElytraFly(ItemStack stack, LivingEntity entity) {
        // Fitted web wings on the worn chest piece glide.
        if (WebWingsRecipe.fitted(stack) && entity.getItemBySlot(EquipmentSlot.CHEST) == stack) return true;
        // Batman's worn chest piece glides without wings.
        if (capeGlider(stack) && entity.getItemBySlot(EquipmentSlot.CHEST) == stack) return true;
        return false;
    }

    /** Whether this stack is Batman's chest piece, which glides on its own. */
    public static boolean capeGlider(ItemStack stack) {
        // Only the Batman chestplate passes. Batman Beyond pieces need fitted wings like any other
        // suit.
        return stack.getItem() instanceof HeroSuitItem h
            && h.suit() == HeroSuit.BATMAN
            && h.getType() == ArmorItem.Type.CHESTPLATE;
    }

    /** Whether the wearer has all four Batman Beyond pieces on. */
    public static boolean beyond(LivingEntity e) {
        for (EquipmentSlot slot : new EquipmentSlot[] {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        }) {
            // An empty slot or a piece from any other suit fails at once.
            if (!(e.getItemBySlot(slot).getItem() instanceof HeroSuitItem h)
                || h.suit() != HeroSuit.BATMAN_BEYOND) return false;
        }
        return true;
    }

    @Override
    public boolean elytraFlightTick(ItemStack stack, LivingEntity entity, int flightTicks) {
        // Server-side wear only: one point per second of flight.
        if (!entity.level().isClientSide && flightTicks % 20 == 0) {
            // This wear goes through damageItem above, so it is capped short of breaking, or
            // skipped when the durability rule is off.
            stack.hurtAndBreak(1, entity, EquipmentSlot.CHEST);
        }
        // Returning true keeps the glide going every tick.
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines,
                                TooltipFlag flag) {
        // Name the alternate variant set on the stack, if any.
        String alt = SuitAlt.on(stack);
        // A set alternate id is turned straight into a lang key. With no alternate, the piece's
        // own suit is named.
        lines.add(Component.translatable("item.galriria.suit.variant",
            Component.translatable(alt == null ? suit.nameKey() : "suit.galriria." + alt))
            .withStyle(ChatFormatting.GRAY));
        if (WebWingsRecipe.fitted(stack)) {
            lines.add(Component.translatable("item.galriria.web_wings.fitted").withStyle(ChatFormatting.AQUA));
        }
    }
}
