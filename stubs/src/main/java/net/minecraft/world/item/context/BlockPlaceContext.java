// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Placing a block from a right-click: it goes into the clicked block if that can be replaced,
 * else next to the clicked face.
 */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        // This stub uses the plain canBeReplaced(), while the game asks the block with this
        // context, so slabs or snow layers the held item could add to are not replaced here.
        this.replaceClicked = context.getLevel().getBlockState(context.getClickedPos()).canBeReplaced();
        this.relativePos = replaceClicked ? context.getClickedPos() : context.getClickedPos().relative(context.getClickedFace());
    }

    @Override
    public BlockPos getClickedPos() {
        return relativePos;
    }

    public boolean canPlace() {
        return getLevel().getBlockState(relativePos).canBeReplaced();
    }

    /** The axis direction the player looks along most (by pitch and yaw). */
    public Direction getNearestLookingDirection() {
        if (getPlayer() == null) return Direction.NORTH;
        float pitch = getPlayer().getXRot();
        if (pitch < -45.0F) return Direction.UP;
        if (pitch > 45.0F) return Direction.DOWN;
        return getHorizontalDirection();
    }
}
