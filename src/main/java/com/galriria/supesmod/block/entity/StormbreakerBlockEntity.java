/*
 * Keeps the owner's UUID and name for a placed Stormbreaker as strings and saves them with the
 * block. Whenever the block entity loads on the server it reports its position to
 * MjolnirLocations.
 */
package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.power.MjolnirLocations;
import com.galriria.supesmod.registry.GalririaBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Holds the owner of a placed Stormbreaker and records its location when loaded. */
public class StormbreakerBlockEntity extends BlockEntity {
    /**
     * An empty string stands for "no owner"; hasOwner relies on this instead of null.
     */
    private String ownerUuid = "";
    private String ownerName = "";

    public StormbreakerBlockEntity(BlockPos pos, BlockState state) {
        super(GalririaBlockEntities.STORMBREAKER.get(), pos, state);
    }

    public boolean hasOwner() {
        return !ownerUuid.isEmpty();
    }

    public String owner() {
        return ownerUuid;
    }

    public String ownerName() {
        return ownerName;
    }

    public void setOwner(String uuid, String name) {
        // Null arguments are stored as empty strings, so the fields are never null and hasOwner
        // keeps working.
        this.ownerUuid = uuid == null ? "" : uuid;
        this.ownerName = name == null ? "" : name;
        setChanged();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The location is recorded only on the server side; client copies of the block skip it.
        if (level instanceof ServerLevel server) {
            MjolnirLocations.record(server, getBlockPos());
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("OwnerUuid", ownerUuid);
        tag.putString("OwnerName", ownerName);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // CompoundTag.getString returns an empty string for a missing key, so a tag without an
        // owner loads as unowned.
        ownerUuid = tag.getString("OwnerUuid");
        ownerName = tag.getString("OwnerName");
    }
}
