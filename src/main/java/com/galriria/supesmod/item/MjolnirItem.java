/*
 * Gates a hammer item on the holder's KARMA attachment. Using it while sneaking throws it through
 * HammerThrow. A plain use by a worthy player binds an unbound hammer through PowerManager. Every
 * server inventory tick drops it from an unworthy holder. Ownership is a UUID string in the
 * THOR_OWNER data component, and owner() turns a missing value into "", so isBound, boundTo and
 * callable all treat "" as unbound. The tooltip reads the separate THOR_OWNER_NAME component, not
 * the UUID.
 */
package com.galriria.supesmod.item;

import com.galriria.supesmod.power.HammerThrow;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaDataComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Mjolnir — Thor's worthiness-gated hammer. */
public class MjolnirItem extends Item {
    /** Karma required for a hero to be worthy of the hammer. */
    public static final int WORTHY_KARMA = 25;

    public MjolnirItem(Properties props) {
        super(props);
    }

    public static boolean isMjolnir(ItemStack stack) {
        return stack.getItem() instanceof MjolnirItem;
    }

    /** The bound owner's UUID, or {@code ""} if unbound. */
    public static String owner(ItemStack stack) {
        // A missing component becomes "", so no caller needs a null check; a stored "" also counts
        // as unbound.
        String o = stack.get(GalririaDataComponents.THOR_OWNER.get());
        return o == null ? "" : o;
    }

    public static boolean isBound(ItemStack stack) {
        return isMjolnir(stack) && !owner(stack).isEmpty();
    }

    public static boolean boundTo(ItemStack stack, String uuid) {
        return isMjolnir(stack) && uuid.equals(owner(stack));
    }

    /** A hammer the player may summon: unbound, or already theirs. */
    public static boolean callable(ItemStack stack, String uuid) {
        // An unbound hammer is callable for any uuid; one bound to player A is callable only when
        // uuid equals A's string.
        return isMjolnir(stack) && (owner(stack).isEmpty() || uuid.equals(owner(stack)));
    }

    public static boolean isWorthy(Player player) {
        // The comparison is inclusive: karma 25 is worthy, 24 is not.
        return player.getData(GalririaAttachments.KARMA.get()) >= WORTHY_KARMA;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Every effect happens on the server; the client side falls through to pass at the end.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            // The throw is tried before any ownership or worthiness check, so sneaking always
            // takes this branch.
            if (player.isShiftKeyDown()) {
                HammerThrow.throwWeapon(sp);
                // The result reads the hand again after the throw instead of reusing the earlier
                // stack reference.
                return InteractionResultHolder.success(sp.getItemInHand(hand));
            }
            // Any bound hammer passes here, whoever owns it, so a bound hammer is never bound
            // again.
            if (isBound(stack)) return InteractionResultHolder.pass(stack);
            if (!isWorthy(sp)) {
                sp.displayClientMessage(Component.translatable("item.galriria.mjolnir.not_worthy"), true);
                return InteractionResultHolder.pass(stack);
            }
            PowerManager.bindThor(sp, stack);
            // No message is shown when worthyOnly returns true for the player.
            if (!PowerManager.worthyOnly(sp)) sp.displayClientMessage(Component.translatable("power.galriria.thor_gained"), true);
            return InteractionResultHolder.success(sp.getItemInHand(hand));
        }
        return InteractionResultHolder.pass(stack);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level.isClientSide || !(entity instanceof ServerPlayer player)) return;
        // This runs for the stack in any inventory slot on every tick. A copy is dropped and the
        // original is set to count 0, so the hammer leaves the inventory without being duplicated.
        // Ownership is not checked here, so a worthy player who is not the owner keeps it.
        if (!isWorthy(player)) { // unworthy → hammer falls
            player.drop(stack.copy(), false);
            stack.setCount(0);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        // A null or empty name falls to the gray unbound line, even when THOR_OWNER is set.
        String name = stack.get(GalririaDataComponents.THOR_OWNER_NAME.get());
        if (name != null && !name.isEmpty()) {
            tip.add(Component.translatable("item.galriria.mjolnir.bound", name).withStyle(ChatFormatting.GOLD));
        } else {
            tip.add(Component.translatable("item.galriria.mjolnir.unbound").withStyle(ChatFormatting.GRAY));
        }
    }
}
