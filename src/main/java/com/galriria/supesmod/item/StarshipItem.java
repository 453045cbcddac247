/*
 * Spawns a StarshipEntity from the held item when it is used on a block. On the server, useOn
 * places the new entity one block out from the clicked face and copies the item's "Fuel" integer
 * from CUSTOM_DATA and its damage value onto it. It refuses when that space collides, then spawns
 * the entity and consumes the item unless the player is in creative mode. The tooltip reports fuel
 * as a percentage of 1000 and flags the ship as wrecked above 50 damage.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.power.StarshipEntity;
import com.galriria.supesmod.registry.GalririaEntities;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;

/** The Starship item — place it down to spawn a {@link StarshipEntity}. Fuel and damage carry over from the stack. */
public class StarshipItem extends Item {
    /**
     * A durability of 100 makes the stack damageable up to 100, so the entity's damage can be
     * carried on the item's damage value.
     */
    public StarshipItem(Properties props) { super(props.durability(100)); }

    // Fuel stored in the item's CUSTOM_DATA.
    public static int fuel(ItemStack stack) {
        CustomData d = stack.get(DataComponents.CUSTOM_DATA);
        // A stack without custom data, or with no "Fuel" key (getInt gives 0), reads as 0 fuel.
        return d == null ? 0 : d.copyTag().getInt("Fuel");
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // The client returns SUCCESS without spawning anything; only the server builds the entity.
        if (!(ctx.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        // For example, clicking the top face of a block at y=64 targets y=65, and the entity is
        // then centred with +0.5 on x and z.
        BlockPos at = ctx.getClickedPos().relative(ctx.getClickedFace());
        StarshipEntity ship = GalririaEntities.STARSHIP.get().create(level);
        if (ship == null) return InteractionResult.FAIL;
        ItemStack stack = ctx.getItemInHand();
        ship.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                ctx.getPlayer() == null ? 0F : ctx.getPlayer().getYRot(), 0F);
        ship.setFuel(fuel(stack));
        ship.setDamage(stack.getDamageValue());
        // The collision test runs after positioning and before adding the entity, so a blocked
        // spot leaves the stack untouched.
        if (!level.noCollision(ship)) {
            if (ctx.getPlayer() != null) ctx.getPlayer().displayClientMessage(
                    Component.translatable("entity.galriria.starship.no_room"), true);
            return InteractionResult.FAIL;
        }
        level.addFreshEntity(ship);
        // With no player in the context, the item is still consumed; only creative players keep
        // it.
        if (ctx.getPlayer() == null || !ctx.getPlayer().getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        // The fuel is scaled against 1000: 1000 shows 100, 250 shows 25, and 333 rounds to 33.
        lines.add(Component.translatable("item.galriria.starship.fuel", Math.round(fuel(stack) * 100f / 1000f))
                .withStyle(ChatFormatting.GOLD));
        // Damage from 51 up to the 100 maximum adds the red wrecked line.
        if (stack.getDamageValue() > 50)
            lines.add(Component.translatable("item.galriria.starship.wrecked").withStyle(ChatFormatting.RED));
    }
}
