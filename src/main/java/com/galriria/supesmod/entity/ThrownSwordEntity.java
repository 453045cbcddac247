/*
 * A flying sword projectile carrying a copy of the thrown item. Each tick in flight it casts along
 * its motion, hurts the first pickable entity that is not its owner, and plants itself when that
 * path reaches a block or after 200 ticks. Between hits it moves by its own position update with
 * drag and a downward pull. Once planted, the stuck flag and face are synced to clients, motion
 * stops, and every fifth tick the server calls Cicada.suppress on each living server player in a
 * box grown by FIELD blocks. Save data keeps the item, stuck flag, face, life and thrower so a
 * planted sword keeps its field after a reload.
 */
package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.Cicada;
import com.galriria.supesmod.registry.GalririaEntities;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown sword. It flies with slight drag and gravity until it hits a block or 200 ticks pass,
 * then stays planted and suppresses Cicada on any player within {@link #FIELD} blocks.
 * Collision uses {@link ProjectileUtil#getHitResultOnMoveVector}.
 */
public class ThrownSwordEntity extends Projectile {

    private static final EntityDataAccessor<ItemStack> DATA_ITEM =
            SynchedEntityData.defineId(ThrownSwordEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Boolean> DATA_STUCK =
            SynchedEntityData.defineId(ThrownSwordEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Ordinal of the block face the sword planted into; it defaults to UP so an unplanted or
     * mid-air-planted sword reads as upright.
     */
    private static final EntityDataAccessor<Integer> DATA_FACE =
            SynchedEntityData.defineId(ThrownSwordEntity.class, EntityDataSerializers.INT);

    /** Cicada suppression reach (blocks). */
    public static final double FIELD = 12.0;
    private static final float DAMAGE = 8.0f;

    private UUID owner;
    /**
     * Ticks spent flying; it stops counting once planted because the stuck branch returns before
     * the increment.
     */
    private int life;

    public ThrownSwordEntity(EntityType<? extends ThrownSwordEntity> type, Level level) {
        super(type, level);
    }

    public ThrownSwordEntity(Level level, LivingEntity thrower, ItemStack sword) {
        super(GalririaEntities.THROWN_SWORD.get(), level);
        setOwner(thrower);
        // Kept as a plain UUID besides setOwner; this is what thrower() returns and what is saved
        // under "Thrower".
        this.owner = thrower.getUUID();
        // No velocity is set here, so unless the caller gives it motion the sword only drops under
        // the gravity step in tick().
        setPos(thrower.getX(), thrower.getEyeY() - 0.1, thrower.getZ());
        entityData.set(DATA_ITEM, sword.copy());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_ITEM, ItemStack.EMPTY);
        b.define(DATA_STUCK, false);
        b.define(DATA_FACE, Direction.UP.ordinal());
    }

    public ItemStack sword() { return entityData.get(DATA_ITEM); }
    public boolean stuck() { return entityData.get(DATA_STUCK); }
    public Direction face() {
        Direction[] d = Direction.values();
        // Taking the stored value modulo the direction count keeps a larger saved value in range,
        // e.g. 8 maps to index 2.
        return d[entityData.get(DATA_FACE) % d.length];
    }
    /** UUID of whoever threw it. */
    public UUID thrower() { return owner; }

    @Override
    public void tick() {
        super.tick();

        // A planted sword skips all movement and collision; only the server applies suppression.
        if (stuck()) {
            if (!level().isClientSide) suppress();
            return;
        }

        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this,
                e -> e != getOwner() && e.isPickable());
        // onHit dispatches to onHitEntity or onHitBlock, and only onHitBlock sets the stuck flag.
        if (hit.getType() != HitResult.Type.MISS) {
            onHit(hit);
            // Only a block hit plants the sword. After an entity hit it keeps moving this tick
            // unless a block lies on the rest of its path.
            if (stuck()) return;
            if (hit.getType() == HitResult.Type.ENTITY) {
                // A filter that rejects every entity leaves only blocks, scanned from the same
                // start over the same full motion, so a wall behind the struck entity still plants
                // the sword this tick.
                HitResult wall = ProjectileUtil.getHitResultOnMoveVector(this, e -> false);
                if (wall.getType() == HitResult.Type.BLOCK) {
                    onHit(wall);
                    if (stuck()) return;
                }
            }
        }

        Vec3 v = getDeltaMovement();
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        // Motion takes effect next tick: velocity (1, 0, 0) becomes (0.99, -0.035, 0).
        setDeltaMovement(v.multiply(0.99, 0.99, 0.99).subtract(0, 0.035, 0));
        life++;
        // Planting is server-side; clients learn of it through the synced stuck flag.
        if (life > 200 && !level().isClientSide) plant(Direction.UP); // never landed
    }

    private void suppress() {
        // The search box is the sword's box grown by FIELD on each side, so its corners reach past
        // 12 blocks.
        if (!(level() instanceof ServerLevel server) || tickCount % 5 != 0) return;
        for (ServerPlayer player : server.getEntitiesOfClass(ServerPlayer.class,
                getBoundingBox().inflate(FIELD), p -> p.isAlive())) {
            Cicada.suppress(player);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        if (level().isClientSide) return;
        Entity target = hit.getEntity();
        Entity thrower = getOwner();
        // A player thrower makes the damage a player attack; any other owner, or none, deals magic
        // damage.
        target.hurt(thrower instanceof ServerPlayer p
                ? damageSources().playerAttack(p) : damageSources().magic(), DAMAGE);
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        if (!level().isClientSide) {
            Vec3 at = hit.getLocation();
            // Snap to the impact point so the sword rests on the block surface before recording
            // the face.
            setPos(at.x, at.y, at.z);
            plant(hit.getDirection());
        }
    }

    private void plant(Direction face) {
        entityData.set(DATA_FACE, face.ordinal());
        entityData.set(DATA_STUCK, true);
        setDeltaMovement(Vec3.ZERO);
        level().playSound(null, blockPosition(), SoundEvents.TRIDENT_HIT_GROUND,
                SoundSource.PLAYERS, 1.2f, 0.7f);
    }

    @Override public boolean isPickable() { return false; } // planted blades aren't obstacles to re-project against

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Sword", sword().saveOptional(registryAccess()));
        tag.putBoolean("Stuck", stuck());
        tag.putInt("Face", entityData.get(DATA_FACE));
        tag.putInt("Life", life);
        if (owner != null) tag.putUUID("Thrower", owner);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(DATA_ITEM, ItemStack.parseOptional(registryAccess(), tag.getCompound("Sword")));
        entityData.set(DATA_STUCK, tag.getBoolean("Stuck"));
        entityData.set(DATA_FACE, tag.getInt("Face"));
        life = tag.getInt("Life");
        owner = tag.hasUUID("Thrower") ? tag.getUUID("Thrower") : null;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) { return d < 128.0 * 128.0; } // visible from across a battlefield
}
