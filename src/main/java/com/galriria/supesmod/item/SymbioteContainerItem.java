package com.galriria.supesmod.item;

import com.galriria.supesmod.entity.SymbioteEntity;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.power.SymbioteColor;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaEntities;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The symbiote container: bottle a symbiote entity or a bonded player's
 * symbiote, or empty the bottle on the user to bond the stored blob.
 *
 * <p>The stored blob is carried on the stack ({@link GalririaDataComponents#SYMBIOTE_COLOR},
 * plus {@link GalririaDataComponents#SYMBIOTE_ARACHNID} for an
 * arachnid bond). A stack with no color component is an empty bottle.
 */
public class SymbioteContainerItem extends Item {

    public SymbioteContainerItem(Properties properties) {
        super(properties);
    }

    /** The color id the bottle currently holds, or null when empty. */
    public static String storedColor(ItemStack stack) {
        return stack.get(GalririaDataComponents.SYMBIOTE_COLOR.get());
    }

    /** Whether the stored blob carries the arachnid flag. */
    private static boolean storedArachnid(ItemStack stack) {
        return Boolean.TRUE.equals(stack.get(GalririaDataComponents.SYMBIOTE_ARACHNID.get()));
    }

    /**
     * Using an empty bottle on a symbiote entity bottles it (the entity is
     * consumed); on a player bonded to a symbiote, it extracts that bond.
     * A filled bottle fails on any entity.
     */
    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target,
                                                  InteractionHand hand) {
        // A filled bottle refuses every entity, so a stored blob is never overwritten. FAIL ends
        // the interaction instead of passing it on.
        if (storedColor(stack) != null) {
            return InteractionResult.FAIL;
        }
        if (target instanceof SymbioteEntity symbiote) {
            // The stack, the entity and the effects change only on the server. The client still
            // swings and reports success so the hand animates.
            if (!player.level().isClientSide) {
                fill(player, stack, hand, symbiote.getColor().id(), symbiote.isArachnid());
                ServerLevel server = (ServerLevel) player.level();
                server.sendParticles(ParticleTypes.SQUID_INK, symbiote.getX(), symbiote.getY() + 0.4,
                    symbiote.getZ(), 20, 0.25, 0.25, 0.25, 0.02);
                server.playSound(null, player.blockPosition(), SoundEvents.BOTTLE_FILL,
                    SoundSource.PLAYERS, 1.0F, 1.2F);
                // The entity is removed only after its color and arachnid flag have been copied
                // onto the bottle.
                symbiote.discard();
            }
            player.swing(hand);
            return InteractionResult.sidedSuccess(player.level().isClientSide);
        }
        // Only a player who holds a symbiote bond can be drained. Any other target passes, so the
        // normal interaction still runs.
        if (target instanceof Player other && PowerManager.hasSymbiote(other)) {
            if (!player.level().isClientSide) {
                extract(player, stack, hand, other);
            }
            player.swing(hand);
            return InteractionResult.sidedSuccess(player.level().isClientSide);
        }
        return InteractionResult.PASS;
    }

    /**
     * Air interaction: a full bottle bonds its blob to the user, or releases
     * it as a loose entity when the user can't bond; an empty bottle bottles
     * the user's own symbiote.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        String colorId = storedColor(stack);

        // No color component means the bottle is empty, which is the same test storedColor callers
        // rely on.
        if (colorId == null) {
            // Empty bottle: bottle the user's own blob.
            if (!PowerManager.hasSymbiote(player)) {
                return InteractionResultHolder.pass(stack);
            }
            if (!level.isClientSide) {
                extract(player, stack, hand, player);
            }
            player.swing(hand);
            return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
        }

        if (!level.isClientSide) {
            ServerLevel server = (ServerLevel) level;
            // When the user can't take a bond, the blob is released as a loose entity instead.
            boolean arachnid = storedArachnid(stack);
            if (PowerManager.canBondSymbiote(player)) {
                boolean exosuit = PowerManager.hasPower(player, Power.ARACHNID);
                // A user with the arachnid power always bonds with arachnid skin, even when the
                // bottled blob lacks the flag.
                PowerManager.bondSymbiote(player, colorId, arachnid || exosuit, exosuit);
                server.sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getY() + 1, player.getZ(),
                    20, 0.3, 0.5, 0.3, 0.02);
            } else {
                // An unknown stored color id falls back to black rather than failing the use.
                releaseLoose(server, player, SymbioteColor.byId(colorId).orElse(SymbioteColor.BLACK), arachnid);
            }
            server.playSound(null, player.blockPosition(), SoundEvents.BOTTLE_EMPTY,
                SoundSource.PLAYERS, 1.0F, 0.9F);
            // On either branch a lone bottle has both components cleared, so it reads as an empty
            // bottle afterwards. From a stack of several, one bottle is taken off and returned empty.
            if (stack.getCount() == 1) {
                stack.remove(GalririaDataComponents.SYMBIOTE_COLOR.get());
                stack.remove(GalririaDataComponents.SYMBIOTE_ARACHNID.get());
            } else {
                stack.shrink(1);
                ItemStack empty = new ItemStack(this);
                if (!player.getInventory().add(empty)) {
                    player.drop(empty, false);
                }
            }
        }
        player.swing(hand);
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    /** Spawn the blob in front of the user as a loose symbiote entity. */
    private void releaseLoose(ServerLevel server, Player player, SymbioteColor color, boolean arachnid) {
        SymbioteEntity loose = GalririaEntities.SYMBIOTE.get().create(server);
        // Entity creation may return null, and then nothing is spawned.
        if (loose == null) {
            return;
        }
        loose.setColor(color);
        loose.setArachnid(arachnid);
        // Place it a step and a half ahead of the user, just below eye level.
        Vec3 look = player.getLookAngle();
        // Only the horizontal look components are used, so pitch shortens the reach. Looking level
        // along +X drops the blob 1.5 blocks ahead. At 45 degrees of pitch, look.x is about 0.71,
        // so the drop is about 1.06 blocks ahead.
        double dropX = player.getX() + look.x * 1.5;
        double dropZ = player.getZ() + look.z * 1.5;
        loose.moveTo(dropX, player.getEyeY() - 0.3, dropZ, player.getYRot(), 0.0F);
        // finalizeSpawn runs before addFreshEntity, so spawn setup is done before the entity joins
        // the world.
        loose.finalizeSpawn(server, server.getCurrentDifficultyAt(loose.blockPosition()),
            MobSpawnType.SPAWN_EGG, null);
        server.addFreshEntity(loose);
    }

    /** Remove the bonded player's symbiote and bottle it. */
    private void extract(Player user, ItemStack stack, InteractionHand hand, Player bonded) {
        // Color and skin are read before removal, so the bottle records the bond as it was.
        String colorId = PowerManager.symbioteColor(bonded);
        boolean arachnid = PowerManager.symbioteArachnidSkin(bonded);
        // If removal fails, the bottle stays empty and no effects play.
        if (!PowerManager.removeSymbiote(bonded)) {
            return;
        }
        // A bond with no recorded color is bottled as black.
        fill(user, stack, hand, colorId == null ? "black" : colorId, arachnid);
        ServerLevel server = (ServerLevel) user.level();
        server.sendParticles(ParticleTypes.SQUID_INK, bonded.getX(), bonded.getY() + 1, bonded.getZ(),
            30, 0.3, 0.5, 0.3, 0.02);
        server.playSound(null, bonded.blockPosition(), SoundEvents.BOTTLE_FILL,
            SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    /** Fill the held stack in place; a stacked bottle yields a fresh one. */
    private void fill(Player player, ItemStack held, InteractionHand hand, String colorId, boolean arachnid) {
        // A lone bottle is written in place. Any arachnid flag left from an earlier fill is
        // removed so it does not carry over.
        if (held.getCount() == 1) {
            held.set(GalririaDataComponents.SYMBIOTE_COLOR.get(), colorId);
            if (arachnid) {
                held.set(GalririaDataComponents.SYMBIOTE_ARACHNID.get(), true);
            } else {
                held.remove(GalririaDataComponents.SYMBIOTE_ARACHNID.get());
            }
            return;
        }
        // From a stack of several, one bottle is split off as a new filled stack and the held
        // stack loses one.
        ItemStack container = new ItemStack(this);
        container.set(GalririaDataComponents.SYMBIOTE_COLOR.get(), colorId);
        if (arachnid) {
            container.set(GalririaDataComponents.SYMBIOTE_ARACHNID.get(), true);
        }
        held.shrink(1);
        // If the inventory has no room, the filled bottle is dropped at the player.
        if (!player.getInventory().add(container)) {
            player.drop(container, false);
        }
    }

    /** Tooltip: the stored color, or that the bottle is empty. */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        String colorId = storedColor(stack);
        if (colorId != null) {
            // The translation key is built from the stored id, e.g. "symbiote.galriria.color.black".
            Component label = Component.translatable("symbiote.galriria.color." + colorId);
            String line = storedArachnid(stack)
                ? "item.galriria.symbiote_container.filled_arachnid"
                : "item.galriria.symbiote_container.filled";
            tooltip.add(Component.translatable(line, label).withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.translatable("item.galriria.symbiote_container.empty")
                .withStyle(ChatFormatting.GRAY));
        }
    }
}
