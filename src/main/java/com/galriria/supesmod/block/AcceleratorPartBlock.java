/*
 * Shell block that stands in for an iron block around a particle accelerator controller: it is
 * drawn invisibly, mines and picks like iron, and forwards clicks to a controller block entity
 * found within one block on each axis. Its OPEN state switches the outline and collision between
 * empty and a full cube. When the block is replaced by a different block on the server, it asks
 * ParticleAcceleratorBlockEntity to unform the structure around its position.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.block.entity.ParticleAcceleratorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * An invisible shell block of the 3×3×3 particle accelerator. While {@code OPEN} it has no
 * shape or collision; otherwise it is a full cube.
 */
public class AcceleratorPartBlock extends Block {

    /**
     * Codec built from the properties-only constructor, as returned by codec().
     */
    public static final MapCodec<AcceleratorPartBlock> CODEC = simpleCodec(AcceleratorPartBlock::new);
    /**
     * Reuses the vanilla open property, so the state is stored under the name "open".
     */
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    public AcceleratorPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New shells start closed, so they are solid full cubes until something sets OPEN.
        this.registerDefaultState(this.stateDefinition.any().setValue(OPEN, false));
    }

    @Override
    protected MapCodec<? extends AcceleratorPartBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OPEN);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // INVISIBLE skips drawing any model for this block, whatever its state.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Empty when open, so the shell can't be targeted or outlined then; the collision shape
        // below follows the same rule.
        return state.getValue(OPEN) ? Shapes.empty() : Shapes.block();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(OPEN) ? Shapes.empty() : Shapes.block();
    }

    /** The invisible shell is still see-through for lighting. */
    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // 1.0 means no ambient-occlusion darkening of neighbouring faces, which matches the
        // see-through lighting above.
        return 1.0F;
    }

    /**
     * When this part is removed on the server, any accelerator formed around it is unformed
     * via {@link ParticleAcceleratorBlockEntity#unformAround}.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // state.is(newState.getBlock()) holds when only this block's state changes, such as
        // toggling OPEN, so that change does not unform the accelerator; removal is handled on the
        // server only.
        if (!state.is(newState.getBlock()) && !level.isClientSide) {
            ParticleAcceleratorBlockEntity.unformAround(level, pos);
        }
        // Super is called last so the base removal logic still runs after unforming.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /**
     * The position of an accelerator controller within the 3×3×3 neighbourhood of
     * {@code part}, or null if there is none.
     */
    @Nullable
    private static BlockPos controller(Level level, BlockPos part) {
        // Scans the 27 positions with dx, then dy, then dz running from -1 to 1, including the
        // part itself, and returns the first hit; e.g. a corner shell at (0,0,0) finds a
        // controller at (1,1,1).
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos p = part.offset(dx, dy, dz);
                    if (level.getBlockEntity(p) instanceof ParticleAcceleratorBlockEntity) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Interactions with a shell block are forwarded to the nearby controller, if any.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        BlockPos middle = controller(level, pos);
        if (middle == null) {
            // Leads on to useWithoutItem below, which finds no controller either and passes.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // withPosition moves the hit onto the controller so its handler sees its own position,
        // while the face and hit point stay those of the click on the shell.
        return level.getBlockState(middle).useItemOn(stack, level, player, hand, hit.withPosition(middle));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        BlockPos middle = controller(level, pos);
        if (middle == null) {
            return InteractionResult.PASS;
        }
        return level.getBlockState(middle).useWithoutItem(level, player, hit.withPosition(middle));
    }

    /** The block state this part stands in for: an iron block. */
    public static BlockState wasPlacedAs() {
        // Always the iron block's default state, whatever this block's OPEN value.
        return Blocks.IRON_BLOCK.defaultBlockState();
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Pick-block on the shell yields an iron block item, not this block.
        return new ItemStack(Items.IRON_BLOCK);
    }

    /** Mines at the speed of an iron block. */
    @Override
    public float getDestroyProgress(BlockState state, Player player,
                                    BlockGetter level, BlockPos pos) {
        // Delegates to the iron block state at this position, so mining time follows iron's
        // hardness and the player's tool and effects.
        return Blocks.IRON_BLOCK.defaultBlockState().getDestroyProgress(player, level, pos);
    }
}
