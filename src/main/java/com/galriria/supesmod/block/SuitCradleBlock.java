/*
 * Builds a two-block cradle out of two states of the same block, told apart by PART, with FACING
 * and WALL fixing its orientation. Placement uses toward to check that the second cell has room,
 * and setPlacedBy then fills that cell with an EXTENSION copy of the state. Removing either half
 * removes the other and spills the contents of the MAIN block entity. A click on either half is
 * routed to the MAIN position, where the SuitCradleBlockEntity either hands over a finished suit
 * or opens its screen. The block entity ticks on both client and server.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.block.entity.SuitCradleBlockEntity;
import com.galriria.supesmod.registry.GalririaBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The suit cradle, two blocks long. Placed against a wall it stands upright, facing out of the
 * wall; placed on the floor it lies along the placer's view. The MAIN part holds the block entity;
 * the other part passes clicks on to it.
 */
public class SuitCradleBlock extends BaseEntityBlock {

    /** Which of the cradle's two blocks this is. */
    public enum Part implements StringRepresentable {
        MAIN, EXTENSION;

        @Override
        public String getSerializedName() {
            // Locale.ROOT keeps these names the same whatever the system locale, since they are
            // written into block states.
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public static final MapCodec<SuitCradleBlock> CODEC = simpleCodec(SuitCradleBlock::new);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * True for a cradle standing against a wall; the second block then sits above it rather than
     * along FACING.
     */
    public static final BooleanProperty WALL = BooleanProperty.create("wall");
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

    public SuitCradleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Placement replaces FACING and WALL; PART stays MAIN, so the block the player places is
        // always the MAIN part.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(WALL, false).setValue(PART, Part.MAIN));
    }

    @Override
    protected MapCodec<? extends SuitCradleBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, WALL, PART);
    }

    /**
     * The direction from this part to the other one: up a wall cradle, or along FACING on the
     * floor, from the MAIN part; the opposite from the other part.
     */
    public static Direction toward(BlockState state) {
        // Example: a floor cradle facing east gives east from MAIN and west from EXTENSION. A wall
        // cradle goes up from MAIN and down from EXTENSION, and its FACING plays no part.
        Direction along = state.getValue(WALL) ? Direction.UP : state.getValue(FACING);
        return state.getValue(PART) == Part.MAIN ? along : along.getOpposite();
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A side face clicked means a wall; the cradle then faces out of it.
        Direction face = context.getClickedFace();
        // Clicking a top or bottom face gives a floor cradle, which is turned by the placer's
        // horizontal view instead.
        boolean wall = face.getAxis().isHorizontal();
        BlockState state = defaultBlockState()
                .setValue(FACING, wall ? face : context.getHorizontalDirection())
                .setValue(WALL, wall);
        // The state is still MAIN here, so toward gives the MAIN-to-EXTENSION step: up for a wall
        // cradle, along FACING on the floor.
        BlockPos other = context.getClickedPos().relative(toward(state));
        // No room for the second block means no cradle.
        return context.getLevel().getBlockState(other).canBeReplaced(context) ? state : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The EXTENSION copies FACING and WALL, so toward from it points back to MAIN. The room
        // was checked only at placement, and this call overwrites whatever is in that cell.
        level.setBlock(pos.relative(toward(state)), state.setValue(PART, Part.EXTENSION), Block.UPDATE_ALL);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a real removal counts: a change to another state of this same block keeps both
        // halves, and the client does nothing.
        if (!state.is(newState.getBlock()) && !level.isClientSide) {
            // A finished suit left on the bed spills before the block entity goes.
            if (level.getBlockEntity(pos) instanceof SuitCradleBlockEntity be) {
                be.drops();
            }
            // The other half goes too, without a second drop.
            BlockPos other = pos.relative(toward(state));
            if (level.getBlockState(other).is(this)) {
                // Removing the partner runs this method again for it. Because this half is already
                // gone by then, the is(this) check ends the chain after one step. Breaking the
                // EXTENSION therefore reaches the MAIN's drops through the MAIN's own run.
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
        // A click on the EXTENSION steps across to MAIN; a click on MAIN uses its own position.
        BlockPos main = state.getValue(PART) == Part.MAIN ? pos : pos.relative(toward(state));
        // A finished suit is collected; otherwise the cradle's screen opens.
        if (player instanceof ServerPlayer sp && level.getBlockEntity(main) instanceof SuitCradleBlockEntity be) {
            if (be.readyToCollect()) {
                be.collect(sp);
            } else {
                be.open(sp);
            }
        }
        // CONSUME is returned even when no block entity was found at MAIN.
        return InteractionResult.CONSUME;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only MAIN gets a block entity, which is why every lookup goes through the MAIN position.
        return state.getValue(PART) == Part.MAIN ? new SuitCradleBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client runs its own copy of the count so the progress bar moves between syncs.
        return createTickerHelper(type, GalririaBlockEntities.SUIT_CRADLE.get(), level.isClientSide
                ? (lvl, pos, st, be) -> SuitCradleBlockEntity.clientTick(lvl, pos, st, be)
                : (lvl, pos, st, be) -> SuitCradleBlockEntity.serverTick(lvl, pos, st, be));
    }
}
