package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

/**
 * A fuelled starship carrying up to four riders. The pilot's client drives the flight;
 * an unpiloted ship slows down on its own. Above the escape height the ship goes into
 * the space dimension, and from there it can land on a body's surface.
 */
public class StarshipEntity extends Entity {

    public static final int MAX_FUEL = 1000;
    public static final int SEATS = 4;
    /** Seat offsets along the hull, blocks, by passenger index. */
    private static final double[] SEAT_Z = {5.0, 3.0, 2.0, 1.0};

    private static final EntityDataAccessor<Integer> FUEL =
            SynchedEntityData.defineId(StarshipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DAMAGE =
            SynchedEntityData.defineId(StarshipEntity.class, EntityDataSerializers.INT);
    /** Ticks into a scripted crash manoeuvre, or -1 when not crashing. */
    private static final EntityDataAccessor<Integer> CRASH =
            SynchedEntityData.defineId(StarshipEntity.class, EntityDataSerializers.INT);
    /** Ticks into launch sequence (countdown then ascent), or -1. */
    private static final EntityDataAccessor<Integer> LAUNCH =
            SynchedEntityData.defineId(StarshipEntity.class, EntityDataSerializers.INT);
    /** Ticks counted down before the lift-off. */
    public static final int COUNTDOWN = 60;

    public float throttle;
    public int launching = -1;
    /** Client hook that flies the ship for its local pilot; set on the client only. */
    public static BiConsumer<StarshipEntity, Player> clientControl;
    /** Crash manoeuvre from – to. */
    private Vec3 crashFrom = Vec3.ZERO;
    private Vec3 crashTo = Vec3.ZERO;
    /** Ticks the plunge takes. */
    public static final int CRASH_TICKS = 110;
    private Vec3 lastPos;
    private double fuelDebt;
    private int lerpSteps;
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    private float lerpYRot;
    private float lerpXRot;

    public StarshipEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Blocks cannot be placed inside the ship's box.
        this.blocksBuilding = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(FUEL, 0);
        b.define(DAMAGE, 0);
        b.define(CRASH, -1);
        b.define(LAUNCH, -1);
    }

    public int fuel() {
        return this.entityData.get(FUEL);
    }

    public void setFuel(int f) {
        this.entityData.set(FUEL, Mth.clamp(f, 0, MAX_FUEL));
    }

    public int damage() {
        return this.entityData.get(DAMAGE);
    }

    public void setDamage(int d) {
        this.entityData.set(DAMAGE, Mth.clamp(d, 0, 100));
    }

    /** Ticks into a scripted crash, -1 when not crashing. */
    public int crash() {
        return this.entityData.get(CRASH);
    }

    public boolean crashing() {
        return crash() >= 0;
    }

    public int launch() {
        return this.entityData.get(LAUNCH);
    }

    /** Begin the launch sequence if the ship is idle, outside space, flyable and fuelled. */
    public void requestLaunch(ServerPlayer pilot) {
        if (launch() >= 0 || crashing()) return;
        // A request made in space is ignored without a message.
        if (this.level().dimension().equals(SpaceTravel.SPACE)) {
            return;
        }
        if (!this.flyable()) {
            pilot.displayClientMessage(net.minecraft.network.chat.Component.translatable("entity.galriria.starship.wrecked"), true);
            return;
        }
        if (fuel() < 30) {
            pilot.displayClientMessage(net.minecraft.network.chat.Component.translatable("entity.galriria.starship.empty"), true);
            return;
        }
        // A launch costs 30 fuel, taken when it is requested.
        setFuel(fuel() - 30);
        this.entityData.set(LAUNCH, 0);
    }

    private void tickLaunch(ServerLevel level) {
        int t = launch() + 1;
        this.entityData.set(LAUNCH, t);
        // The hull is held nose-up through countdown and ascent.
        this.setXRot(-90.0F);
        if (t <= COUNTDOWN) {
            level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    this.getX(), this.getY() + 0.3, this.getZ(), 8, 2.0, 0.1, 2.0, 0.02);
            // Beats fall at t = 20, 40 and 60.
            if (t % 20 == 0) {
                // Higher pitch on the final beat of the countdown.
                level.playSound(null, this.blockPosition(), SoundEvents.NOTE_BLOCK_PLING.value(),
                        SoundSource.NEUTRAL, 2.0F, t == COUNTDOWN ? 2.0F : 1.0F);
            }
            if (t == COUNTDOWN) {
                level.playSound(null, this.blockPosition(), SoundEvents.FIREWORK_ROCKET_LARGE_BLAST,
                        SoundSource.NEUTRAL, 4.0F, 0.5F);
            }
            return;
        }
        // Ascent speed grows by 0.05 blocks per tick each tick, from 0.35 at t = 61, and reaches
        // the 6.0 cap at t = 174.
        double v = Math.min(6.0, 0.3 + (t - COUNTDOWN) * 0.05);
        this.setDeltaMovement(0.0, v, 0.0);
        // setPos lifts the ship straight up with no collision checks.
        this.setPos(this.getX(), this.getY() + v, this.getZ());
        level.sendParticles(ParticleTypes.FLAME,
                this.getX(), this.getY() - 0.5, this.getZ(), 10, 0.6, 0.4, 0.6, 0.05);
        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                this.getX(), this.getY() - 1.5, this.getZ(), 6, 1.0, 0.6, 1.0, 0.02);
        if (t % 30 == 0) {
            level.playSound(null, this.blockPosition(), SoundEvents.FIREWORK_ROCKET_LAUNCH,
                    SoundSource.NEUTRAL, 3.0F, 0.5F);
        }
    }

    /** Flyable while damage is at most 50. */
    public boolean flyable() {
        return damage() <= 50;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // setFuel and setDamage clamp saved values to their ranges.
        setFuel(tag.getInt("Fuel"));
        setDamage(tag.getInt("Damage"));
        // A tag without Crash loads as not crashing; missing crash points read as zero.
        this.entityData.set(CRASH, tag.contains("Crash") ? tag.getInt("Crash") : -1);
        this.crashFrom = new Vec3(tag.getDouble("CFx"), tag.getDouble("CFy"), tag.getDouble("CFz"));
        this.crashTo = new Vec3(tag.getDouble("CTx"), tag.getDouble("CTy"), tag.getDouble("CTz"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Launch progress, throttle and fuel debt are not written, so a reloaded ship is not
        // launching.
        tag.putInt("Fuel", fuel());
        tag.putInt("Damage", damage());
        tag.putInt("Crash", crash());
        tag.putDouble("CFx", this.crashFrom.x);
        tag.putDouble("CFy", this.crashFrom.y);
        tag.putDouble("CFz", this.crashFrom.z);
        tag.putDouble("CTx", this.crashTo.x);
        tag.putDouble("CTy", this.crashTo.y);
        tag.putDouble("CTz", this.crashTo.z);
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity entity) {
        return new ClientboundAddEntityPacket(this, entity);
    }

    /** Pickable as long as the ship is not removed. */
    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }

    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return getPassengers().size() < SEATS && !crashing();
    }

    /** The first passenger steers, if it is a player. */
    @Override
    public LivingEntity getControllingPassenger() {
        // Once launched it flies itself; once crashing it is scripted. No control.
        if (crashing() || launch() >= 0) return null;
        return getFirstPassenger() instanceof Player p ? p : null;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // Fuel sources and how much each one adds.
        int add = held.is(Items.BLAZE_POWDER) ? 120 : held.is(Items.COAL_BLOCK) ? 300
                : held.is(Items.FIRE_CHARGE) ? 60 : 0;
        if (add > 0) {
            if (!this.level().isClientSide) {
                if (fuel() >= MAX_FUEL) {
                    player.displayClientMessage(net.minecraft.network.chat.Component.translatable("entity.galriria.starship.full"), true);
                } else {
                    // The total is clamped to MAX_FUEL: 950 plus a coal block gives 1000, and the
                    // item is still used.
                    setFuel(fuel() + add);
                    if (!player.getAbilities().instabuild) held.shrink(1);
                    this.level().playSound(null, this.blockPosition(), SoundEvents.BUCKET_FILL_LAVA, SoundSource.NEUTRAL, 1.0F, 1.2F);
                    player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                            "entity.galriria.starship.fuelled", Math.round(fuel() * 100.0F / MAX_FUEL)), true);
                }
            }
            // Success on both sides, while the fuel changes only on the server.
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }
        // Mid-crash nobody boards.
        if (!player.isSecondaryUseActive() && !crashing()) {
            if (!this.level().isClientSide) {
                // A full crew says why instead of the door just refusing.
                if (!canAddPassenger(player)) {
                    player.displayClientMessage(Component.translatable("entity.galriria.starship.full_crew"), true);
                    return InteractionResult.FAIL;
                }
                player.startRiding(this);
                // A wrecked ship can be boarded, but the pilot is told it won't fly.
                if (!flyable() && getFirstPassenger() == player) {
                    player.displayClientMessage(Component.translatable("entity.galriria.starship.wrecked"), true);
                }
            }
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Untouchable while occupied or mid-crash.
        if (this.level().isClientSide || this.isRemoved() || crashing() || !getPassengers().isEmpty()) return false;
        // Only a player can break the ship.
        if (!(source.getEntity() instanceof Player)) return false;
        // Drop the ship as an item that keeps its damage and fuel.
        ItemStack item = new ItemStack(GalririaItems.STARSHIP.get());
        item.setDamageValue(damage());
        CompoundTag t = new CompoundTag();
        t.putInt("Fuel", fuel());
        item.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        this.spawnAtLocation(item);
        this.discard();
        return true;
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        // indexOf gives -1 for an entity not aboard, which then takes seat 0.
        int seat = Math.max(0, getPassengers().indexOf(passenger));
        // Indexes past the table share the last seat.
        double z = SEAT_Z[Math.min(seat, SEAT_Z.length - 1)];
        // Seats rotate with the hull's pitch; parked or launching the ship stands upright.
        boolean upright = parked() || launch() >= 0;
        double p = Math.toRadians(upright ? -90.0 : getXRot());
        double yaw = Math.toRadians(getYRot());
        double y = -1.4;
        // Rotates the seat offset (1.4 down, z along the hull) by the hull's pitch. Upright (pitch
        // -90) this gives y1 = z and z1 = 1.4, so seat 0 sits 9.5 + 5 = 14.5 blocks up and 1.4
        // forward. In level flight y1 = -1.4 and z1 = z, so riders sit at the ship's own height, z
        // blocks ahead.
        double y1 = y * Math.cos(p) - z * Math.sin(p);
        double z1 = y * Math.sin(p) + z * Math.cos(p);
        // Same centre heights as trail(): 9.5 upright and 1.4 in flight.
        double centre = upright ? 9.5 : 1.4;
        move.accept(passenger,
                this.getX() - z1 * Math.sin(yaw),
                this.getY() + centre + y1,
                this.getZ() + z1 * Math.cos(yaw));
    }

    public Vec3 forward() {
        // While parked and during the launch it stands on its tail: the nose points up.
        if (parked() || launch() >= 0) return new Vec3(0.0, 1.0, 0.0);
        return Vec3.directionFromRotation(getXRot(), getYRot());
    }

    /** On the ground, not launching and not crashing. */
    public boolean parked() {
        return onGround() && launch() < 0 && !crashing();
    }

    @Override
    public void tick() {
        super.tick();
        // Smooth remote ships between position updates.
        if (this.level().isClientSide) tickLerp();
        // While crashing, piloting, fuel burn and dimension checks all wait until impact.
        if (crashing()) {
            if (!this.level().isClientSide) tickCrash((ServerLevel) this.level());
            trail();
            return;
        }
        if (launch() >= 0) {
            if (!this.level().isClientSide) {
                ServerLevel level = (ServerLevel) this.level();
                tickLaunch(level);
                // The ascent ends only by crossing the escape height.
                if (this.getY() >= SpaceTravel.escapeY(level)) toSpace(level);
            }
            return;
        }
        // The pilot's client drives the ship; unpiloted ships slow down on the server.
        if (this.isControlledByLocalInstance() && this.level().isClientSide) {
            if (clientControl != null && getControllingPassenger() instanceof Player p) {
                clientControl.accept(this, p);
            }
        } else if (!this.level().isClientSide && getControllingPassenger() == null) {
            Vec3 v = this.getDeltaMovement();
            // In space the drift only damps; elsewhere it also falls.
            boolean space = this.level().dimension().equals(SpaceTravel.SPACE);
            // Unpiloted drag: horizontal speed keeps 80% per tick and vertical speed loses 0.06.
            // In space every axis keeps 95%, so a speed of 1.0 is about 0.36 after 20 ticks.
            v = space ? v.scale(0.95) : new Vec3(v.x * 0.8, v.y - 0.06, v.z * 0.8);
            this.setDeltaMovement(v);
            this.move(MoverType.SELF, v);
            // Touching the ground stops all drift.
            if (this.onGround()) this.setDeltaMovement(Vec3.ZERO);
        }
        if (!this.level().isClientSide) {
            ServerLevel level = (ServerLevel) this.level();
            burnFuel();
            if (this.level().dimension().equals(SpaceTravel.SPACE)) {
                spaceTick(level);
            } else if (!getPassengers().isEmpty() && this.getY() >= SpaceTravel.escapeY(level)) {
                toSpace(level);
            }
        } else if (!parked() && this.getDeltaMovement().lengthSqr() > 0.01) {
            trail();
        }
    }

    /** A locally controlled ship ignores interpolation targets. */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        if (this.isControlledByLocalInstance()) {
            this.lerpSteps = 0;
            return;
        }
        // Two steps more than the server asked for.
        this.lerpX = x; this.lerpY = y; this.lerpZ = z; this.lerpYRot = yRot; this.lerpXRot = xRot; this.lerpSteps = steps + 2;
    }

    private void tickLerp() {
        // The local pilot's client owns the position: queued targets are dropped and the packet
        // position codec is kept at the current position.
        if (this.isControlledByLocalInstance()) { this.lerpSteps = 0; this.syncPacketPositionCodec(this.getX(), this.getY(), this.getZ()); return; }
        if (this.lerpSteps > 0) {
            // Each tick covers 1/steps of the remaining gap, so the ship reaches the target as the
            // count hits zero. With 3 steps it moves a third, then half, then all of what is left.
            double k = 1.0 / this.lerpSteps;
            this.setPos(this.getX() + (this.lerpX - this.getX()) * k,
                    this.getY() + (this.lerpY - this.getY()) * k,
                    this.getZ() + (this.lerpZ - this.getZ()) * k);
            // Yaw takes the short way round through wrapDegrees; pitch is not wrapped.
            this.setYRot(this.getYRot() + Mth.wrapDegrees(this.lerpYRot - this.getYRot()) * (float) k);
            this.setXRot(this.getXRot() + (this.lerpXRot - this.getXRot()) * (float) k);
            this.lerpSteps--;
        }
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    // ---- physics ----------------------------------------------------------

    private void burnFuel() {
        if (this.lastPos != null && getControllingPassenger() != null) {
            double d = this.position().distanceTo(this.lastPos);
            if (d > 0.01 && d < 50.0) {
                // Fuel burns at 0.012 per block flown, about 83 blocks per unit. fuelDebt keeps
                // the fraction, so slow flight still costs: at 0.5 blocks per tick a unit goes
                // every 167 ticks. Steps of 50 blocks or more are not charged.
                this.fuelDebt += d * 0.012;
                if (this.fuelDebt >= 1.0) {
                    setFuel(fuel() - (int) this.fuelDebt);
                    this.fuelDebt -= (int) this.fuelDebt;
                }
            }
        }
        // lastPos moves every server tick, even with no pilot, so unpiloted drift is never charged
        // later.
        this.lastPos = this.position();
    }

    private void trail() {
        // Exhaust point: 9.5 blocks back along forward() from the hull centre, which is 1.4 up in
        // flight and 9.5 up when parked or launching.
        Vec3 back = position().add(0, !parked() && launch() < 0 ? 1.4 : 9.5, 0).subtract(forward().scale(9.5));
        Level l = this.level();
        for (int i = 0; i < (crashing() ? 4 : 2); i++) {
            l.addParticle(crashing() ? ParticleTypes.LARGE_SMOKE : ParticleTypes.FLAME,
                    back.x + (random.nextDouble() - 0.5) * 0.5, back.y + (random.nextDouble() - 0.5) * 0.5,
                    back.z + (random.nextDouble() - 0.5) * 0.5, 0, 0, 0);
        }
        if (crashing()) {
            // Flames on the hull while it goes down.
            l.addParticle(ParticleTypes.FLAME, getX() + (random.nextDouble() - 0.5) * 2,
                    getY() + 1 + random.nextDouble() * 2, getZ() + (random.nextDouble() - 0.5) * 2, 0, 0.05, 0);
        }
    }

    // ---- dimension travel -------------------------------------------------

    /** The passengers that are players (server side). */
    public List<ServerPlayer> crew() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getPassengers()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /**
     * Move the ship and its crew to {@code to} in {@code dest}, then seat the crew again.
     * The crew is dismounted first; {@code each} runs for every crew member before they are
     * moved. Returns the ship in its new place, or null if the move failed.
     */
    public StarshipEntity carry(ServerLevel dest, Vec3 to, float yaw, float pitch, Consumer<ServerPlayer> each) {
        // The crew is listed before ejecting. Passengers that are not players are dismounted and
        // left behind.
        List<ServerPlayer> crew = crew();
        ejectPassengers();
        // changeDimension may hand back a new entity in dest. Anything that is not a
        // StarshipEntity, null included, ends the move with the crew dismounted.
        Entity moved = this.level() == dest ? this
                : this.changeDimension(new DimensionTransition(dest, to, Vec3.ZERO, yaw, pitch, DimensionTransition.DO_NOTHING));
        if (!(moved instanceof StarshipEntity ship)) return null;
        if (moved == this) this.teleportTo(to.x, to.y, to.z);  // same dimension: changeDimension did not run
        ship.setYRot(yaw);
        ship.setXRot(pitch);
        for (ServerPlayer p : crew) {
            // each runs before the teleport, while the player is still in the old place.
            if (each != null) each.accept(p);
            // Skipped when the player is already in dest.
            if (p.level() != dest) p.teleportTo(dest, to.x, to.y, to.z, p.getYRot(), p.getXRot());
            // Forced riding skips canAddPassenger. Seating follows crew order, so the first player
            // boards first and steers again.
            p.startRiding(ship, true);
        }
        return ship;
    }

    /**
     * Carry the ship and crew into the space dimension, placing the crew above the body
     * they left from (Earth if the dimension has no body).
     */
    private void toSpace(ServerLevel level) {
        ServerLevel space = level.getServer().getLevel(SpaceTravel.SPACE);
        if (!(space == null)) {
            Cosmos.Body from = Cosmos.bodyOf(level.dimension());
            Vec3 out = (from == null ? Cosmos.Body.EARTH : from).above();
            // The ship always goes to HOME; only the crew's placement depends on the body left
            // behind.
            StarshipEntity ship = carry(space, Cosmos.HOME, this.getYRot(), 0, p -> {
                Cosmos.remember(p);
                Cosmos.arrive(p, space, out);
            });
            if (!(ship == null)) {
                for (ServerPlayer p : ship.crew()) p.displayClientMessage(Component.translatable("space.galriria.arrived"), false);
                space.playSound(null, ship.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.NEUTRAL, 1.0F, 0.5F);
            }
        }
    }

    /**
     * Flight in space. The ship stays near {@link Cosmos#HOME}; its real position is that
     * plus the first crew member's origin, which is shifted whenever the ship strays too far.
     */
    private void spaceTick(ServerLevel level) {
        List<ServerPlayer> crew = crew();
        if (crew.isEmpty()) return;
        Vec3 origin = Cosmos.origin(crew.get(0));
        Vec3 off = this.position().subtract(Cosmos.HOME);
        // Floating origin: the ship is kept within 160 blocks of HOME on each axis, and the
        // distance it strays moves into the crew's origin instead. With origin (1000, 0, 0) and
        // the ship 170 blocks east of HOME, the new origin is (1170, 0, 0) and the ship goes back
        // to HOME, so its real position does not change.
        if (Math.abs(off.x) > 160 || Math.abs(off.y) > 160 || Math.abs(off.z) > 160) {
            Vec3 delta = origin.add(off);
            // Every crew member gets the same new origin, built from the first member's origin.
            for (ServerPlayer p : crew) Cosmos.shiftOrigin(p, delta);
            // Move the ship back by the same offset so it stays near home.
            this.teleportTo(this.getX() - off.x, this.getY() - off.y, this.getZ() - off.z);
            // The pilot's client drives the ship, so it has to be told of the jump back or it
            // keeps flying from the old place.
            if (this.getControllingPassenger() instanceof ServerPlayer pilot)
                pilot.connection.send(new ClientboundMoveVehiclePacket(this));
            // The sun, landing and ray checks wait for the next tick, when the real position is
            // read with the new origin.
            return;
        }
        Vec3 real = this.position().add(origin);
        // Within 60 blocks of the sun, crew for whom intoSun returns false are set alight and take
        // 12 lava damage every tick. No landing is checked in that case.
        if (Cosmos.Body.SUN.contains(real, 60.0)) {
            for (ServerPlayer p : crew) {
                if (!Kryptonian.intoSun(p)) {
                    p.igniteForSeconds(8.0F);
                    p.hurt(p.damageSources().lava(), 12.0F);
                }
            }
            return;
        }
        for (Cosmos.Body body : Cosmos.Body.values()) {
            // Bodies with no world are skipped; a body counts as reached within 5 blocks.
            if (body.level() != null && body.contains(real, 5.0)) {
                land(level, body, crew);
                return;
            }
        }
        // Cosmic rays: the first crew member struck ends the check.
        for (ServerPlayer p : crew) {
            if (CosmicRays.expose(p, real, true)) {
                CosmicRays.struck(this);
                return;
            }
        }
    }

    /** Set the ship and crew down on the surface of {@code body}'s world. */
    private void land(ServerLevel level, Cosmos.Body body, List<ServerPlayer> crew) {
        ServerPlayer pilot = crew.get(0);
        ejectPassengers();
        Cosmos.land(pilot, body);
        // The landing world is whatever level Cosmos.land put the pilot in.
        ServerLevel dest = (ServerLevel) pilot.level();
        // floor keeps negative coordinates on the right block and chunk.
        int bx = (int) Math.floor(pilot.getX());
        int bz = (int) Math.floor(pilot.getZ());
        // Load the chunk so the height lookup sees real terrain.
        dest.getChunk(bx >> 4, bz >> 4);
        int top = dest.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz);
        Vec3 at = new Vec3(bx + 0.5, top, bz + 0.5);
        pilot.teleportTo(dest, at.x, at.y, at.z, pilot.getYRot(), pilot.getXRot());
        Entity moved = this.changeDimension(
                new DimensionTransition(dest, at, Vec3.ZERO, this.getYRot(), 0, DimensionTransition.DO_NOTHING));
        // If the ship does not arrive, the crew stays on the surface without being seated.
        if (!(moved instanceof StarshipEntity ship)) return;
        for (ServerPlayer p : crew) {
            if (p != pilot) {
                // The other crew members are landed on the same spot as the pilot.
                Cosmos.land(p, body);
                p.teleportTo(dest, at.x, at.y, at.z, p.getYRot(), p.getXRot());
            }
            p.startRiding(ship, true);
        }
    }

    /** Start the scripted crash from {@code from} to {@code site}. */
    public void beginCrash(Vec3 from, Vec3 site) {
        this.crashFrom = from;
        this.crashTo = site;
        this.entityData.set(CRASH, 0);
        this.throttle = 0;
    }

    private void tickCrash(ServerLevel level) {
        int t = crash() + 1;
        this.entityData.set(CRASH, t);
        // k runs from 0 to 1 over CRASH_TICKS. Because ease = k², a quarter of the path is covered
        // at t = 55 and all of it at 110.
        float k = Math.min(1.0F, t / (float) CRASH_TICKS);
        // Ease in: slow at first, fastest just before the impact.
        float ease = k * k;
        Vec3 at = this.crashFrom.lerp(this.crashTo, ease);
        // Sideways wobble that fades out by the impact.
        double wob = Math.sin(t * 0.35) * (1.0 - k) * 3.0;
        Vec3 dir = this.crashTo.subtract(this.crashFrom).normalize();
        // Horizontal and at right angles to the flight direction.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        at = at.add(side.scale(wob));
        this.setPos(at.x, at.y, at.z);
        this.setDeltaMovement(dir.scale(2.0));
        // Yaw and pitch are chosen so that forward() points along dir.
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        float pitch = (float) Math.toDegrees(-Math.asin(dir.y));
        this.setYRot(yaw);
        this.setXRot(pitch);
        if (t % 4 == 0) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, this.getX(), this.getY() + 1, this.getZ(),
                    6, 1.2, 1.2, 1.2, 0.02);
            level.sendParticles(ParticleTypes.FLAME, this.getX(), this.getY() + 1, this.getZ(),
                    8, 1.0, 1.0, 1.0, 0.05);
        }
        if (t == 1) level.playSound(null, this.blockPosition(), SoundEvents.ELYTRA_FLYING,
                SoundSource.NEUTRAL, 3.0F, 0.5F);
        if (t == 80) level.playSound(null, this.blockPosition(), SoundEvents.ELYTRA_FLYING,
                SoundSource.NEUTRAL, 3.0F, 0.5F);
        // impact clears CRASH, so it runs only once.
        if (t >= CRASH_TICKS) impact(level);
    }

    private void impact(ServerLevel level) {
        // Cleared first, so crashing() is false for the rest of impact.
        this.entityData.set(CRASH, -1);
        this.setPos(this.crashTo.x, this.crashTo.y, this.crashTo.z);
        this.setDeltaMovement(Vec3.ZERO);
        this.setXRot(20.0F);  // nose down
        setDamage(95);        // flyable() now answers no
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, this.getX(), this.getY() + 1, this.getZ(),
                3, 1.5, 0.5, 1.5, 0);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, this.getX(), this.getY() + 1, this.getZ(),
                80, 3.0, 2.0, 3.0, 0.05);
        level.playSound(null, this.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.NEUTRAL, 4.0F, 0.6F);
        // The explosion breaks blocks only if the destruction rule allows it, and deals
        // no damage to entities.
        level.explode(this, null, new ExplosionDamageCalculator() {
            @Override
            public float getEntityDamageAmount(net.minecraft.world.level.Explosion explosion, Entity entity) {
                return 0;
            }
        }, this.getX(), this.getY(), this.getZ(), 3.0F, false, GalririaRules.allows(GalririaRules.Destruction.IMPACTS, level)
                ? Level.ExplosionInteraction.TNT : Level.ExplosionInteraction.NONE);
        // Put the crew on the ground in a ring a few blocks around the wreck.
        List<ServerPlayer> crew = crew();
        ejectPassengers();
        int i = 0;
        for (ServerPlayer p : crew) {
            // Quarter turns starting at 0.4 rad on a 3-block radius. The first player lands about
            // (+2.76, +1.17) from the wreck, and each next one a quarter turn further.
            double a = i++ * Math.PI * 0.5 + 0.4;
            Vec3 at = this.position().add(Math.cos(a) * 3.0, 0.5, Math.sin(a) * 3.0);
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                    (int) Math.floor(at.x), (int) Math.floor(at.z));
            // The heightmap top replaces the 0.5 lift.
            p.teleportTo(level, at.x, top, at.z, p.getYRot(), p.getXRot());
            // No fall damage from the drop to the ground.
            p.resetFallDistance();
            CosmicRays.wakeUp(p, this.getUUID());
        }
        CosmicRays.forgetCrew(this.getUUID());
    }
}
