/*
 * Makes a two-high stand out of LOWER and UPPER states of one block, with FACING turned toward the
 * placer. Placement needs a replaceable cell above, and setPlacedBy fills that cell with the UPPER
 * copy. A click on either half resolves to the lower position, where the SuitStandBlockEntity
 * lives. A crouching click swaps armour through it, and a plain click opens a SuitStandMenu on it.
 * Breaking either half spills the stand's contents and removes its partner.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.block.entity.SuitStandBlockEntity;
import com.galriria.supesmod.menu.SuitStandMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The suit stand, two blocks high and facing its placer. The lower half holds the block entity.
 * A click opens the stand's slots; a crouching click swaps armour with it.
 */
public class SuitStandBlock extends BaseEntityBlock {

    public static final MapCodec<SuitStandBlock> CODEC = simpleCodec(SuitStandBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public SuitStandBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Placement changes only FACING, so the placed block is always the LOWER half.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected MapCodec<? extends SuitStandBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The upper half needs room above the clicked spot.
        if (!context.getLevel().getBlockState(context.getClickedPos().above()).canBeReplaced(context)) {
            return null;
        }
        // The opposite of the player's view makes the stand face them; a player looking north gets
        // a stand facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The UPPER copy keeps FACING. The room above was checked only at placement, and this call
        // overwrites that cell.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    private static BlockPos lower(BlockState state, BlockPos pos) {
        // UPPER sits one block above LOWER, so stepping down from it finds the block entity; a
        // LOWER position is returned unchanged.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Skipped when the block stays the same, and on the client.
        if (!state.is(newState.getBlock()) && !level.isClientSide) {
            // The worn set spills before the block entity goes.
            if (level.getBlockEntity(pos) instanceof SuitStandBlockEntity be) {
                be.drops();
            }
            // The other half goes too, without a second drop.
            BlockPos other = state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos.above();
            // Removing the partner runs this method again for it; this half is already gone by
            // then, so the is(this) check ends the chain. Breaking the upper half spills through
            // the lower half's run, since only the lower half holds a block entity.
            if (level.getBlockState(other).is(this)) {
                level.removeBlock(other, false);
            }
        }
        // Runs last, because super removes the block entity that drops() reads.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // Both halves act on the lower half's block entity.
        BlockPos lower = lower(state, pos);
        if (player instanceof ServerPlayer sp && level.getBlockEntity(lower) instanceof SuitStandBlockEntity be) {
            // A crouching click swaps armour at once, with no screen.
            if (sp.isShiftKeyDown()) {
                be.swap(sp);
            } else {
                // The stand is a plain container, so the menu is made here; the client menu reads
                // back the lower half's position.
                sp.openMenu(new SimpleMenuProvider((id, inventory, p) -> new SuitStandMenu(id, inventory, be),
                        Component.translatable("block.galriria.suit_stand")), buf -> buf.writeBlockPos(lower));
            }
        }
        // CONSUME is returned even when nothing was found at the lower position.
        return InteractionResult.CONSUME;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The UPPER half gets no block entity.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new SuitStandBlockEntity(pos, state) : null;
    }
}
