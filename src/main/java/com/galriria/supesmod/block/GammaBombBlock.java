/*
 * Bomb block that arms by scheduling a block tick FUSE ticks ahead. light is the single entry
 * point, used by the item click, by placement into a powered spot and by neighbour power changes.
 * When the scheduled tick fires, tick removes the block and explodes at its centre. It reads
 * GammaConfig at that moment, so a rule change made while the fuse burns still takes effect.
 */
package com.galriria.supesmod.block;

import com.galriria.supesmod.power.GammaConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The gamma bomb. Lit like TNT, by flint and steel, a fire charge or a redstone signal, it blows
 * after a fuse. It breaks blocks only while the gamma bomb destruction rule allows it.
 */
public class GammaBombBlock extends Block {

    /** TNT's fuse, in ticks. */
    private static final int FUSE = 80;
    /** The same strength as Red Hulk's gamma bomb. */
    private static final float POWER = 6.0F;

    public GammaBombBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    private void light(Level level, BlockPos pos) {
        // Only the server schedules the tick and plays the sound. A playSound with a null player
        // on the server is heard by every player nearby.
        if (level.isClientSide) return;
        level.scheduleTick(pos, this, FUSE);
        // Each call plays the primed sound, even when a fuse is already burning.
        level.playSound(null, pos, SoundEvents.TNT_PRIMED, SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Removed first, since an explosion that spares blocks would spare the bomb too.
        level.removeBlock(pos, false);
        // The centre of the block is its coordinates plus 0.5 on each axis, and false means no
        // fire. With NONE the blast still damages and pushes entities but breaks no blocks.
        level.explode(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, POWER, false,
                GammaConfig.bombBreaksBlocks() ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Any other item falls through to useWithoutItem, which this class does not override.
        if (!stack.is(Items.FLINT_AND_STEEL) && !stack.is(Items.FIRE_CHARGE)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        light(level, pos);
        // Flint and steel wears; a fire charge is used up.
        if (stack.is(Items.FLINT_AND_STEEL)) {
            stack.hurtAndBreak(1, player, LivingEntity.getSlotForHand(hand));
        } else {
            stack.consume(1, player);
        }
        // On the client this is SUCCESS, so the arm swings; on the server it is CONSUME.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Only a fresh placement is checked, not a state change of the same block, and a bomb
        // placed next to power lights at once.
        if (!oldState.is(state.getBlock()) && level.hasNeighborSignal(pos)) {
            light(level, pos);
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos,
                                   boolean movedByPiston) {
        // Any neighbour update while powered lights the bomb again, not only the moment power
        // arrives.
        if (level.hasNeighborSignal(pos)) {
            light(level, pos);
        }
    }
}
