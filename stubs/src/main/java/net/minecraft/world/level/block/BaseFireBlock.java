// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Fire: soul fire over soul sand, plain fire elsewhere. It has no shape to hit. */
public class BaseFireBlock extends Block {
    public BaseFireBlock(Properties properties) {
        super(properties);
    }

    /** The fire that would burn at the place. */
    public static BlockState getState(BlockGetter level, BlockPos pos) {
        // The game also makes soul fire over soul soil, through its soul fire base tag; here only
        // soul sand gives soul fire.
        return level.getBlockState(pos.below()).is(Blocks.SOUL_SAND)
                ? Blocks.SOUL_FIRE.defaultBlockState() : Blocks.FIRE.defaultBlockState();
    }

    /** Fire can go into an empty place that has a solid block below it. */
    public static boolean canBePlacedAt(Level level, BlockPos pos, Direction direction) {
        return level.getBlockState(pos).isAir() && level.getBlockState(pos.below()).isSolid();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }
}
