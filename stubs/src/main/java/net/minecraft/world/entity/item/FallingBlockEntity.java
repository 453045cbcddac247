// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A block that falls. It leaves its place as air, falls, and where it lands it becomes the
 * block again (or, if that place is taken, drops as an item when dropItem is set). After 600
 * ticks in the air it gives up the same way.
 */
public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.STONE.defaultBlockState();
    public int time;
    public boolean dropItem = true;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    /** Takes the block at the position out of the level and makes it fall from there. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(EntityType.FALLING_BLOCK, level);
        entity.blockState = state;
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        entity.setOldPosAndRot();
        // Always air here, while the game leaves the block's fluid behind, such as water for a
        // waterlogged block.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(entity);
        return entity;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public void tick() {
        super.tick();
        time++;
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x, motion.y - getGravity(), motion.z);
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (level().isClientSide) return;
        if (onGround()) {
            BlockPos at = blockPosition();
            if (level().getBlockState(at).canBeReplaced()) level().setBlock(at, blockState, 3);
            else if (dropItem) spawnAtLocation(new ItemStack(blockState.getBlock()));
            discard();
        } else if (time > 600) {
            if (dropItem) spawnAtLocation(new ItemStack(blockState.getBlock()));
            discard();
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only the block's id is saved, so its properties come back as defaults on reading, while
        // the game stores the full block state.
        tag.putString("Block", String.valueOf(BuiltInRegistries.BLOCK.getKey(blockState.getBlock())));
        tag.putInt("Time", time);
        tag.putBoolean("DropItem", dropItem);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Block"));
        if (id != null && BuiltInRegistries.BLOCK.containsKey(id)) blockState = BuiltInRegistries.BLOCK.get(id).defaultBlockState();
        time = tag.getInt("Time");
        dropItem = tag.getBoolean("DropItem");
    }
}
