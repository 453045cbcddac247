package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.SpaceStone;
import com.galriria.supesmod.registry.GalririaEntities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A portal opened with the space stone.
 *
 * It grows open over {@link #OPEN_TICKS} ticks and sends anything that enters its core to the aimed
 * dimension and position. Two portals can be tied with {@link #linkTo}, after which closing one closes
 * the other. Its owner closes it by striking it.
 */
public class SpacePortalEntity extends Entity {

    /**
     * Synced so clients can draw the aperture growing, not only the server.
     */
    private static final EntityDataAccessor<Float> DATA_OPEN =
            SynchedEntityData.defineId(SpacePortalEntity.class, EntityDataSerializers.FLOAT);

    public static final float RADIUS = 3.4f;
    private static final int OPEN_TICKS = 20;

    /** Entities that just went through, with the game time until which they can't go through again. */
    private static final Map<UUID, Long> RECENT = new HashMap<>();
    /** Linked portals that couldn't be reached when their twin closed; they close on their next tick. */
    private static final Set<UUID> DOOMED = new HashSet<>();
    /**
     * Each trip through sets a per-UUID lock of 60 ticks. RECENT is static, so the lock holds for
     * every portal, including a linked twin at the far end.
     */
    private static final int GRACE_TICKS = 60;

    /**
     * Empty means not yet aimed, and send() does nothing until aim() sets it.
     */
    private String dimension = "";
    private int tx, ty, tz;
    private UUID owner;
    private UUID twin;

    public SpacePortalEntity(EntityType<? extends SpacePortalEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_OPEN, 0f);
    }

    /** openness rising from 0 to 1 — the aperture grows rather than appearing. */
    public float openness() {
        return entityData.get(DATA_OPEN);
    }

    /**
     * The dimension is kept as text and parsed only in send(). An unparseable or unknown name
     * leaves the portal open but inert.
     */
    public void aim(String dimension, int x, int y, int z, UUID owner) {
        this.dimension = dimension;
        this.tx = x;
        this.ty = y;
        this.tz = z;
        this.owner = owner;
    }

    /** Tie another portal to this one; closing either closes both. */
    public void linkTo(SpacePortalEntity other) {
        this.twin = other.getUUID();
        other.twin = this.getUUID();
    }

    public UUID twin() {
        return twin;
    }

    public boolean openedBy(ServerPlayer player) {
        // A portal with no owner can be closed by any player.
        return owner == null || owner.equals(player.getUUID());
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            return;
        }

        // A twin closed while this portal was out of reach closes now.
        if (DOOMED.remove(getUUID())) {
            close();
            return;
        }

        if (openness() < 1f) {
            // Steps by 1/20 = 0.05 a tick, reaching 1 after 20 ticks. min() holds it at 1 against
            // float rounding.
            entityData.set(DATA_OPEN, Math.min(1f, openness() + 1f / OPEN_TICKS));
        }

        // The throat sits at the aperture's core.
        AABB mouth = new AABB(position().subtract(RADIUS * 0.45, RADIUS * 0.45, RADIUS * 0.45),
                position().add(RADIUS * 0.45, RADIUS * 0.45, RADIUS * 0.45));
        // The box reaches RADIUS * 0.45 ≈ 1.53 blocks each way, so it is about 3.06 wide.
        // getEntities(this, …) leaves the portal itself out.
        for (Entity e : level().getEntities(this, mouth)) {
            send(e);
        }
    }

    /** Carries anything that steps in to the aimed dimension and position. */
    private void send(Entity entity) {
        if (dimension.isEmpty() || !(level() instanceof ServerLevel here)) {
            return;
        }
        long now = here.getGameTime();
        Long until = RECENT.get(entity.getUUID());
        // Still inside its grace window from an earlier trip.
        if (until != null && now < until) {
            return;
        }

        ResourceLocation loc = ResourceLocation.tryParse(dimension);
        ServerLevel dest = loc == null ? null
                : here.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, loc));
        if (dest == null) {
            return;
        }
        // The lock is written before the transfer so the entity can't bounce straight back.
        // Pruning drops expired entries and keeps the map from growing. An entry ending exactly at
        // now survives one more tick.
        RECENT.put(entity.getUUID(), now + GRACE_TICKS);
        RECENT.values().removeIf(t -> t < now);
        entity.setPortalCooldown();
        // Lands on the block centre (x + 0.5, z + 0.5) with velocity zeroed and facing kept.
        entity.changeDimension(new DimensionTransition(dest,
                new Vec3(tx + 0.5, ty, tz + 0.5), Vec3.ZERO, entity.getYRot(), entity.getXRot(),
                DimensionTransition.DO_NOTHING));
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide) {
            return false;
        }
        // Only a player's hit can close the portal. Returning false means it never takes damage or
        // knockback.
        if (source.getEntity() instanceof ServerPlayer player) {
            if (!openedBy(player)) {
                player.displayClientMessage(
                        Component.translatable("power.galriria.stone.portal_not_yours"), true);
                return false;
            }
            close();
        }
        return false;
    }

    public void close() {
        // close() must run on the server, since the cast fails on a client level.
        SpaceStone.burst((ServerLevel) level(), position());
        level().playSound(null, blockPosition(), SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 1f, 0.7f);
        // A linked twin closes along with this portal.
        if (twin != null && level() instanceof ServerLevel here) {
            UUID other = this.twin;
            // Both twin fields are cleared before far.close(), so the far portal doesn't call back
            // into this one and recursion stops after one step.
            twin = null;
            boolean found = false;
            // The twin may sit in another dimension, so every level is searched.
            for (ServerLevel world : here.getServer().getAllLevels()) {
                if (world.getEntity(other) instanceof SpacePortalEntity far) {
                    far.twin = null;
                    far.close();
                    found = true;
                    break;
                }
            }
            if (!found) {
                // The twin may not be loaded. Remember it and close it on its next tick — see tick().
                DOOMED.add(other);
            }
        }
        discard();
    }

    @Override
    public boolean isPickable() {
        // Pickable so a player can target and strike it, which is the only way to close it.
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A missing Dim reads as empty, leaving the portal unaimed.
        dimension = tag.getString("Dim");
        tx = tag.getInt("X");
        ty = tag.getInt("Y");
        tz = tag.getInt("Z");
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        twin = tag.hasUUID("Twin") ? tag.getUUID("Twin") : null;
        // Openness is restored so a reloaded portal doesn't grow open again.
        entityData.set(DATA_OPEN, tag.getFloat("Open"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("Dim", dimension);
        tag.putInt("X", tx);
        tag.putInt("Y", ty);
        tag.putInt("Z", tz);
        tag.putFloat("Open", openness());
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        if (twin != null) {
            tag.putUUID("Twin", twin);
        }
    }

    public static SpacePortalEntity create(Level level) {
        return GalririaEntities.SPACE_PORTAL.get().create(level);
    }
}
