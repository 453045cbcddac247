package com.galriria.supesmod.item;

import com.galriria.supesmod.power.GalririaRules;
import com.galriria.supesmod.registry.GalririaDataComponents;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * One piece of an Iron Suit.
 *
 * <p>Set-bonus abilities key on the <em>whole ensemble</em>
 * ({@link IronSuit#worn}), so a mismatched piece silences the lot.
 */
public class IronSuitItem extends ArmorItem implements SkinSuit {

    private final IronSuit suit;

    public IronSuitItem(Holder<ArmorMaterial> material, Type type, IronSuit suit, Properties properties) {
        // Max damage scales from the piece type's durability with a multiplier of 30.
        super(material, type, properties.durability(type.getDurability(30)));
        this.suit = suit;
    }

    /** No damage unless suit durability is enabled; even then a piece never breaks. */
    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<Item> onBroken) {
        // Returning 0 means no durability is used.
        if (!GalririaRules.suitDurability()) return 0;
        // Capped one short of the maximum. With max 480, damage 478 and amount 5, only 1 is
        // applied, leaving 479. The max(0, ...) keeps the result non-negative once that point is
        // reached.
        return Math.max(0, Math.min(amount, stack.getMaxDamage() - 1 - stack.getDamageValue()));
    }

    public IronSuit suit() {
        return suit;
    }

    @Override
    public String skinId() {
        return suit.id();
    }

    @Override
    public boolean opens() {
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // If the suit key has no translation, the fallback reads "Mark " plus the id after its
        // underscore: "mark_7" gives "Mark 7".
        tooltip.add(Component.translatable("item.galriria.suit.variant", Component.translatableWithFallback(
                        "suit.galriria." + suit.id(),
                        "Mark " + suit.id().substring(suit.id().indexOf('_') + 1)))
                .withStyle(ChatFormatting.GRAY));
        // which power source the suit needs
        tooltip.add(Component.translatable(suit.lex()
                        ? "item.galriria.suit.kryptonite_core"
                        : suit.newElement()
                                ? "item.galriria.suit.needs_new_reactor"
                                : "item.galriria.suit.needs_reactor")
                .withStyle(suit.lex() ? ChatFormatting.GREEN : ChatFormatting.DARK_AQUA));
        // the name of the player this piece is bound to, if any
        String owner = stack.get(GalririaDataComponents.SUIT_OWNER_NAME.get());
        // An empty name counts as unbound, matching the owner check in IronSuit.worn.
        if (owner != null && !owner.isEmpty()) {
            tooltip.add(Component.translatable("item.galriria.suit.bound", owner)
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
