/*
 * Implements a flying piece of metal that carries an item stack and an orb size as synced data.
 * Each tick it moves itself with drag and gravity. When it strikes an entity or block it deals
 * damage and, if given a blast radius, hurts everything nearby and carves a sphere of blocks.
 * Control runs from tick through onHit to onHitEntity or impact, then crater, then landOrVanish,
 * which either drops the carried item or just removes the projectile. It also reaches landOrVanish
 * after 200 ticks of flight. Damage, landing and blast radius are server-side fields that are
 * saved to NBT.
 */
package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.GalririaRules;
import com.galriria.supesmod.registry.GalririaEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A piece of metal fired as a projectile. It flies, hits and either
 * lands as an item or vanishes; with a blast radius it also makes a crater.
 */
public class MetalProjectile extends Projectile {

    /**
     * Synced to clients so they can read the carried stack, for example to render it.
     */
    private static final EntityDataAccessor<ItemStack> DATA_ITEM =
            SynchedEntityData.defineId(MetalProjectile.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Orb radius, 0 by default; set through setOrbSize and saved alongside the other fields.
     */
    private static final EntityDataAccessor<Float> DATA_ORB =
            SynchedEntityData.defineId(MetalProjectile.class, EntityDataSerializers.FLOAT);

    /**
     * Default used only when the type constructor builds the projectile and no saved data
     * overrides it.
     */
    private float damage = 5F;
    private boolean lands;
    /**
     * Blast radius in blocks; 0 or less means impact skips the crater entirely.
     */
    private float blast;
    /**
     * Ticks flown so far, counted in tick to end the flight.
     */
    private int life;

    public MetalProjectile(EntityType<? extends MetalProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * No velocity is set here, so the caller must give it motion before adding it; otherwise it
     * simply falls under gravity.
     */
    public MetalProjectile(Level level, LivingEntity shooter, ItemStack carried, float damage, boolean lands, float blast) {
        super(GalririaEntities.METAL_PROJECTILE.get(), level);
        setOwner(shooter);
        setPos(shooter.getX(), shooter.getEyeY() - 0.2, shooter.getZ());
        // Stored as a copy, so later changes to the caller's stack do not alter what the
        // projectile carries.
        this.entityData.set(DATA_ITEM, carried.copy());
        this.damage = damage;
        this.lands = lands;
        this.blast = blast;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ITEM, new ItemStack(Items.IRON_INGOT));
        builder.define(DATA_ORB, 0F);
    }

    public ItemStack carried() { return this.entityData.get(DATA_ITEM); }

    public float orbSize() { return this.entityData.get(DATA_ORB); }

    public void setOrbSize(float radius) { this.entityData.set(DATA_ORB, radius); }

    @Override
    public void tick() {
        super.tick();
        // The hit test runs along the current motion before the projectile moves, so fast shots
        // cannot skip through targets; the owner and non-pickable entities are ignored.
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, e -> e != getOwner() && e.isPickable());
        if (hit.getType() != HitResult.Type.MISS) {
            onHit(hit);
            // Returning here skips movement on the tick of a hit, since impact has already
            // discarded the projectile.
            return;
        }

        Vec3 v = getDeltaMovement();
        setPos(getX() + v.x, getY() + v.y, getZ() + v.z);
        // Drag and gravity example: a velocity of (1, 0, 0) becomes (0.99, -0.03, 0) on the next
        // tick.
        setDeltaMovement(v.multiply(0.99, 0.99, 0.99).subtract(0, 0.03, 0));

        if (level().isClientSide) {
            level().addParticle(ParticleTypes.CRIT, getX(), getY(), getZ(), 0, 0, 0);
        }
        // The 201st tick of flight ends it at its current position, as if it had hit something.
        if (++life > 200) landOrVanish(position());
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        // Damage and impact effects run only on the server.
        if (level().isClientSide) return;
        Entity owner = getOwner();
        // A player owner gets credit for the hit as a player attack; any other owner, or none,
        // makes it magic damage.
        result.getEntity().hurt(owner instanceof ServerPlayer sp
                ? damageSources().playerAttack(sp) : damageSources().magic(), damage);
        impact(result.getEntity().position());
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // Projectile.onHit already sends entity hits to onHitEntity, which calls impact itself, so
        // entity hits are skipped here to avoid a second impact.
        if (level().isClientSide || result.getType() == HitResult.Type.ENTITY) return;
        impact(result.getLocation());
    }

    private void impact(Vec3 at) {
        // The cast holds because both callers return early on the client.
        ServerLevel level = (ServerLevel) level();
        if (blast > 0) crater(level, at);
        level.sendParticles(ParticleTypes.CRIT, at.x, at.y, at.z, 24, 0.3, 0.3, 0.3, 0.15);
        level.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.8F, 1.6F);
        landOrVanish(at);
    }

    private void crater(ServerLevel level, Vec3 at) {
        Entity owner = getOwner();
        // The search area is a cube of half-width blast around the hit point, not a sphere, and it
        // leaves out the owner and dead entities.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(blast),
                e -> e != owner && e.isAlive())) {
            e.hurt(owner instanceof ServerPlayer sp
                    ? damageSources().playerAttack(sp) : damageSources().magic(), damage);
            // Passing the point minus the entity position pushes each entity away from the blast.
            e.knockback(1.4, at.x - e.getX(), at.z - e.getZ());
            // Marks the velocity change so it is sent to clients.
            e.hurtMarked = true;
        }
        // breaking blocks in the blast sphere is gated by the magnetic destruction rule
        if (GalririaRules.allows(GalririaRules.Destruction.MAGNETIC, level())) {
            // Example: a blast of 2.5 gives r = 3, so a 7×7×7 cube is scanned and only offsets
            // within 2.5 of the centre are kept.
            int r = (int) Math.ceil(blast);
            BlockPos c = BlockPos.containing(at);
            for (int x = -r; x <= r; x++)
                for (int y = -r; y <= r; y++)
                    for (int z = -r; z <= r; z++) {
                        if (Math.sqrt(x * x + y * y + z * z) > blast) continue;
                        BlockPos p = c.offset(x, y, z);
                        BlockState state = level.getBlockState(p);
                        // Air and unbreakable blocks (negative destroy speed) are skipped; the
                        // false argument breaks blocks without dropping items.
                        if (!state.isAir() && state.getDestroySpeed(level, p) >= 0)
                            level.destroyBlock(p, false);
                    }
        }
        // The explosion sound plays even when the rule prevents block breaking.
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.6F, 0.5F);
    }

    private void landOrVanish(Vec3 at) {
        // Only the server spawns the item, and only when landing is enabled; the copy keeps the
        // dropped stack separate from the synced one.
        if (!level().isClientSide && lands) {
            ItemStack carried = carried();
            if (!carried.isEmpty()) level().addFreshEntity(new ItemEntity(level(), at.x, at.y, at.z, carried.copy()));
        }
        // Runs on both sides, so a client-side timeout also removes the local copy.
        discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", damage);
        tag.putBoolean("Lands", lands);
        tag.putFloat("Blast", blast);
        // saveOptional allows an empty stack to be written.
        tag.put("Carried", carried().saveOptional(registryAccess()));
        tag.putFloat("Orb", orbSize());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys read back as 0 or false, so a save without Damage loads with 0 damage.
        damage = tag.getFloat("Damage");
        lands = tag.getBoolean("Lands");
        blast = tag.getFloat("Blast");
        this.entityData.set(DATA_ITEM, ItemStack.parseOptional(registryAccess(), tag.getCompound("Carried")));
        this.entityData.set(DATA_ORB, tag.getFloat("Orb"));
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double dist) {
        // The value is a squared distance: 16384 means it renders within 128 blocks.
        return dist < 1024 * 16.0;
    }
}
