package com.galriria.supesmod.item;

import com.galriria.supesmod.client.MarkFiveCaseRenderer;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/**
 * A Mark 5 armour CASE. Using it deploys the full Mark 5 suit onto the player, storing the armour
 * they wore in the deployed chest piece until the suit is stowed again.
 */
public class MarkFiveCaseItem extends Item {
    /** Length of the fold-in animation, in ticks (~4.2s). */
    public static final int FOLD_TICKS = 84;
    public MarkFiveCaseItem(Properties props) {
        super(props);
    }

    /** True while the deploy fold-in is still playing. */
    public static boolean folding(LivingEntity body) {
        ItemStack chest = body.getItemBySlot(EquipmentSlot.CHEST);
        Long until = chest.get(GalririaDataComponents.SUIT_FOLDING.get());
        // The stored value is the absolute game tick the fold ends. Deployed at tick 1000, it
        // holds 1084, so this is true for ticks 1000 to 1083. A chest stack without the component
        // reads null and never counts as folding.
        return until != null && body.level().getGameTime() < until;
    }

    // ---- Client-only custom renderer for the case ----
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The renderer class is client-only, so the extension is only registered on the client
        // distribution.
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        consumer.accept(new IClientItemExtensions() {
            private MarkFiveCaseRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // Created on first request and then reused for every later render.
                if (renderer == null) renderer = new MarkFiveCaseRenderer();
                return renderer;
            }
        });
    }

    /**
     * This order is the index order of STOWED_ARMOUR. stow() pairs stowed.get(i) with ARMOUR[i],
     * so reordering it would restore armour into the wrong slots.
     */
    private static final EquipmentSlot[] ARMOUR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET};

    private static ItemStack piece(EquipmentSlot s) {
        IronSuitItem it = switch (s) {
            case HEAD -> GalririaItems.MARK_5_HELMET.get();
            case CHEST -> GalririaItems.MARK_5_CHESTPLATE.get();
            case LEGS -> GalririaItems.MARK_5_LEGGINGS.get();
            // The default branch covers FEET; only ARMOUR slots are passed in.
            default -> GalririaItems.MARK_5_BOOTS.get();
        };
        return new ItemStack(it);
    }

    /** True when this armour stack is a Mark 5 piece that was deployed from the case. */
    public static boolean fromCase(ItemStack armour) {
        // Both checks are needed: a Mark 5 piece without SUIT_DEPLOYED is not from a case. A
        // missing flag reads null, which Boolean.TRUE.equals treats as false.
        return armour.getItem() instanceof IronSuitItem s && s.suit() == IronSuit.MARK_5
                && Boolean.TRUE.equals(armour.get(GalririaDataComponents.SUIT_DEPLOYED.get()));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Deployment only changes state on the server; the client gets sidedSuccess for the hand
        // swing.
        if (!level.isClientSide && player instanceof ServerPlayer sp) deploy(sp, held);
        return InteractionResultHolder.sidedSuccess(held, level.isClientSide);
    }

    /** Deploys the case: stores the player's armour on the Mark 5 chest piece and dons the Mark 5. */
    public static void deploy(ServerPlayer player, ItemStack caseStack) {
        List<ItemStack> stowed = new ArrayList<>();
        // Copies are taken before any slot is overwritten. Empty slots are stored as empty stacks,
        // so the list always has four entries in ARMOUR order.
        for (EquipmentSlot s : ARMOUR) stowed.add(player.getItemBySlot(s).copy());
        for (EquipmentSlot s : ARMOUR) player.setItemSlot(s, piece(s));
        // Re-read so the components land on the stack now in the chest slot, which stowWorn() and
        // stow() later read.
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        chest.set(GalririaDataComponents.STOWED_ARMOUR.get(), stowed);
        chest.set(GalririaDataComponents.SUIT_DEPLOYED.get(), true);
        // An absolute end tick: deploying at tick 5000 stores 5084.
        chest.set(GalririaDataComponents.SUIT_FOLDING.get(), player.level().getGameTime() + FOLD_TICKS);
        // consume the case
        caseStack.shrink(1);
        player.displayClientMessage(Component.translatable("suit.galriria.suited_up"), true);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.NETHERITE_BLOCK_PLACE,
                SoundSource.PLAYERS, 1.0F, 1.2F);
        GalririaNetwork.broadcastSuitUp(player, true);
    }

    /**
     * Stows the Mark 5 and restores the player's armour. The suit is returned as a case item, and the
     * stored pieces are put back into the slots the Mark 5 still occupies.
     */
    public static void stow(ServerPlayer player, ItemStack chest) {
        // With no stored list, every slot restores as empty.
        List<ItemStack> stowed = chest.getOrDefault(GalririaDataComponents.STOWED_ARMOUR.get(), List.of());
        chest.remove(GalririaDataComponents.STOWED_ARMOUR.get());
        chest.remove(GalririaDataComponents.SUIT_DEPLOYED.get());
        // Restore armour directly into slots still holding a Mark 5 piece.
        for (int i = 0; i < ARMOUR.length; i++) {
            EquipmentSlot s = ARMOUR[i];
            boolean ourPiece = player.getItemBySlot(s).getItem() instanceof IronSuitItem is
                    && is.suit() == IronSuit.MARK_5;
            // Index i matches the ARMOUR order written by deploy(). A shorter list yields empty
            // for the remaining slots.
            ItemStack restore = i < stowed.size() ? stowed.get(i).copy() : ItemStack.EMPTY;
            if (ourPiece) {
                // Replacing the slot discards the Mark 5 piece that was in it.
                player.setItemSlot(s, restore);
            } else {
                give(player, restore); // slot is occupied by a DIFFERENT item — don't overwrite it
            }
        }
        // remove the chest piece and hand back the case
        chest.setCount(0);
        // Exactly one case comes back per stow.
        give(player, new ItemStack(GalririaItems.MARK_5_CASE.get()));
        player.displayClientMessage(Component.translatable("suit.galriria.stowed"), true);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.NETHERITE_BLOCK_BREAK,
                SoundSource.PLAYERS, 1.0F, 1.3F);
        GalririaNetwork.broadcastSuitUp(player, false);
    }

    /** Adds to inventory, dropping at the player's feet if there's no room. */
    private static void give(ServerPlayer player, ItemStack stack) {
        // Empty stacks are skipped, so empty stored slots hand out nothing.
        if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
    }

    /** Stows the deployed Mark 5 the player is wearing. */
    public static void stowWorn(ServerPlayer player) {
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        // Only case-deployed suits can be stowed; a Mark 5 chest without SUIT_DEPLOYED is ignored.
        if (!fromCase(chest)) return;
        // Only rebuild the case if ALL 4 pieces are still on — otherwise just tell the player.
        if (!whole(player)) {
            player.displayClientMessage(Component.translatable("suit.galriria.case_incomplete"), true);
            return;
        }
        stow(player, chest);
    }

    /** True only when the player wears all four Mark 5 pieces. */
    private static boolean whole(ServerPlayer player) {
        // An empty slot or any non-Mark 5 item fails the check; the pieces need not carry
        // SUIT_DEPLOYED.
        for (EquipmentSlot s : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack worn = player.getItemBySlot(s);
            if (!(worn.getItem() instanceof IronSuitItem is) || is.suit() != IronSuit.MARK_5) return false;
        }
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        tip.add(Component.translatable("item.galriria.mark_5_case.tip").withStyle(ChatFormatting.GRAY));
    }
}
