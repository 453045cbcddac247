/*
 * Controller block of the particle accelerator; most of the machine's behaviour is in
 * ParticleAcceleratorBlockEntity. An item click is mapped by chargeOf to a Charge and passed to
 * accept, which decides whether the item is used up. An empty-handed click calls step, and both
 * kinds of click show the returned text on the action bar. FORMED switches rendering over to the
 * block entity, breaking the block calls unform, and the server ticker drives serverTick.
 */
package com.galriria.supesmod.block;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.block.entity.ParticleAcceleratorBlockEntity;
import com.galriria.supesmod.block.entity.ParticleAcceleratorBlockEntity.Charge;
import com.galriria.supesmod.registry.GalririaBlockEntities;
import com.galriria.supesmod.registry.GalririaItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Controller of the particle accelerator. It faces the player who places it, with the iron
 * chamber behind it. Charges go in by clicking it with a dark matter sample or a potion of
 * swiftness, regeneration or strength; an empty-handed click seats or frees the player.
 */
public class ParticleAcceleratorBlock extends BaseEntityBlock {

    /**
     * CODEC recreates the block from its properties only; codec() returns it so that the block
     * type serialises as ParticleAcceleratorBlock.
     */
    public static final MapCodec<ParticleAcceleratorBlock> CODEC = simpleCodec(ParticleAcceleratorBlock::new);
    /**
     * FACING is the six-way property, so the controller can also face up or down.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * FORMED is only given its default of false in this class; here it is read only by
     * getRenderShape.
     */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    /** Only the deck is solid, so the seated player stands in the controller's own cell. */
    private static final VoxelShape DECK = Block.box(0, 0, 0, 16, 1, 16);

    public ParticleAcceleratorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The defaults are north and unformed. getStateForPlacement replaces FACING, so north
        // appears only when a state is built without a placement context.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(FORMED, false));
    }

    @Override
    protected MapCodec<? extends ParticleAcceleratorBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FORMED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getNearestLookingDirection is the direction the player looks along most, so its opposite
        // points back at them. A player looking east places a controller facing west, and one
        // looking down places it facing up.
        return defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite());
    }

    /** The yaw a seated player faces: out of the front. A vertical controller seats them facing south. */
    public static float frontYaw(BlockState state) {
        Direction facing = state.getValue(FACING);
        // toYRot gives south 0, west 90, north 180 and east 270. UP and DOWN have no yaw and would
        // give 270, so the axis check forces 0, which is south.
        return facing.getAxis() == Direction.Axis.Y ? 0f : facing.toYRot();
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Once formed, the block entity's renderer draws the whole machine, as the shell parts are
        // invisible too.
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only collision is the deck. getShape is not overridden, so aiming at the block keeps the
        // inherited outline.
        return DECK;
    }

    /** The charge an item gives, or null if it gives none. */
    @Nullable
    private static Charge chargeOf(ItemStack stack) {
        // The dark matter sample is checked first, so it gives DARK_MATTER without its components
        // being looked at.
        if (stack.is(GalririaItems.DARK_MATTER_SAMPLE.get())) return Charge.DARK_MATTER;
        PotionContents potion = stack.get(DataComponents.POTION_CONTENTS);
        // Items without POTION_CONTENTS give no charge.
        if (potion == null) return null;
        // getAllEffects covers the potion's own effects and any custom ones. The first effect in
        // that order that is speed, regeneration or strength decides, so a mixed potion gives only
        // one charge: regeneration listed before speed gives REGENERATION.
        for (MobEffectInstance effect : potion.getAllEffects()) {
            if (effect.is(MobEffects.MOVEMENT_SPEED)) return Charge.SWIFTNESS;
            if (effect.is(MobEffects.REGENERATION)) return Charge.REGENERATION;
            if (effect.is(MobEffects.DAMAGE_BOOST)) return Charge.STRENGTH;
        }
        // Potions with none of the three effects, such as a water bottle, give null.
        return null;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        Charge charge = chargeOf(stack);
        // Any other item is treated as an empty-handed click.
        if (charge == null) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Only the server changes the machine; the client just returns success, which swings the
        // arm.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ParticleAcceleratorBlockEntity be) {
            // A charge the machine already holds is not used up.
            if (be.accept(charge)) {
                // consume removes one item, except for players with infinite materials, such as
                // those in creative mode, whose stack stays.
                stack.consume(1, player);
            }
            // The status is shown whether or not the charge was taken.
            player.displayClientMessage(be.status(), true);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide) {
            // The client reports success at once, and all changes are made by the server.
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof ParticleAcceleratorBlockEntity be) {
            // step receives the ServerPlayer and returns the text shown on the action bar; nothing
            // is shown when the block entity is missing.
            sp.displayClientMessage(be.step(sp), true);
        }
        // CONSUME is returned even when no block entity matched, so the click ends here.
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A broken controller turns its shell back to iron; FORMED changing on the same block
        // does not count.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof ParticleAcceleratorBlockEntity be) {
            // unform runs before super.onRemove removes the block entity, while it still exists.
            be.unform();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each position gets its own entity, built from the position and the block's current
        // state.
        return new ParticleAcceleratorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // With no client ticker, client copies of the controller never run serverTick.
        if (level.isClientSide) {
            return null;
        }
        // createTickerHelper returns null unless the type is PARTICLE_ACCELERATOR, so the ticker
        // only runs on controller entities.
        return createTickerHelper(type, GalririaBlockEntities.PARTICLE_ACCELERATOR.get(),
                (lvl, pos, st, be) -> ParticleAcceleratorBlockEntity.serverTick(lvl, pos, st, be));
    }
}
