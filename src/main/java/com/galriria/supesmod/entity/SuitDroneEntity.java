package com.galriria.supesmod.entity;

import com.galriria.supesmod.block.entity.SuitStandBlockEntity;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.item.IronSuitItem;
import com.galriria.supesmod.power.ActionFx;
import com.galriria.supesmod.power.IronMan;
import com.galriria.supesmod.power.Legion;
import com.galriria.supesmod.power.SuitKit;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * A flying suit drone. Its mode is kept in synced entity data:
 *  IDLE   — parked; suits the owner up when he steps into it.
 *  COMING — flies to just ahead of the owner and parks there.
 *  POD    — flies to the owner and suits him up on arrival.
 *  SENTRY — guards beside the owner, beaming hostiles.
 *  PARTY  — one seat of a ring above the owner; on assault it hunts instead.
 *  PART   — one part of a rig that circles and strikes; flies back when recalled.
 *  CLAMP  — holds one mob in place.
 *  REMOTE — steered by the owner's input and fires a beam.
 *  RETURN — flies home and stows the suit it carries.
 *  PIECE  — a single carried piece flying to the owner to be worn.
 */
public class SuitDroneEntity extends PathfinderMob {

    /**
     * Modes are stored as ints in synced data and NBT, so renumbering changes how saved drones
     * load.
     */
    public static final int IDLE = 0, COMING = 1, POD = 2, SENTRY = 3, PARTY = 4, PART = 5, CLAMP = 6,
            REMOTE = 7, RETURN = 8, PIECE = 9;

    // Where a stowed suit goes: nowhere, the owner's inventory, his ender chest,
    // or a remembered block.
    public static final int HOME_NONE = 0, HOME_POCKETS = 1, HOME_ENDER = 2, HOME_BLOCK = 3;

    // parts mask of a whole rig
    public static final int WHOLE = 0b111111;
    private static final double CRUISE = 3.2;
    private static final double RING_HEIGHT = 8.0;

    private static final EntityDataAccessor<Integer> MARK =
            SynchedEntityData.defineId(SuitDroneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(SuitDroneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PARTS =
            SynchedEntityData.defineId(SuitDroneEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(SuitDroneEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    private static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET};
    // the suit pieces it carries, by armour slot; saved to NBT
    private final ItemStack[] pieces = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};

    private int targetId;
    private int cooldown;
    private int age;

    // ticks a PIECE waits before flying off
    private int delay;
    // set once a PART should fly back to its owner
    private boolean recalled;
    // where it goes home: kind, block and dimension
    private int homeKind = HOME_NONE;
    private BlockPos homePos = BlockPos.ZERO;
    private ResourceKey<Level> homeLevel = Level.OVERWORLD;
    // seat in the PARTY ring, out of how many
    private int place;
    private int places = 1;

    // latest steering input for REMOTE
    private float driveForward;
    private float driveStrafe;
    private float driveUp;
    private boolean driveFire;

    // PARTY on assault: hunt the owner's hostiles rather than holding the ring
    private boolean assault;
    private Vec3 roam;

    // ticks the target has been out of sight; too long and it is dropped
    private int blind;

    public SuitDroneEntity(EntityType<? extends SuitDroneEntity> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway and shouldDespawnInPeaceful, the drone is never
        // despawned on its own.
        this.setPersistenceRequired();
        // Gravity is off, and hover supplies its own sinking.
        this.setNoGravity(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 80.0)
                .add(Attributes.ARMOR, 20.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.8)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MARK, 3);
        builder.define(MODE, IDLE);
        builder.define(PARTS, WHOLE);
        builder.define(OWNER, Optional.empty());
    }

    public int mark() { return this.entityData.get(MARK); }
    public int mode() { return this.entityData.get(MODE); }
    /** Switches mode, clearing the target and restarting the age counter. */
    public void setMode(int m) {
        // The party flag goes onto the carried pieces before the mode changes. Only stow clears it
        // again.
        if (m == PARTY) partyPower(true);
        this.entityData.set(MODE, m);
        // Clearing the target here means a CLAMP target has to be set after setMode, and so after
        // become, which calls setMode last.
        this.targetId = 0;
        this.age = 0;
    }

    public int parts() { return this.entityData.get(PARTS); }

    public UUID owner() { return this.entityData.get(OWNER).orElse(null); }

    public boolean ownedBy(Player player) {
        return player.getUUID().equals(owner());
    }

    /** Sets whether a PARTY drone hunts on its own rather than holding the ring. */
    public void setAssault(boolean on) {
        this.assault = on;
        this.targetId = 0;
        this.roam = null;
    }

    public int homeKind() { return this.homeKind; }
    public ResourceKey<Level> homeLevel() { return this.homeLevel; }
    public BlockPos homePos() { return this.homePos; }

    /** Sets or clears the party-power flag on every carried piece. */
    private void partyPower(boolean on) {
        for (ItemStack piece : this.pieces) {
            if (piece.isEmpty()) continue;
            final boolean now = on;
            CustomData.update(DataComponents.CUSTOM_DATA, piece, tag -> {
                if (now) tag.putBoolean("GalririaPartyPower", true);
                else tag.remove("GalririaPartyPower");
            });
        }
    }

    public int targetId() { return this.targetId; }

    /** Carry the given pieces of `suit` for `owner`, in `modeTo`. */
    public void become(IronSuit suit, ItemStack[] four, ServerPlayer owner, int modeTo) {
        this.entityData.set(MARK, suit.number());
        this.entityData.set(OWNER, Optional.of(owner.getUUID()));
        // Null entries become EMPTY, so pieces never holds null. becomePart passes an all-null
        // array and carries nothing.
        for (int i = 0; i < 4; i++) pieces[i] = four[i] == null ? ItemStack.EMPTY : four[i];
        boolean large = suit.number() == 44 || suit.number() == 48
                || suit.number() == 38;
        var scale = this.getAttribute(Attributes.SCALE);
        // These three marks are drawn at 1.67 times size, every other mark at 1.0. The attribute
        // may be missing.
        if (scale != null) scale.setBaseValue(large ? 1.67 : 1.0);
        setMode(modeTo);
    }

    /** One part of a rig, carrying no pieces. */
    public void becomePart(IronSuit suit, int partVal, ServerPlayer owner) {
        become(suit, new ItemStack[4], owner, PART);
        // Set after become, because setMode leaves PARTS alone.
        this.entityData.set(PARTS, partVal);
    }

    /** A single flying piece of a suit, carried in `slot`, that leaves after `wait` ticks. */
    public void becomePiece(IronSuit suit, int partVal, int slot, ItemStack armour, ServerPlayer owner, int wait) {
        ItemStack[] one = new ItemStack[4];
        // An out-of-range slot yields a piece carrying nothing.
        if (slot >= 0 && slot < 4) one[slot] = armour;
        become(suit, one, owner, PIECE);
        this.entityData.set(PARTS, partVal);
        this.delay = wait;
    }

    /** Where a stowed suit goes home. */
    public void setHome(int kind, ResourceKey<Level> level, BlockPos pos) {
        this.homeKind = kind;
        this.homeLevel = level == null ? Level.OVERWORLD : level;
        // Stored immutable, so later changes to a mutable position passed in do not move home.
        this.homePos = pos == null ? BlockPos.ZERO : pos.immutable();
    }

    /** Which ring seat this one holds, of how many. */
    public void setPlace(int index, int of) {
        this.place = index;
        // Kept at least 1, because the ring angle divides by it.
        this.places = Math.max(1, of);
    }

    /** Flies back to the owner when no home is set, otherwise flies home to stow. */
    public void goHome() {
        if (homeKind == HOME_NONE) setMode(COMING);
        else                       setMode(RETURN);
    }

    public void setClampTarget(Entity target) { this.targetId = target.getId(); }

    /** Recall now: a rig part flies back; anything else comes to suit the owner up. */
    public void recall() {
        this.recalled = true;
        if (mode() != PART) setMode(POD);
    }

    /** The owner's steering input for REMOTE. */
    public void drive(float forward, float strafe, float up, boolean fire) {
        this.driveForward = forward;
        this.driveStrafe = strafe;
        this.driveUp = up;
        this.driveFire = fire;
    }

    private ServerPlayer ownerPlayer() {
        UUID id = owner();
        // Null when the owner is offline, and always null on the client.
        return (id != null && this.level() instanceof ServerLevel sl)
                ? sl.getServer().getPlayerList().getPlayer(id) : null;
    }

    @Override
    public void tick() {
        super.tick();
        // All behaviour runs on the server only.
        if (this.level().isClientSide) return;
        this.age++;
        if (this.cooldown > 0) this.cooldown--;

        ServerPlayer owner = ownerPlayer();
        // Home means the owner is alive and in this same level.
        boolean home = owner != null && owner.level() == this.level() && owner.isAlive();
        int m = mode();

        // Owner in another dimension or far away: parked and guarding drones go home,
        // flying ones hop after him.
        if (owner != null && owner.isAlive() && (owner.level() != this.level() || this.distanceToSqr(owner) > 160.0 * 160.0)) {
            if (m == IDLE || m == SENTRY) {
                // A parked drone with no home is sent to the owner's inventory, so stow has
                // somewhere to put the suit.
                if (this.homeKind == HOME_NONE) this.homeKind = HOME_POCKETS;
                setMode(RETURN);
                return;
            }
            if (m == COMING || m == POD || m == PARTY || m == PIECE) { hop(owner); return; }
        }

        // Flying modes pass through walls, except a hunting assault ring or an active rig part.
        boolean ghost = (m == PARTY && this.assault) || (m == PART && !this.recalled);
        // Noclip applies only to these modes, so IDLE, SENTRY and REMOTE, plus the ghost cases,
        // keep collision.
        this.noPhysics = !ghost && (m == COMING || m == POD || m == PART || m == PARTY
                || m == CLAMP || m == RETURN || m == PIECE);
        switch (m) {
            case IDLE -> {
                hover();
                // The drone suits up only after 10 ticks in IDLE, with the owner within one block,
                // not sneaking and not already wearing a suit. Sneaking lets him stand in it.
                if (home && this.age > 10 && owner.distanceToSqr(this) < 1.0
                        && !owner.isShiftKeyDown() && IronSuit.worn(owner) == null) {
                    suitUp(owner);
                }
            }
            case POD, COMING -> {
                if (!home) { hover(); return; }
                net.minecraft.world.phys.Vec3 look = owner.getLookAngle();
                net.minecraft.world.phys.Vec3 flat = new net.minecraft.world.phys.Vec3(look.x, 0, look.z);
                // Looking straight up or down leaves almost no horizontal part, so +Z stands in to
                // avoid normalising a zero vector.
                flat = flat.lengthSqr() < 0.0001 ? new net.minecraft.world.phys.Vec3(0, 0, 1) : flat.normalize();
                net.minecraft.world.phys.Vec3 seek = (m == POD)
                        ? owner.position()                       // a pod seeks the owner himself
                        : owner.position().add(flat.scale(2.2)); // a plain COMING parks a stride ahead
                double dist = this.position().distanceTo(seek);
                double vel = owner.getKnownMovement().length();
                // a pod keeps up with a moving owner
                double flySpeed = (m == POD) ? Math.max(3.6, vel * 1.5 + 1.2) : CRUISE;
                // The seal radius grows with the owner's speed, so at 1.0 block per tick it is
                // 2.0.
                double sealR = (m == POD) ? Math.max(1.4, vel + 1.0) : 0.9;
                if (dist < sealR) {
                    this.setDeltaMovement(Vec3.ZERO);
                    if (m == POD) {
                        ActionFx.send(owner, ActionFx.SUIT_WRAP, 30, mark());
                        Legion.caught(owner);
                        suitUp(owner);
                    } else {
                        setMode(IDLE); // parks where it arrived
                        lookAt(owner, 180, 180);
                        this.level().playSound(null, this.blockPosition(), SoundEvents.ANVIL_LAND,
                                SoundSource.PLAYERS, 0.5f, 1.4f);
                    }
                    // Skips the flight below. After suitUp the drone is already discarded.
                    break;
                }

                // Speed eases in near the goal. A COMING drone 5 blocks out flies min(3.2, 0.35 +
                // 1.0) = 1.35.
                fly(seek, Math.min(flySpeed, 0.35 + dist * 0.20 + (m == POD ? vel : 0.0)));
                trail();
            }
            case SENTRY, PARTY -> {
                if (!home) { hover(); return; }
                if (m == PARTY && this.assault) { assault(owner); break; }
                fight(owner, m == PARTY);
            }
            case PART -> {
                // a part whose owner is gone or no longer has it parted flies back
                if (!home || (age % 20 == 0 && !SuitKit.parted(owner, parts()))) recalled = true;
                if (recalled) {
                    if (!home) { discard(); return; }
                    Vec3 seek = owner.position().add(0, 1.0, 0);
                    if (this.position().distanceTo(seek) < 1.3) {
                        // The parts mask is reported before the entity goes away.
                        SuitKit.partReturned(owner, parts());
                        discard();
                        return;
                    }
                    fly(seek, CRUISE * 0.7);
                } else {
                    fight(owner, false);
                }
                trail();
            }
            case PIECE -> {
                // Without the owner the pieces are dropped here, so nothing vanishes with the
                // drone.
                if (!home) { spill(); discard(); return; }
                // held in place until its launch delay has passed
                if (age < delay) { this.setDeltaMovement(Vec3.ZERO); break; }
                // Aims at 0.55 of the owner's height.
                Vec3 seek = owner.position().add(0, owner.getBbHeight() * 0.55, 0);
                double dist = this.position().distanceTo(seek);
                double vel = owner.getKnownMovement().length();
                double sealR = Math.max(1.3, vel + 1.0);
                if (dist < sealR) {
                    attach(owner);
                    break;
                }
                // At 4 blocks from a standing owner this is min(3.2, 0.6 + 1.0) = 1.6.
                fly(seek, Math.min(CRUISE + vel, 0.6 + dist * 0.25 + vel));
                trail();
            }
            case CLAMP -> {
                Entity t = this.level().getEntity(targetId);
                if (t instanceof LivingEntity lt && lt.isAlive() && home) {
                    // sits on the victim and holds it
                    this.setPos(lt.getX(), lt.getY(), lt.getZ());
                    this.setDeltaMovement(Vec3.ZERO);
                    // The 10-tick effects are renewed every tick, so they lapse half a second
                    // after the hold ends. Particles and icons are hidden.
                    lt.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 10, false, false, false));
                    lt.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,           10, 10, false, false, false));
                    // Clearing the mob's target each tick keeps it from attacking.
                    if (lt instanceof Mob mob) mob.setTarget(null);
                    // no sideways drift and no rising
                    lt.setDeltaMovement(0, Math.min(0.0, lt.getDeltaMovement().y), 0);
                    if (this.age % 5 == 0) ActionFx.send(owner, ActionFx.SUIT_OUT,
                            10, mark());
                } else {
                    // A victim that dies or is lost, or an owner who leaves, ends the hold.
                    setMode(POD); // victim lost — come back to the owner
                }
            }
            case REMOTE -> {
                if (!home) { setMode(IDLE); return; }
                // the drone faces where the owner looks
                this.setYRot(owner.getYRot());
                this.setXRot(owner.getXRot());
                this.yBodyRot = getYRot();
                this.yHeadRot = getYRot();

                // forward follows the look, strafe the horizontal side vector, up is world up
                net.minecraft.world.phys.Vec3 look = owner.getLookAngle();
                // Wing is the look direction turned 90 degrees in the horizontal plane. It is zero
                // when looking straight up or down, and then strafe does nothing.
                net.minecraft.world.phys.Vec3 wing = new net.minecraft.world.phys.Vec3(look.z, 0, -look.x);
                wing = wing.lengthSqr() < 0.0001 ? Vec3.ZERO : wing.normalize();
                Vec3 dir = look.scale(this.driveForward)
                        .add(wing.scale(this.driveStrafe))
                        .add(0, this.driveUp, 0);
                // The input is normalised, so any mix of keys moves at 1.1 blocks per tick and
                // diagonals are no faster.
                this.setDeltaMovement(dir.lengthSqr() < 0.0001 ? Vec3.ZERO : dir.normalize().scale(1.1));

                // Fire: a beam along the look up to the first block, hurting everything on the line.
                if (this.driveFire && this.cooldown <= 0) {
                    // 8 ticks between shots. The cooldown counts down once per tick in tick().
                    this.cooldown = 8;
                    net.minecraft.world.phys.Vec3 shotFrom = this.getEyePosition();
                    net.minecraft.world.phys.Vec3 shotTo = shotFrom.add(look.scale(40));
                    net.minecraft.world.phys.HitResult wall = this.level().clip(
                            new net.minecraft.world.level.ClipContext(shotFrom, shotTo,
                                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                                    net.minecraft.world.level.ClipContext.Fluid.NONE, this));
                    net.minecraft.world.phys.Vec3 shotEnd = wall.getType()
                            == net.minecraft.world.phys.HitResult.Type.BLOCK ? wall.getLocation() : shotTo;
                    // The search box is only a first cut. Each candidate is then tested against
                    // the shot segment with its box grown by 0.5, so only entities near the line
                    // are hurt.
                    for (LivingEntity hit : this.level().getEntitiesOfClass(LivingEntity.class,
                            new net.minecraft.world.phys.AABB(shotFrom, shotEnd).inflate(1.0),
                            e -> e != this && e != owner && e.isAlive())) {
                        if (hit.getBoundingBox().inflate(0.5).clip(shotFrom, shotEnd).isPresent()) {
                            // Damage is credited to the owner as a player attack.
                            hit.hurt(owner.damageSources().playerAttack(owner), 8.0f);
                        }
                    }
                    beam(shotFrom, shotEnd);
                }
                if (this.age % 5 == 0) {
                    ActionFx.send(owner, ActionFx.SUIT_OUT, 10, mark());
                    ActionFx.send(owner, ActionFx.REMOTE, 10, getId());
                }
            }
            case RETURN -> {
                // Home is either a remembered block or the owner himself.
                final boolean toBlock = homeKind == HOME_BLOCK;
                // A block home is out of reach when it is in another dimension or more than 320
                // blocks away. The owner is out of reach when he is alive but in another level or
                // beyond 160 blocks.
                boolean remote = toBlock
                        ? (this.level().dimension() != homeLevel
                                || homePos.distSqr(this.blockPosition()) > 320.0 * 320.0)
                        : (owner != null && owner.isAlive()
                                && (!home || this.distanceToSqr(owner) > 160.0 * 160.0));
                if (remote) {
                    // too far: fly straight up, then stow directly
                    fly(this.position().add(0, 40, 0), CRUISE);
                    // Age restarted at setMode(RETURN), so the drone climbs for 30 ticks before
                    // stowing.
                    if (this.age > 30) {
                        // The stow goes into the home block's dimension when the server has it,
                        // otherwise into this level.
                        ServerLevel dock = toBlock
                                ? ((ServerLevel) this.level()).getServer().getLevel(homeLevel) : null;
                        stow(owner, dock != null ? dock : (ServerLevel) this.level());
                    }
                    return;
                }
                // With the owner offline, a drone homed on him parks where it is.
                if (!toBlock && !home) { setMode(IDLE); return; }
                // Sits 0.2 above the bottom centre of the home block.
                Vec3 to = toBlock ? Vec3.atBottomCenterOf(homePos).add(0, 0.2, 0)
                        : owner.position().add(0, 0.5, 0);
                double dist = this.position().distanceTo(to);
                if (dist < 1.4) { stow(owner, (ServerLevel) this.level()); break; }
                fly(to, Math.min(CRUISE, 0.35 + dist * 0.20));
                trail();
            }
            default -> hover();
        }
    }

    private void hover() {
        this.setDeltaMovement(this.getDeltaMovement().scale(0.5));
        // Horizontal speed halves each tick. Anything off the ground sinks at 0.25 per tick,
        // except a PARTY seat, which holds its height.
        if (!this.onGround() && mode() != PARTY) {
            this.setDeltaMovement(this.getDeltaMovement().x, -0.25, this.getDeltaMovement().z);
        }
    }

    private void fly(Vec3 to, double speed) {
        Vec3 toward = to.subtract(position());
        double dist = toward.length();
        if (dist < 0.05) { this.setDeltaMovement(Vec3.ZERO); return; } // never normalise a zero vector
        // Each step is capped at the remaining distance, so the drone never overshoots.
        Vec3 step = toward.scale(Math.min(speed, dist) / dist);
        this.setDeltaMovement(step);
        // face the travel direction
        float yaw = (float) Math.toDegrees(Math.atan2(-step.x, step.z));
        this.setXRot((float) -Math.toDegrees(Math.atan2(step.y, Math.sqrt(step.x * step.x + step.z * step.z))));
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    /** Point the drone (and its head) straight at a world position. */
    private void face(Vec3 to) {
        Vec3 d = to.subtract(this.getEyePosition());
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        this.setXRot((float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
        this.setYRot(yaw);
        this.yBodyRot = yaw;
        this.yHeadRot = yaw;
    }

    private void trail() {
        if (this.level() instanceof ServerLevel sl && this.age % 3 == 0
                && mode() == PIECE) {
            sl.sendParticles(ParticleTypes.FLAME, this.getX(), this.getY() + 0.5, this.getZ(), 2, 0.1, 0.1, 0.1, 0.01);
        }
    }

    /** Sends the beam effect to everyone tracking this drone, tinted with the owner's
     *  light colour, and plays its sound. */
    private void beam(Vec3 from, Vec3 to) {
        if (!(this.level() instanceof ServerLevel sl)) return;
        ServerPlayer pilot = ownerPlayer();
        // Without an online owner a fixed default colour is used.
        int argb = pilot == null ? 0x4FC8F0 : IronMan.light(pilot);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersTrackingEntity(this,
                new com.galriria.supesmod.network.ActionFxS2C(getId(),
                        63, 7, to.x, to.y, to.z, 0, 0, 0, argb));
        sl.playSound(null, BlockPos.containing(from), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.6f, 1.6f);
    }

    private void fight(ServerPlayer owner, boolean formation) {
        ServerLevel sl = (ServerLevel) this.level();

        // target maintenance
        Entity t = sl.getEntity(targetId);
        // The target is dropped if it dies or strays more than 48 blocks from the owner.
        if (!(t instanceof LivingEntity) || !t.isAlive() || t.distanceToSqr(owner) > 48 * 48) {
            t = null;
            targetId = 0;
        }
        boolean beam = mode() == PART; // rig parts strike up close
        if (t instanceof LivingEntity seen) {
            if (hasLineOfSight(seen)) blind = 0;
            else if (++blind > 30) { t = null; targetId = 0; blind = 0; }
        } else {
            blind = 0;
        }
        // acquire every 10 ticks; ring seats and rig parts skip mobs another drone
        // of the same kind already holds, unless nothing else is left
        if (t == null && (this.age + this.getId()) % 10 == 0) {
            Set<Integer> taken = new HashSet<>();
            // SENTRY drones skip this and may all pick the same mob. Others count only drones of
            // the same mode and owner within 96 blocks of him.
            if (formation || beam) {
                int modeNow = mode();
                for (SuitDroneEntity other : sl.getEntitiesOfClass(SuitDroneEntity.class,
                        owner.getBoundingBox().inflate(96), o -> o != this && o.mode() == modeNow
                                && o.ownedBy(owner) && o.targetId != 0)) {
                    taken.add(other.targetId);
                }
            }
            double range = formation ? 30 : 16;
            // Starting at range squared admits only mobs strictly inside the range: 900 for a
            // ring, 256 otherwise.
            double best = range * range;
            LivingEntity nearest = null; // first taken mob in range, used if nothing is free
            // Priority: whatever last hurt the OWNER, if it is free and we can see it.
            LivingEntity feud = owner.getLastHurtByMob();
            if (feud != null && feud.isAlive() && !(feud instanceof SuitDroneEntity)
                    && !taken.contains(feud.getId())
                    && hasLineOfSight(feud)) {
                t = feud;
            } else {
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox()
                    .inflate(range), e -> e instanceof Enemy && e.isAlive() && hasLineOfSight(e))) {
                double dd = e.distanceToSqr(owner);
                if (dd >= best) continue;
                if (taken.contains(e.getId())) {
                    if (nearest == null) nearest = e;
                    continue;
                }
                best = dd;
                t = e;
            }
            // Rather than idle, share a mob another drone already holds.
            if (t == null) t = nearest;
            }
            targetId = t == null ? 0 : t.getId();
        }

        // Formation: a ring above the owner sized by party count (radius at least 6).
        Vec3 slot;
        if (formation) {
            // 8 seats give max(6, 7.2) = 7.2 blocks, 4 seats give 6. The seats are spread evenly,
            // so 4 sit 90 degrees apart.
            double r = Math.max(6.0, places * 0.9);
            double a = Math.PI * 2 * place / places;
            slot = owner.position().add(Math.cos(a) * r, RING_HEIGHT, Math.sin(a) * r);
        } else if (beam) {
            // Math.max keeps a zero mask away from numberOfTrailingZeros, which would return 32
            // for it.
            int ring = Math.max(1, parts());
            // The lowest set bit of the parts mask picks a seat 60 degrees apart, so mask 0b000100
            // gives 2 * 60 = 120 degrees. It then turns 0.03 rad per tick, one lap in about 209
            // ticks.
            double a = Integer.numberOfTrailingZeros(ring) * Math.PI / 3.0 + age * 0.03;
            slot = owner.position().add(Math.cos(a) * 2.4, 0.6, Math.sin(a) * 2.4);
        } else {
            // Guard: station at the owner's side.
            Vec3 look = owner.getLookAngle();
            // (-z, 0, x) is perpendicular to the look, placing the guard 1.8 blocks to one side.
            slot = owner.position().add(-look.z * 1.8, 0.0, look.x * 1.8);
        }

        if (t instanceof LivingEntity lt) {
            double dist = this.distanceTo(lt);
            // Rig parts always close in and SENTRY closes in under 6 blocks. A PARTY seat never
            // charges; it beams from its seat.
            if (beam || (!formation && dist < 6.0)) {
                // close in and strike
                fly(lt.position().add(0, lt.getBbHeight() * 0.5, 0), beam ? 1.4 : 1.0);
                // The reach grows with the target's width: 2.2 plus its width.
                if (dist < 2.2 + lt.getBbWidth() && this.cooldown <= 0) {
                    this.cooldown = 12;
                    float hit = beam ? 6.0F : 9.0F;
                    lt.hurt(owner.damageSources().playerAttack(owner), hit);
                    swing(InteractionHand.MAIN_HAND, true);
                    sl.playSound(null, this.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.8f, 0.8f);
                }
                return;
            }
        }
        double sd = position().distanceTo(slot);
        // Fly to the slot when out of position.
        if (sd > 0.7) {
            fly(slot, Math.min(CRUISE, 0.25 + sd * 0.25));
            // Far from its slot, the drone spends the whole tick flying and does not beam. A rig
            // part never beams.
            if (sd > 5.0 || beam) return;
        } else {
            this.setDeltaMovement(Vec3.ZERO);
        }
        if (beam) {
            // an idle rig part faces its owner
            face(owner.getEyePosition());
            return;
        }
        if (t instanceof LivingEntity lt) {
            face(lt.getBoundingBox().getCenter());
            if (this.age % 5 == 0) {
                ActionFx.sendFor(this, ActionFx.DRONE_AIM, 10);
            }
            if (this.cooldown <= 0 && hasLineOfSight(lt)) {
                // Ring seats fire every 16 ticks, guards every 14.
                this.cooldown = formation ? 16 : 14;
                // Beam.
                lt.hurt(owner.damageSources().playerAttack(owner), 6.0f);
                beam(this.getEyePosition(), lt.getBoundingBox().getCenter());
            }
        } else if (formation) {
            // Faces the owner's position at its own eye height, so the ring stays level.
            face(new Vec3(owner.getX(), this.getEyeY(), owner.getZ()));
        } else {
            face(owner.getEyePosition());
        }
    }

    /** An assault ring: hunts hostiles within 48 blocks of the owner — striking up
     *  close, beaming from mid range, chasing from further — and roams around the
     *  owner while it has no target. */
    private void assault(ServerPlayer owner) {
        ServerLevel sl = (ServerLevel) this.level();

        Entity mark = sl.getEntity(targetId);
        if (!(mark instanceof LivingEntity) || !mark.isAlive() || mark.distanceToSqr(owner) > 48 * 48) {
            mark = null;
            targetId = 0;
        }
        if (mark instanceof LivingEntity seen) {
            if (hasLineOfSight(seen)) blind = 0;
            else if (++blind > 30) { mark = null; targetId = 0; blind = 0; }
        } else {
            blind = 0;
        }
        if (mark == null && (this.age + this.getId()) % 10 == 0) {
            double best = Double.MAX_VALUE;
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                    owner.getBoundingBox().inflate(48), e -> e instanceof Enemy && e.isAlive()
                            && e.distanceToSqr(owner) <= 48 * 48
                            && hasLineOfSight(e))) {
                double d = e.distanceToSqr(this);
                if (d < best) { best = d; mark = e; }
            }
            targetId = mark == null ? 0 : mark.getId();
        }

        if (mark instanceof LivingEntity lt) {
            roam = null;
            Vec3 tc = lt.getBoundingBox().getCenter();
            double dist = position().distanceTo(tc);
            // Point blank is within 3 blocks plus the target's width.
            if (dist < 3.0 + lt.getBbWidth()) { // point-blank: strike
                this.setDeltaMovement(Vec3.ZERO);
                face(tc);
                if (this.cooldown <= 0) {
                    this.cooldown = 12;
                    lt.hurt(owner.damageSources().playerAttack(owner), 9.0f);
                    swing(InteractionHand.MAIN_HAND, true);
                    sl.playSound(null, this.blockPosition(), SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.PLAYERS, 0.8f, 0.8f);
                }
                return;
            }
            if (dist > 12.0 || !hasLineOfSight(lt)) { // chase from above
                // Chases to 2 blocks above the target. At 10 blocks this is min(1.92, 1.8) = 1.8.
                fly(tc.add(0, 2.0, 0), Math.min(CRUISE * 0.6, 0.30 + dist * 0.15));
                return;
            }
            // in range and in sight: slow down and beam
            setDeltaMovement(getDeltaMovement().scale(0.6));
            face(tc);
            if (this.age % 5 == 0) {
                ActionFx.sendFor(this, ActionFx.DRONE_AIM, 10);
            }
            if (this.cooldown <= 0) {
                this.cooldown = 14;
                lt.hurt(owner.damageSources().playerAttack(owner), 6.0f);
                beam(this.getEyePosition(), tc);
            }
            return;
        }
        // no target: roam to a random point around the owner, re-rolled when
        // reached, every 120 ticks, or when the owner has moved far from it
        if (roam == null || position().distanceTo(roam) < 2.0 || this.age % 120 == 0
                || roam.distanceTo(owner.position()) > 48.0) {
            double ang = this.random.nextDouble() * Math.PI * 2;
            // A radius of 8 to 40 blocks and a height of 5 to 17 above the owner.
            double r = 8 + this.random.nextDouble() * 32;
            roam = owner.position().add(Math.cos(ang) * r, 5 + this.random.nextDouble() * 12, Math.sin(ang) * r);
        }
        fly(roam, 0.9);
    }

    /** Suit up: put the carried pieces on the player, reset his camera, despawn. */
    public void suitUp(ServerPlayer player) {
        // The pieces go onto the player before the drone is discarded, so they are never lost with
        // it.
        wear(player);
        if (this.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 1.0, player.getZ(), 30, 0.4, 0.8, 0.4, 0.05);
            sl.playSound(null, player.blockPosition(), SoundEvents.ARMOR_EQUIP_NETHERITE.value(), SoundSource.PLAYERS, 1.2f, 1.0f);
        }
        ActionFx.stop(player, ActionFx.SUIT_OUT);
        ActionFx.stop(player, ActionFx.REMOTE);
        // Returns the player's view from a REMOTE drone to himself.
        player.setCamera(player);
        discard();
    }

    /** Don every carried piece into the player's armour slots; whatever he wore goes
     *  to his inventory or is dropped. */
    private void wear(ServerPlayer player) {
        for (int i = 0; i < 4; i++) {
            if (pieces[i].isEmpty()) continue;
            ItemStack worn = player.getItemBySlot(SLOTS[i]);
            // Copies go to the inventory or ground, because adding can shrink the stack passed in
            // while the slot still holds it.
            if (!worn.isEmpty() && !player.getInventory().add(worn.copy())) player.drop(worn.copy(), false);
            player.setItemSlot(SLOTS[i], pieces[i]);
            // Emptied so the same stack cannot be spilled or stowed again.
            pieces[i] = ItemStack.EMPTY;
        }
    }

    /** A flying piece reaches its owner: worn, with sparks and sound. */
    private void attach(ServerPlayer player) {
        wear(player);
        if (this.level() instanceof ServerLevel sl) {
            // the pitch varies with the piece
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, this.getX(), this.getY() + 0.5, this.getZ(), 12, 0.2, 0.2, 0.2, 0.2);
            sl.sendParticles(ParticleTypes.CRIT,           this.getX(), this.getY() + 0.5, this.getZ(), 6, 0.2, 0.2, 0.2, 0.1);
            // Pitch rises 0.08 per step of the parts mask modulo 7. Mask 5 gives 0.8 + 0.4 = 1.2.
            sl.playSound(null, player.blockPosition(), SoundEvents.ARMOR_EQUIP_IRON.value(),
                    SoundSource.PLAYERS, 1.2f, 0.8f + (parts() % 7) * 0.08f);
            sl.playSound(null, player.blockPosition(), SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.25f, 1.8f);
        }
        // Reported before discard, with this piece's parts mask.
        com.galriria.supesmod.power.Legion.pieceArrived(player, parts());
        discard();
    }

    /** Spill any carried pieces onto the ground. */
    private void spill() {
        for (int i = 0; i < 4; i++) {
            if (!pieces[i].isEmpty()) { this.spawnAtLocation(pieces[i]); pieces[i] = ItemStack.EMPTY; }
        }
    }

    /** Put the carried pieces away at home — the remembered block, the owner's ender
     *  chest or his inventory — drop whatever does not fit, then despawn. */
    private void stow(ServerPlayer owner, ServerLevel sl) {
        // The party flag is cleared before the pieces leave the drone.
        partyPower(false);
        if (homeKind == HOME_BLOCK) {
            // Loads the home chunk so the block entity can be read.
            sl.getChunk(homePos);
            com.galriria.supesmod.power.SuitSites.remember(sl.getServer(), owner(), sl.dimension(), homePos);
            BlockEntity bearer = sl.getBlockEntity(homePos);
            if (bearer instanceof SuitStandBlockEntity ss) {
                for (int i = 0; i < 4; i++) {
                    if (pieces[i].isEmpty()) continue;
                    // Stand slots share the pieces' order, head to feet. An occupied stand slot is
                    // never overwritten.
                    if (ss.get(i).isEmpty()) { ss.set(i, pieces[i]); pieces[i] = ItemStack.EMPTY; }
                    // an occupied slot leaves the piece to be dropped below
                }
            } else if (bearer instanceof net.minecraft.world.Container box) {
                for (int i = 0; i < 4; i++) {
                    for (int s = 0; s < box.getContainerSize() && !pieces[i].isEmpty(); s++) {
                        // Only empty slots that accept the item are used, so a piece is never
                        // merged into or replaces existing contents.
                        if (!box.getItem(s).isEmpty() || !box.canPlaceItem(s, pieces[i])) continue;
                        box.setItem(s, pieces[i]);
                        pieces[i] = ItemStack.EMPTY;
                    }
                }
                box.setChanged();
            } else {
                net.neoforged.neoforge.items.IItemHandler inv = sl.getCapability(
                        net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, homePos, null);
                if (inv != null) {
                    for (int i = 0; i < 4; i++) {
                        for (int s = 0; s < inv.getSlots() && !pieces[i].isEmpty(); s++) {
                            // insertItem returns what did not fit, so the loop ends once a piece
                            // is fully placed.
                            pieces[i] = inv.insertItem(s, pieces[i], false);
                        }
                    }
                }
            }
            for (int i = 0; i < 4; i++) {
                if (!pieces[i].isEmpty()) {
                    // Leftovers pop out above the home block rather than where the drone is.
                    net.minecraft.world.level.block.Block.popResource(sl, homePos.above(), pieces[i]);
                    pieces[i] = ItemStack.EMPTY;
                }
            }
        } else if (owner != null) {
            net.minecraft.world.Container loft = owner.getEnderChestInventory();
            // Once a piece is placed, the label moves on to the next one. A full ender chest
            // leaves the piece for spill.
            next:
            for (int i = 0; i < 4; i++) {
                if (pieces[i].isEmpty()) continue;
                if (homeKind == HOME_ENDER) {
                    for (int s = 0; s < loft.getContainerSize(); s++) {
                        if (loft.getItem(s).isEmpty()) {
                            loft.setItem(s, pieces[i]);
                            pieces[i] = ItemStack.EMPTY;
                            continue next;
                        }
                    }
                } else if (owner.getInventory().add(pieces[i])) {
                    pieces[i] = ItemStack.EMPTY;
                }
            }
        }
        // Drops at the drone's own position and level, even if the stow targeted another
        // dimension.
        spill(); // anything left over drops here
        this.level().playSound(null, this.blockPosition(), SoundEvents.ARMOR_EQUIP_IRON.value(),
                SoundSource.PLAYERS, 0.8f, 1.0f);
        discard();
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Main hand only, so one click is not handled twice.
        if (this.level().isClientSide || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // Only the owner can use it, and not while it is a rig part, a clamp or a loose piece.
        if (!(player instanceof ServerPlayer sp) || !ownedBy(player)
                || mode() == PART
                || mode() == CLAMP || mode() == PIECE) return InteractionResult.PASS;

        // Sneaking takes the pieces back without wearing them and removes the drone.
        if (player.isShiftKeyDown()) {
            for (int i = 0; i < 4; i++) {
                if (!pieces[i].isEmpty() && !player.getInventory().add(pieces[i])) player.drop(pieces[i], false);
                pieces[i] = ItemStack.EMPTY;
            }
            this.discard();
            return InteractionResult.SUCCESS;
        }
        suitUp(sp);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        spill();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // the owner never hurts his own drone
        if (source.getEntity() instanceof net.minecraft.world.entity.player.Player p && ownedBy(p)) {
            return false;
        }
        // drones busy flying or holding are immune
        int mode = mode();
        // Only IDLE, SENTRY, PARTY and REMOTE drones can be hurt.
        boolean airborne = mode == PART || mode == CLAMP || mode == COMING || mode == POD
                || mode == RETURN || mode == PIECE;
        if (airborne) {
            return false;
        }
        return super.hurt(source, amount);
    }

    /** The drone never pushes other entities. */
    @Override
    protected void pushEntities() { }

    /** Only parked or guarding drones can be pushed. */
    public boolean isPushable() {
        int m = mode();
        return m == IDLE || m == SENTRY;
    }

    @Override
    public boolean causeFallDamage(float distance, float damageMultiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceSq) { return false; }

    @Override
    protected boolean shouldDespawnInPeaceful() { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Mark", mark());
        // a transient mode is saved as IDLE
        int m = mode();
        // On reload a clamp, remote, coming or pod drone parks. RETURN, PART, PIECE, SENTRY and
        // PARTY keep their mode.
        tag.putInt("Mode", (m == CLAMP || m == REMOTE || m == COMING || m == POD) ? IDLE : m);
        tag.putInt("Parts", parts());
        if (owner() != null) tag.putUUID("Owner", owner());
        tag.putInt("HomeKind", homeKind);
        tag.putLong("HomePos", homePos.asLong());
        tag.putString("HomeLevel", homeLevel.location().toString());
        tag.putInt("Place", place);
        tag.putInt("Places", places);
        tag.putBoolean("Assault", assault);
        for (int i = 0; i < 4; i++) {
            if (!pieces[i].isEmpty()) {
                // Empty slots are not written, and reading leaves them EMPTY.
                tag.put("Piece" + i, pieces[i].save(this.registryAccess()));
            }
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.entityData.set(MARK, tag.getInt("Mark"));
        this.entityData.set(MODE, tag.getInt("Mode"));
        // Without a saved mask the default WHOLE stays.
        if (tag.contains("Parts")) this.entityData.set(PARTS, tag.getInt("Parts"));
        if (tag.hasUUID("Owner")) this.entityData.set(OWNER, Optional.of(tag.getUUID("Owner")));
        this.homeKind = tag.getInt("HomeKind");
        this.homePos = BlockPos.of(tag.getLong("HomePos"));
        ResourceLocation hl = ResourceLocation.tryParse(tag.getString("HomeLevel"));
        this.homeLevel = hl == null ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, hl);
        this.place = tag.getInt("Place");
        this.places = Math.max(1, tag.getInt("Places"));
        this.assault = tag.getBoolean("Assault");
        boolean carried = false;
        for (int i = 0; i < 4; i++) {
            // Type 10 is a compound tag.
            if (tag.contains("Piece" + i, 10)) {
                pieces[i] = ItemStack.parseOptional(this.registryAccess(), tag.getCompound("Piece" + i));
                // Pieces that fail to parse come back EMPTY and do not count as carried.
                carried |= !pieces[i].isEmpty();
            }
        }
        // carrying nothing: treated as a rig part flying back to its owner
        if (!carried) { this.entityData.set(MODE, PART); this.recalled = true; }
    }

    /** Jumps to the owner's arrival point, copying itself into his dimension if needed. */
    private void hop(ServerPlayer owner) {
        Vec3 at = com.galriria.supesmod.power.Legion.arrival(owner);
        ServerLevel dest = owner.serverLevel();
        if (dest == this.level()) {
            this.moveTo(at.x, at.y, at.z, this.getYRot(), this.getXRot());
            return;
        }
        // The copy takes the synced data, pieces, scale, home, seat, delay, age and assault flag.
        // Target, cooldown, recall and roam point start fresh, and setMode is not called, so the
        // party flag is left as it is.
        if (this.getType().create(dest) instanceof SuitDroneEntity copy) {
            copy.entityData.set(MARK, this.mark());
            copy.entityData.set(PARTS, this.parts());
            copy.entityData.set(OWNER, this.entityData.get(OWNER));
            copy.entityData.set(MODE, this.mode());
            // The pieces are moved rather than shared, so only the copy holds them once this one
            // is discarded.
            for (int i = 0; i < 4; i++) { copy.pieces[i] = this.pieces[i]; this.pieces[i] = ItemStack.EMPTY; }
            // the scale attribute is carried over too
            var srcScale = this.getAttribute(Attributes.SCALE);
            var dstScale = copy.getAttribute(Attributes.SCALE);
            if (srcScale != null && dstScale != null) dstScale.setBaseValue(srcScale.getBaseValue());
            copy.homeKind = this.homeKind;
            copy.homePos = this.homePos;
            copy.homeLevel = this.homeLevel;
            copy.place = this.place;
            copy.places = this.places;
            copy.delay = this.delay;
            // Age is copied so that a PIECE's launch delay keeps counting across the hop.
            copy.age = this.age;
            copy.assault = this.assault;
            copy.moveTo(at.x, at.y, at.z, this.getYRot(), this.getXRot());
            dest.addFreshEntity(copy);
            this.discard();
        }
    }

    /** Sends the drone home at once: a rig part is dismissed, a loose piece goes to
     *  the owner, and a carried suit with a home is stowed there. */
    public void goHomeNow(ServerPlayer owner) {
        int modeNow = mode();
        // A rig part carries nothing and is simply removed.
        if (modeNow == PART) {
            discard();
            return;
        }
        if (modeNow == PIECE) {
            if (owner != null) {
                for (int i = 0; i < 4; i++) {
                    if (!pieces[i].isEmpty() && !owner.getInventory().add(pieces[i])) owner.drop(pieces[i], false);
                    pieces[i] = ItemStack.EMPTY;
                }
            }
            spill();
            discard();
            return;
        }
        // A drone carrying no suit, or with no home, is left as it is.
        if (carriesSuit() && homeKind != HOME_NONE) {
            // A block home stows into its dimension when the server has it, otherwise into this
            // level.
            ServerLevel dock = homeKind == HOME_BLOCK
                    ? ((ServerLevel) this.level()).getServer().getLevel(homeLevel) : (ServerLevel) this.level();
            stow(owner, dock != null ? dock : (ServerLevel) this.level());
        }
    }

    /** Takes the carried pieces, emptying the drone. */
    public ItemStack[] strip() {
        ItemStack[] out = new ItemStack[4];
        for (int i = 0; i < 4; i++) { out[i] = pieces[i]; pieces[i] = ItemStack.EMPTY; }
        return out;
    }

    /** Shows the given mark as an idle drone. */
    public void display(int mark) {
        // Bypasses setMode, so target and age are kept and no party flag is set.
        this.entityData.set(MARK, mark);
        this.entityData.set(MODE, IDLE);
    }

    /** Carries a whole suit: an IronSuitItem in the chest slot, and is not a piece or rig part. */
    public boolean carriesSuit() {
        // Slot 1 is the chest.
        return pieces[1].getItem() instanceof IronSuitItem && mode() != PIECE
                && mode() != PART;
    }
}
