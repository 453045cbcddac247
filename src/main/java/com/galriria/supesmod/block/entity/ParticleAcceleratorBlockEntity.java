package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.block.AcceleratorPartBlock;
import com.galriria.supesmod.block.ParticleAcceleratorBlock;
import com.galriria.supesmod.power.Accelerator;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.registry.GalririaBlockEntities;
import com.galriria.supesmod.registry.GalririaBlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Controller of the particle accelerator.
 *
 * <p>It forms when an iron chamber stands behind it, turning the iron shell into accelerator parts.
 * Once all four charges are in, a player can be seated at the controller; after {@link
 * #CHARGE_TICKS} they are struck and the charges are spent.
 */
public class ParticleAcceleratorBlockEntity extends BlockEntity {

  /** The charges the machine needs before it can fire; {@link #missing()} reports them in order. */
  public enum Charge {
    /**
     * Declaration order sets the order missing() reports and the index into charged. Saved tags
     * use the constant names, while key() feeds only the translation key.
     */
    DARK_MATTER("dark_matter"),
    SWIFTNESS("swiftness"),
    REGENERATION("regeneration"),
    STRENGTH("strength");

    private final String key;

    Charge(String key) {
      this.key = key;
    }

    public String key() {
      return key;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // The chamber
  // ---------------------------------------------------------------------------------------------

  /** Ticks a seated player is held before the discharge. */
  public static final int CHARGE_TICKS = 200;

  /** Ticks after a discharge during which the machine counts as beaming. */
  private static final int BEAM_TICKS = 200;

  public static final double RADIUS = 64.0;

  /** Length of the blast animation, in ticks. */
  public static final int BLAST_TICKS = 50;

  /** Pitch the seated player is held at. */
  public static final float PITCH = 0f;

  /** Centre of the chamber, {@link #reach} blocks behind the controller. */
  private BlockPos chamber() {
    // Reads the reach field, which tryForm changes while it searches.
    return worldPosition.relative(getBlockState().getValue(ParticleAcceleratorBlock.FACING).getOpposite(), reach);
  }

  /** The block directly behind the controller, which may be left as air. */
  private BlockPos mouth() {
    return worldPosition.relative(getBlockState().getValue(ParticleAcceleratorBlock.FACING).getOpposite());
  }

  /** The 3x3x3 cube around the centre, without the controller. */
  private static Iterable<BlockPos> shell(BlockPos centre, BlockPos controller) {
    // The cube has 27 positions. The controller falls inside it only at reach 1, leaving 26; at
    // reach 2 all 27 are kept.
    List<BlockPos> out = new ArrayList<>(26);
    for (int dx = -1; dx <= 1; dx++)
      for (int dy = -1; dy <= 1; dy++)
        for (int dz = -1; dz <= 1; dz++) {
          BlockPos at = centre.offset(dx, dy, dz);
          if (!at.equals(controller)) out.add(at);
        }
    return out;
  }

  /** How far behind the controller the chamber centre sits: 1 or 2. */
  private int reach = 1;

  /** True if the shell around the centre is all iron blocks. */
  private boolean ironAround(BlockPos centre) {
    BlockPos mouth = mouth();
    for (BlockPos p : shell(centre, worldPosition)) {
      // At reach 1 the mouth is the centre itself, so the centre may be air. At reach 2 the mouth
      // is the block between controller and centre, and the centre must then be iron too.
      if (level.getBlockState(p).is(Blocks.IRON_BLOCK)) continue;
      // The mouth may also be air.
      if (p.equals(mouth) && level.getBlockState(p).isAir()) continue;
      return false;
    }
    return true;
  }

  /**
   * The positions placed as open parts: the chamber centre and a two-high opening on either side of
   * it, sideways to the facing (north and south when the facing is vertical).
   */
  private static java.util.Set<BlockPos> doorways(BlockPos centre, Direction facing) {
    // A horizontal side at right angles to the facing: facing east gives south and north.
    Direction a = facing.getAxis() == Direction.Axis.Y ? Direction.NORTH : facing.getClockWise();
    Direction b = a.getOpposite();
    return java.util.Set.of(centre, centre.relative(a), centre.relative(a).above(),
        centre.relative(b), centre.relative(b).above());
  }

  public boolean formed() {
    return getBlockState().hasProperty(ParticleAcceleratorBlock.FORMED)
        && getBlockState().getValue(ParticleAcceleratorBlock.FORMED);
  }

  /**
   * Looks for an iron chamber one or two blocks behind the controller and, if found, replaces its
   * shell with accelerator parts and marks the controller formed. Returns whether it is formed.
   */
  public boolean tryForm() {
    if (level == null || level.isClientSide) return formed();
    if (formed()) return true;

    Integer found = null;
    for (int r = 1; r <= 2; r++) {
      // Set before the check because chamber() reads it. On failure it falls back to 1.
      reach = r;
      if (ironAround(chamber())) {
        found = r;
        break;
      }
    }
    if (found == null) {
      reach = 1;
      return false;
    }

    Set<BlockPos> doorways = doorways(chamber(), getBlockState().getValue(ParticleAcceleratorBlock.FACING));
    for (BlockPos p : shell(chamber(), worldPosition)) {
      level.setBlock(p,
          GalririaBlocks.ACCELERATOR_PART.get().defaultBlockState()
              .setValue(AcceleratorPartBlock.OPEN, doorways.contains(p)),
          Block.UPDATE_ALL);
    }
    // The shell goes first and the controller's FORMED flag last. formed() reads that flag from
    // the block state.
    level.setBlock(worldPosition, getBlockState().setValue(ParticleAcceleratorBlock.FORMED, true), Block.UPDATE_ALL);
    level.playSound(null, worldPosition, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.2f, 0.6f);
    sync();
    return true;
  }

  /** Turns the accelerator parts back and clears the controller's formed flag. */
  public void unform() {
    if (level == null || level.isClientSide || !formed()) return;
    for (BlockPos p : shell(chamber(), worldPosition)) {
      // Only blocks that are still accelerator parts are turned back; anything else in the shell
      // is left as it is.
      if (level.getBlockState(p).is(GalririaBlocks.ACCELERATOR_PART.get())) {
        level.setBlock(p, AcceleratorPartBlock.wasPlacedAs(), Block.UPDATE_ALL);
      }
    }
    BlockState state = level.getBlockState(worldPosition);
    // The controller's block may already be gone, and setValue on a state without FORMED would
    // throw.
    if (state.is(GalririaBlocks.PARTICLE_ACCELERATOR.get())) {
      level.setBlock(worldPosition, state.setValue(ParticleAcceleratorBlock.FORMED, false), Block.UPDATE_ALL);
    }
    sync();
  }

  /** Finds a formed controller whose chamber contains the given part and unforms it. */
  public static void unformAround(Level level, BlockPos part) {
    // A shell block lies within 1 of its centre, which is at most 2 behind the controller. So the
    // controller is at most 3 away on each axis. Only the first matching formed controller is
    // unformed.
    for (int dx = -3; dx <= 3; dx++)
      for (int dy = -3; dy <= 3; dy++)
        for (int dz = -3; dz <= 3; dz++) {
          BlockPos at = part.offset(dx, dy, dz);
          if (!(level.getBlockEntity(at) instanceof ParticleAcceleratorBlockEntity be) || !be.formed()) continue;
          BlockPos mid = be.chamber();
          if (Math.abs(mid.getX() - part.getX()) <= 1
              && Math.abs(mid.getY() - part.getY()) <= 1
              && Math.abs(mid.getZ() - part.getZ()) <= 1) {
            be.unform();
            return;
          }
        }
  }

  // ---------------------------------------------------------------------------------------------
  // State
  // ---------------------------------------------------------------------------------------------

  private final boolean[] charged = new boolean[Charge.values().length];

  /** Game time of the last discharge; 0 means the machine has never discharged. */
  private long firedAt;

  /** The player seated in the machine. */
  @Nullable private UUID occupant;

  /** Game time at which {@link #occupant} was seated. */
  private long standingSince;

  public boolean has(Charge charge) {
    return charged[charge.ordinal()];
  }

  /** True once every charge is in. */
  public boolean ready() {
    for (boolean c : charged) if (!c) return false;
    return true;
  }

  /** Adds a charge. Returns false if the machine already holds it. */
  public boolean accept(Charge charge) {
    if (charged[charge.ordinal()]) return false;
    charged[charge.ordinal()] = true;
    sync();
    return true;
  }

  /** The first charge still missing, or null. */
  @Nullable
  public Charge missing() {
    for (Charge c : Charge.values()) if (!charged[c.ordinal()]) return c;
    return null;
  }

  public ParticleAcceleratorBlockEntity(BlockPos pos, BlockState state) {
    super(GalririaBlockEntities.PARTICLE_ACCELERATOR.get(), pos, state);
  }

  /** Clears all charges. */
  private void spend() {
    Arrays.fill(charged, false);
  }

  private Vec3 seat() {
    return new Vec3(worldPosition.getX() + 0.5, worldPosition.getY(), worldPosition.getZ() + 0.5);
  }

  /** The yaw a seated player faces. */
  public float frontYaw() {
    return ParticleAcceleratorBlock.frontYaw(getBlockState());
  }

  /** Teleports the player onto the seat, facing {@link #frontYaw()}. */
  private void seat(ServerLevel level, ServerPlayer player) {
    Vec3 at = seat();
    float yaw = frontYaw();
    player.teleportTo(level, at.x, at.y, at.z, java.util.Set.of(), yaw, 0f);
    player.setYBodyRot(yaw);
    player.setYHeadRot(yaw);
    player.setDeltaMovement(Vec3.ZERO);
  }

  /**
   * A player uses the machine: the occupant leaves; anyone else is seated if the machine is formed,
   * charged, not beaming and free, and they have no primary power and are not sheltered. Otherwise
   * the reason is returned.
   */
  public Component step(ServerPlayer player) {
    // Checked first so the occupant can always get out, whatever state the machine is in.
    if (player.getUUID().equals(occupant)) {
      release();
      return Component.translatable("block.galriria.particle_accelerator.out");
    }
    if (!formed())
      return Component.translatable("block.galriria.particle_accelerator.unformed");
    if (!ready() || isBeaming())
      return status();
    if (occupant != null)
      return Component.translatable("block.galriria.particle_accelerator.occupied");
    if (PowerManager.hasPrimary(player))
      return Component.translatable("block.galriria.particle_accelerator.has_power");
    if (Accelerator.sheltered(player))
      return Component.translatable("block.galriria.particle_accelerator.occupied");

    seat((ServerLevel) level, player);
    occupant = player.getUUID();
    standingSince = level == null ? 0 : level.getGameTime();
    sync();
    if (level != null)
      level.playSound(null, worldPosition, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1f, 1.4f);
    return Component.translatable("block.galriria.particle_accelerator.in");
  }

  private void release() {
    occupant = null;
    standingSince = 0;
    sync();
  }

  /** Keeps the player still on the seat, seating them again if they drift or turn away. */
  private void hold(ServerLevel level, ServerPlayer player) {
    Vec3 at = seat();
    player.setDeltaMovement(Vec3.ZERO);
    // Makes the server send the zeroed velocity to the client.
    player.hurtMarked = true;
    player.fallDistance = 0f;

    // More than 0.3 blocks off the seat, or more than 2 degrees off the held rotation.
    boolean adrift = at.distanceToSqr(player.position()) > 0.09;
    // The distance test is squared: 0.09 is 0.3 squared. wrapDegrees folds the yaw difference into
    // -180..180, so a yaw of 359 against a front of 1 counts as 2 degrees apart, not 358.
    boolean askew = Math.abs(Mth.wrapDegrees(player.getYRot() - frontYaw())) > 2f
        || Math.abs(player.getXRot() - PITCH) > 2f;
    if (adrift || askew) seat(level, player);

    player.setYBodyRot(frontYaw());
    player.setYHeadRot(frontYaw());
  }

  /** Ticks since the last discharge; Long.MAX_VALUE if it never fired or there is no level. */
  private long since() {
    // Long.MAX_VALUE keeps isBeaming false.
    return level == null || firedAt == 0 ? Long.MAX_VALUE : level.getGameTime() - firedAt;
  }

  /** True for {@link #BEAM_TICKS} after a discharge. */
  public boolean isBeaming() {
    return since() < BEAM_TICKS;
  }

  /** True while somebody is seated. */
  public boolean charging() {
    return occupant != null;
  }

  /** The seated player, or null. */
  @Nullable
  public UUID occupant() {
    return occupant;
  }

  // ---------------------------------------------------------------------------------------------
  // The verdict
  // ---------------------------------------------------------------------------------------------

  /** Progress of the blast from 0 to 1, or -1 when no blast is playing. */
  public float blastProgress(float partialTick) {
    if (level == null || firedAt == 0) return -1f;
    float t = (level.getGameTime() - firedAt) + partialTick;
    // A negative t (game time behind firedAt) and a t past BLAST_TICKS both read as no blast. t =
    // 25 gives 0.5.
    return t < 0 || t >= BLAST_TICKS ? -1f : t / BLAST_TICKS;
  }

  public static void serverTick(
      Level lvl, BlockPos pos, BlockState state, ParticleAcceleratorBlockEntity be) {
    if (!(lvl instanceof ServerLevel level)) return;

    // A sheltered occupant is only held this tick; one who left or died is released.
    if (be.occupant != null) {
      ServerPlayer inside = level.getServer().getPlayerList().getPlayer(be.occupant);
      // A sheltered occupant ends the tick here, but standingSince is not moved, so the seated
      // time keeps counting. If it has reached CHARGE_TICKS, the discharge comes on the first tick
      // without shelter.
      if (inside != null && inside.level() == level && Accelerator.sheltered(inside)) {
        be.hold(level, inside);
        return;
      }
      else if (inside == null || inside.level() != level || !inside.isAlive()) be.release();
    }

    if (!be.formed()) {
      // Try to form once a second.
      if (level.getGameTime() % 20 == 0) be.tryForm();
      return;
    }

    if (!be.ready()) {
      // Nobody stays seated while charges are missing.
      if (be.occupant != null) be.release();
      return;
    }

    // Even with all charges in, nothing happens until someone is seated.
    if (be.occupant == null) return;
    ServerPlayer occupant = level.getServer().getPlayerList().getPlayer(be.occupant);
    if (occupant == null || !occupant.isAlive() || occupant.level() != level) {
      be.release();
      return;
    }
    be.hold(level, occupant);

    // Sparks and sound every half second, growing with the time seated.
    long held = level.getGameTime() - be.standingSince;
    // At held 100 this gives 12 particles, speed 0.075 and pitch 1.1. At 200 it gives 20
    // particles, speed 0.1 and pitch 1.6.
    if (held % 10 == 0) {
      level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
          pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, (int) (4 + held / 12),
          0.5, 1.0, 0.5, 0.05 + held / 4000.0);
      level.playSound(
          null, pos, SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 0.5f, 0.6f + held / 200f);
    }
    if (held >= CHARGE_TICKS) {
      // discharge spends the charges but keeps the occupant. The next tick's not-ready branch
      // releases them.
      be.discharge(level, occupant);
    }
  }

  private void discharge(ServerLevel level, ServerPlayer player) {
    firedAt = level.getGameTime();
    // The power is decided before the strike.
    Power becoming = Accelerator.becoming(player);
    // Start a thunderstorm.
    level.setWeatherParameters(0, 2400, true, true);
    Accelerator.strike(level, player, becoming, worldPosition);
    spend();
    sync();
  }

  private void sync() {
    setChanged();
    if (level != null) {
      // Old and new state are the same. The call is there to send getUpdatePacket's data to
      // watching clients.
      level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }
  }

  @Override
  protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.saveAdditional(tag, registries);
    tag.putInt("Reach", reach);
    tag.putLong("FiredAt", firedAt);
    tag.putLong("StandingSince", standingSince);
    // Left out when nobody is seated. Loading reads the absence as null.
    if (occupant != null) tag.putUUID("Occupant", occupant);
    for (Charge c : Charge.values()) tag.putBoolean(key(c), charged[c.ordinal()]);
  }

  @Override
  protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    super.loadAdditional(tag, registries);
    // Clamped to 1..2. An absent key means 1, as for a fresh controller.
    reach = tag.contains("Reach") ? Math.max(1, Math.min(2, tag.getInt("Reach"))) : 1;
    firedAt = tag.getLong("FiredAt");
    standingSince = tag.getLong("StandingSince");
    occupant = tag.hasUUID("Occupant") ? tag.getUUID("Occupant") : null;
    for (Charge c : Charge.values()) charged[c.ordinal()] = tag.getBoolean(key(c));
  }

  private static String key(Charge c) {
    // Uses the constant name, so renaming a constant drops that charge from saved data.
    return "Charge_" + c.name();
  }

  @Override
  public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
    CompoundTag tag = super.getUpdateTag(registries);
    // The update tag carries the full saved state, so clients see charges, occupant and firedAt,
    // which blastProgress reads.
    saveAdditional(tag, registries);
    return tag;
  }

  @Override
  public Packet<ClientGamePacketListener> getUpdatePacket() {
    return ClientboundBlockEntityDataPacket.create(this);
  }

  /** The ready message, or which charge is still needed. */
  public Component status() {
    Charge missing = missing();
    return missing == null
        ? Component.translatable("block.galriria.particle_accelerator.ready")
        : Component.translatable("block.galriria.particle_accelerator.needs." + missing.key());
  }
}
