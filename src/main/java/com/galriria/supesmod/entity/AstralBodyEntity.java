/*
 * A body that stays in the world while its owner is away, recording only the owner's UUID and
 * pose. The server constructor copies the player's position and rotation and stores the UUID in
 * synced data. Any hit goes to Telepath.bodyHurt for the owner, if they are online. The UUID is
 * saved under Owner, so the body stays tied to its player across reloads.
 */
package com.galriria.supesmod.entity;

import com.galriria.supesmod.power.Telepath;
import com.galriria.supesmod.registry.GalririaEntities;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The body a telepath leaves behind during astral projection: it stands where they left it, in
 * their pose, while they roam as a spectator. A hit on it snaps the owner back and passes the hit
 * on to them.
 */
public class AstralBodyEntity extends Entity {

    /** Synced so clients can draw the owner's skin. */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.defineId(AstralBodyEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    /**
     * Used by the entity type when it loads or syncs a body; the owner stays empty until saved or
     * synced data fills it in.
     */
    public AstralBodyEntity(EntityType<? extends AstralBodyEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Copies the player's yaw and pitch as well as their position, so the body faces the way its
     * owner did.
     */
    public AstralBodyEntity(ServerLevel level, ServerPlayer owner) {
        this(GalririaEntities.ASTRAL_BODY.get(), level);
        entityData.set(DATA_OWNER, Optional.of(owner.getUUID()));
        moveTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), owner.getXRot());
    }

    public Optional<UUID> owner() {
        return entityData.get(DATA_OWNER);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Empty by default, so a body spawned without an owner falls through every owner check.
        builder.define(DATA_OWNER, Optional.empty());
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The client never handles hits, and an ownerless body ignores them.
        if (!(level() instanceof ServerLevel level) || owner().isEmpty()) return false;
        // Only an online owner can be snapped back; the body itself takes no damage.
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(owner().get());
        // An offline owner cannot be reached, so the hit is refused and nothing happens.
        if (p == null) return false;
        // Returning true reports the hit as taken, even though the body loses no health; the
        // consequences land on the owner.
        Telepath.bodyHurt(p, source, amount);
        return true;
    }

    @Override
    public boolean isPickable() {
        // Only a live body can be targeted by the crosshair, so once removed it stops catching
        // hits.
        return isAlive();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // A tag with no Owner clears the owner instead of keeping whatever was there before.
        entityData.set(DATA_OWNER, tag.hasUUID("Owner") ? Optional.of(tag.getUUID("Owner")) : Optional.empty());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // An ownerless body writes nothing, and reads back as ownerless.
        owner().ifPresent(u -> tag.putUUID("Owner", u));
    }
}
