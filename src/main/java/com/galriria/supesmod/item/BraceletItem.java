/*
 * Binds a bracelet to the MARK_7 pieces its user is wearing by writing one shared random id into
 * the BRACELET_LINK component of both. use checks the worn suit first, then does every write, the
 * sound and the message on the server only; the tooltip and glint just test whether a link is
 * present.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.registry.GalririaDataComponents;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Tony's bracelet.
 *
 * Use it with the {@link IronSuit#MARK_7} suit on to bind it: a fresh
 * link id goes onto the bracelet and onto every MARK_7 piece you're
 * wearing. Using it again re-binds with a new link.
 */
public class BraceletItem extends Item {

    public BraceletItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack bracelet = player.getItemInHand(hand);
        // Any other suit reported by IronSuit.worn, or none, refuses; the message is sent only
        // from the server, so it shows once.
        if (IronSuit.worn(player) != IronSuit.MARK_7) {
            if (!level.isClientSide) player.displayClientMessage(Component.translatable("item.galriria.bracelet.need_suit"), true);
            return InteractionResultHolder.fail(bracelet);
        }
        if (!level.isClientSide) {
            // A new UUID on each use, so rebinding replaces the old link on the bracelet and on
            // worn pieces; pieces not worn at the time keep the previous id.
            String link = UUID.randomUUID().toString();
            bracelet.set(GalririaDataComponents.BRACELET_LINK.get(), link);
            for (EquipmentSlot slot : new EquipmentSlot[] {
                    EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET }) {
                ItemStack piece = player.getItemBySlot(slot);
                // Only MARK_7 pieces get the link; other items in the armor slots are left alone.
                if (piece.getItem() instanceof IronSuitItem suit && suit.suit() == IronSuit.MARK_7) {
                    piece.set(GalririaDataComponents.BRACELET_LINK.get(), link);
                }
            }
            level.playSound(null, player.blockPosition(), SoundEvents.LODESTONE_COMPASS_LOCK,
                    SoundSource.PLAYERS, 1f, 1.4f);
            player.displayClientMessage(Component.translatable("item.galriria.bracelet.bound"), true);
        }
        // Succeeds on both sides so the client swings the hand while the server does the binding.
        return InteractionResultHolder.sidedSuccess(bracelet, level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        boolean bound = stack.has(GalririaDataComponents.BRACELET_LINK.get());
        tooltip.add(Component.translatable(bound ? "item.galriria.bracelet.tip_bound" : "item.galriria.bracelet.tip")
                .withStyle(ChatFormatting.AQUA));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // A bound bracelet glints, the same test the tooltip uses.
        return stack.has(GalririaDataComponents.BRACELET_LINK.get());
    }
}
