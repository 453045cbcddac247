/*
 * Tank block that counts adamantium ingots in its FILL state and, once it holds FULL of them,
 * starts Wolverine bonding for the server player standing directly on top of it inside a walled
 * enclosure. Clicks with an ingot raise the fill one at a time. An empty-hand click runs the
 * checks in a fixed order and resets the fill to 0 only when bonding actually starts.
 */
package com.galriria.supesmod.block;

import com.galriria.supesmod.power.Wolverine;
import com.galriria.supesmod.registry.GalririaItems;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Adamantium Tank: filled with eight adamantium ingots (right-click with each). Once full,
 * a player standing in the walled tank right-clicks it to begin the bonding, and the
 * tank empties.
 */
public class AdamantiumTankBlock extends Block {

    /**
     * Ingots needed, and also the top of FILL's range of 0 to FULL.
     */
    public static final int FULL = 8;
    public static final IntegerProperty FILL = IntegerProperty.create("fill", 0, FULL);

    public AdamantiumTankBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(FILL, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FILL);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // Any other item falls through to the empty-hand handling below.
        if (!stack.is(GalririaItems.ADAMANTIUM_INGOT.get())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        int fill = state.getValue(FILL);
        if (fill >= FULL) {
            // A full tank refuses more ingots and leaves the stack unchanged.
            return ItemInteractionResult.FAIL;
        }
        // Only the server changes the stack and the block; the client just reports success below.
        if (!level.isClientSide) {
            stack.consume(1, player);
            // Flag 3 updates neighbours and sends the new state to clients; e.g. fill 3 becomes 4
            // and the message reads 4 of 8.
            level.setBlock(pos, state.setValue(FILL, fill + 1), 3);
            level.playSound(null, pos, SoundEvents.BUCKET_EMPTY_LAVA, SoundSource.BLOCKS,
                    1.0F, 1.4F);
            player.displayClientMessage(Component.translatable(
                    "block.galriria.adamantium_tank.fill", fill + 1, FULL), true);
        }
        // SUCCESS on the client, CONSUME on the server.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client always reports success; all checks and effects run on the server.
        if (level.isClientSide || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.SUCCESS;
        }
        // Checks run in this order, and each one stops with a message: tank not full, player not
        // above it, enclosure broken, player already bonded or bonding.
        if (state.getValue(FILL) < FULL) {
            sp.displayClientMessage(Component.translatable(
                    "block.galriria.adamantium_tank.empty", state.getValue(FILL), FULL), true);
            return InteractionResult.CONSUME;
        }
        // The player must stand in the cell directly above the tank.
        if (!sp.blockPosition().equals(pos.above())) {
            sp.displayClientMessage(Component.translatable(
                    "block.galriria.adamantium_tank.step_in"), true);
            return InteractionResult.CONSUME;
        }
        // The tank must be walled in.
        if (!walled(level, pos)) {
            sp.displayClientMessage(Component.translatable(
                    "block.galriria.adamantium_tank.broken"), true);
            return InteractionResult.CONSUME;
        }
        if (Wolverine.adamantium(sp) || Wolverine.bonding(sp)) {
            sp.displayClientMessage(Component.translatable(
                    "block.galriria.adamantium_tank.already"), true);
            return InteractionResult.CONSUME;
        }
        // The fill is cleared before bonding starts, so the eight ingots are spent on this one
        // start.
        level.setBlock(pos, state.setValue(FILL, 0), 3);
        Wolverine.beginBonding(sp);
        return InteractionResult.CONSUME;
    }

    /** At least 14 of the 16 cells around the two levels above the tank must be glass,
     *  tinted glass, iron bars or iron blocks. */
    private static boolean walled(Level level, BlockPos pos) {
        // Counts matching blocks in a 3×3 ring on the two levels above, with the centre column
        // excluded: 8 cells per level, 16 in all.
        int glass = 0;
        for (int dy = 1; dy <= 2; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue; // skip the centre column
                    }
                    BlockState b = level.getBlockState(pos.offset(dx, dy, dz));
                    if (b.is(Blocks.GLASS) || b.is(Blocks.TINTED_GLASS)
                            || b.is(Blocks.IRON_BARS) || b.is(Blocks.IRON_BLOCK)) {
                        glass++;
                    }
                }
            }
        }
        // Needing 14 of 16 allows at most two gaps or other blocks, e.g. a door-sized opening of
        // two stacked cells.
        return glass >= 14;
    }
}
