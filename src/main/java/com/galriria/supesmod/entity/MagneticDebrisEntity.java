package com.galriria.supesmod.entity;

import com.galriria.supesmod.registry.GalririaEntities;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A block or item held in its owner's magnetic field.
 *
 * It orbits the owner until hurled at a point, where it damages everything nearby, or until it
 * joins a ball and follows the ball's centre. When released it drops back as an item.
 */
public class MagneticDebrisEntity extends Entity {

    private static final EntityDataAccessor<BlockState> DATA_BLOCK =
            SynchedEntityData.defineId(MagneticDebrisEntity.class, EntityDataSerializers.BLOCK_STATE);
    private static final EntityDataAccessor<ItemStack> DATA_ITEM =
            SynchedEntityData.defineId(MagneticDebrisEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(MagneticDebrisEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Boolean> DATA_BALL =
            SynchedEntityData.defineId(MagneticDebrisEntity.class, EntityDataSerializers.BOOLEAN);

    // Server-only: the ball centre to move toward (set via ballTo()); null = not set
    private Vec3 ballAt;

    private static final int HOLD = 30 * 60; // 90 s lifetime outside a ball

    private int slot;          // orbit position index
    private int life;
    private Vec3 target; // non-null once hurled
    private boolean landed;

    public MagneticDebrisEntity(EntityType<? extends MagneticDebrisEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true; // no block collision; moved directly each tick
    }

    public MagneticDebrisEntity(Level level, Player owner, BlockState block,
                                ItemStack item, Vec3 at, int slot) {
        // The type constructor runs first, so noPhysics is already set.
        this(GalririaEntities.MAGNETIC_DEBRIS.get(), level);
        this.entityData.set(DATA_BLOCK, block);
        // Copied so later changes to the caller's stack do not alter what this debris drops.
        this.entityData.set(DATA_ITEM, item.copy());
        this.entityData.set(DATA_OWNER, Optional.of(owner.getUUID()));
        this.slot = slot;
        setPos(at.x, at.y, at.z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_BLOCK, Blocks.AIR.defaultBlockState());
        builder.define(DATA_ITEM, ItemStack.EMPTY);
        builder.define(DATA_OWNER, Optional.empty());
        builder.define(DATA_BALL, false);
    }

    /** Whether this debris has joined the ball. */
    public boolean inBall() { return this.entityData.get(DATA_BALL); }
    /**
     * One-way. Nothing here clears the flag, and ball debris never expires by time.
     */
    public void joinBall() { this.entityData.set(DATA_BALL, true); }
    /**
     * Neither synced nor saved. Until it is set, ball debris does not move on the server.
     */
    public void ballTo(Vec3 at) { this.ballAt = at; }

    /** Release and drop as an item. */
    public void land() { fall(); }

    public BlockState block() { return this.entityData.get(DATA_BLOCK); }
    public ItemStack item() { return this.entityData.get(DATA_ITEM); }
    public Optional<UUID> owner() { return this.entityData.get(DATA_OWNER); }
    public boolean thrown() { return this.target != null; }

    /**
     * Has no effect while in a ball, since the ball branch returns before the hurl is read.
     */
    public void hurl(Vec3 at) { this.target = at; }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // the server moves us; glide there rather than teleporting
            var m = getDeltaMovement();
            // The server syncs its delta movement, so the client glides along the same step.
            setPos(getX() + m.x, getY() + m.y, getZ() + m.z);
            return;
        }

        var owner = owner().map(this.level()::getPlayerByUUID).orElse(null);
        // life only counts while the owner is present, because the || short-circuits. 1800 ticks
        // is 90 s at 20 ticks per second.
        if (owner == null || ++life > HOLD && !inBall()) {
            // owner gone or hold expired: drop
            fall();
            return;
        }
        if (inBall()) {
            // In a ball: only follow the ball centre
            if (ballAt != null) {
                Vec3 to = ballAt.subtract(position());
                double len = to.length();
                // Moves at most 1.4 blocks per tick. A closer point is reached exactly, so it
                // settles on the centre rather than overshooting.
                Vec3 v = (len <= 1.4 || len < 1.0E-4) ? to : to.normalize().scale(1.4);
                setDeltaMovement(v);
                setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
            }
            return;
        }
        Vec3 want;
        double speed;
        if (target != null) {
            want = this.target;
            speed = 2.2; // the hurl
        } else {
            // orbit the owner, bobbing slightly
            double a = this.slot * 0.6 + life * 0.06;
            // Radius cycles 2.6, 3.3, 4.0. Slot 5, for example, orbits at 4.0 and 2.65 above the
            // owner, bobbing ±0.2.
            double r = 2.6 + (slot % 3) * 0.7;
            want = owner.position().add(Math.cos(a) * r, 2.2 + (slot % 4) * 0.45 + Math.sin(life * 0.1 + slot) * 0.2, Math.sin(a) * r);
            speed = 0.6;
        }
        Vec3 to = want.subtract(position());
        double len = to.length();
        Vec3 v = (len <= speed || len < 1.0E-4) ? to : to.normalize().scale(speed);
        setDeltaMovement(v);
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);

        // len is the distance before this move, so the impact fires on the tick the step reaches
        // the target. The 0.01 absorbs rounding.
        if (thrown() && len <= speed + 0.01) impact(owner);
    }

    private void impact(Player owner) {
        // Safe cast: tick returns early on the client, and only the server reaches this call.
        var level = (ServerLevel) level();
        var at = position();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(3.5), e -> e != owner && e.isAlive())) {
            double d = e.position().distanceTo(at);
            e.invulnerableTime = 0; // so several debris hits in a row all land
            // 9 at the centre, 6 at 2 blocks, floored at 3 from 4 blocks out. The box is a cube,
            // so corners up to about 6 blocks still take 3.
            e.hurt(damageSources().fallingBlock(owner), (float) Math.max(3.0, 9.0 - d * 1.5));
        }
        // the impact shows you what it was made of
        BlockState b = block();
        level.sendParticles(new BlockParticleOption(
                        ParticleTypes.BLOCK, b.isAir() ? Blocks.IRON_BLOCK.defaultBlockState() : b),
                at.x, at.y, at.z, 30, 0.6, 0.3, 0.6, 0.2);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 1.2F, 0.6F);
        fall();
    }

    /** Drop the carried item (or the block's item) and remove the entity. Runs at most once. */
    private void fall() {
        if (landed) return;
        landed = true;
        // Air's item is empty, so debris with neither a block nor an item drops nothing.
        ItemStack drop = item().isEmpty() ? new ItemStack(block().getBlock().asItem()) : item().copy();
        if (!drop.isEmpty()) {
            var ie = new ItemEntity(level(), getX(), getY(), getZ(), drop);
            level().addFreshEntity(ie);
        }
        discard();
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only block, item, owner and slot persist. After a reload it orbits again with a fresh
        // lifetime, neither hurled nor in a ball.
        tag.put("Block", NbtUtils.writeBlockState(block()));
        tag.put("Item", item().saveOptional(registryAccess()));
        owner().ifPresent(u -> tag.putUUID("Owner", u));
        tag.putInt("Slot", slot);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(DATA_BLOCK, NbtUtils.readBlockState(this.level().holderLookup(Registries.BLOCK), tag.getCompound("Block")));
        entityData.set(DATA_ITEM, ItemStack.parseOptional(registryAccess(), tag.getCompound("Item")));
        entityData.set(DATA_OWNER, tag.hasUUID("Owner") ? Optional.of(tag.getUUID("Owner")) : Optional.empty());
        this.slot = tag.getInt("Slot");
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double dist) { return dist < 128.0 * 128.0; }
}
