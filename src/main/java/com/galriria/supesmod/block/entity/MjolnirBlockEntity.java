package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.power.MjolnirLocations;
import com.galriria.supesmod.registry.GalririaBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block entity of a placed Mjolnir. It remembers the hammer's owner and, when loaded on the
 * server, records its position in {@link MjolnirLocations}.
 */
public class MjolnirBlockEntity extends BlockEntity {

  /** Empty means no owner. */
  private String ownerUuid = "";

  private String ownerName = "";

  public MjolnirBlockEntity(BlockPos pos, BlockState state) {
    super(GalririaBlockEntities.MJOLNIR.get(), pos, state);
  }

  public boolean hasOwner() {
    return !ownerUuid.isEmpty();
  }

  public String owner() {
    return ownerUuid;
  }

  /** The owner's name, or empty. */
  public String ownerName() {
    return ownerName;
  }

  public void setOwner(String uuid, String name) {
    // Null is stored as empty, so neither field is ever null and hasOwner stays a plain emptiness
    // test.
    this.ownerUuid = uuid == null ? "" : uuid;
    this.ownerName = name == null ? "" : name;
    setChanged();
  }

  @Override
  public void onLoad() {
    // This runs each time the chunk loads, so the same position can be recorded many times. The
    // client side records nothing.
    super.onLoad();
    // Record where this hammer sits.
    if (level instanceof ServerLevel serverLevel) {
      MjolnirLocations.record(serverLevel, getBlockPos());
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
    // A missing key reads as empty, which hasOwner treats as no owner.
    ownerUuid = tag.getString("OwnerUuid");
    ownerName = tag.getString("OwnerName");
  }
}
