// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import org.jetbrains.annotations.Nullable;

/**
 * Anything in a level: position (and the previous tick's), motion, rotation, a box from its
 * dimensions, synched data, persistent data, attachments, passengers and fire/frost counters.
 * A plain entity does not move by itself; {@link #move} applies simple block collision and
 * counts the fall, and living entities call it each tick.
 */
public abstract class Entity extends AttachmentHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();

    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;

    protected boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean noPhysics;
    protected boolean blocksBuilding;
    public float fallDistance;
    public int tickCount;
    public int invulnerableTime;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int portalCooldown;
    private int airSupply = 300;

    private boolean noGravity;
    private boolean invulnerable;
    private boolean invisible;
    private boolean glowingTag;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean customNameVisible;
    @Nullable
    private Component customName;
    @Nullable
    private RemovalReason removalReason;

    public Vec3 stuckSpeedMultiplier = Vec3.ZERO;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable
    private Entity vehicle;
    @Nullable
    private CompoundTag persistentData;

    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    // ---- identity and level

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    /** For the stand-in game: moves the entity to another level (it is not added there). */
    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getStringUUID() {
        return uuid.toString();
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    @Nullable
    public MinecraftServer getServer() {
        return level.getServer();
    }

    /** The data other mods and the game keep on an entity; saved with it. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- position, rotation, motion

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getX(double scale) {
        return x + getBbWidth() * scale;
    }

    public double getY(double scale) {
        return y + getBbHeight() * scale;
    }

    public double getZ(double scale) {
        return z + getBbWidth() * scale;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition());
    }

    /** Where the entity was, partway (0..1) from the last tick to this one. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float w = dimensions.width() / 2.0F;
        this.bb = new AABB(x - w, y, z - w, x + w, y + dimensions.height(), z + w);
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Places the entity and makes the new place the previous one too (no motion in between). */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void moveTo(BlockPos pos, float yRot, float xRot) {
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void setOldPosAndRot() {
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        yRotO = yRot;
        xRotO = xRot;
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, yRot, xRot);
        for (Entity passenger : passengers) positionRider(passenger);
    }

    /**
     * Teleports within the same level, or into another one (the entity is moved between the
     * levels' lists). A coordinate or rotation named in relative is an offset from the current one.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (relative.contains(RelativeMovement.X)) x += this.x;
        if (relative.contains(RelativeMovement.Y)) y += this.y;
        if (relative.contains(RelativeMovement.Z)) z += this.z;
        if (relative.contains(RelativeMovement.Y_ROT)) yRot += this.yRot;
        if (relative.contains(RelativeMovement.X_ROT)) xRot += this.xRot;
        if (level != this.level) {
            this.level.removeEntity(this);
            this.level = level;
            this.removalReason = null;
            moveTo(x, y, z, yRot, xRot);
            level.addFreshEntity(this);
        } else {
            moveTo(x, y, z, yRot, xRot);
        }
        return true;
    }

    /**
     * Moves the entity to the transition's place, rotation and speed (riders get off first), then
     * runs its after-step. Within the same level the entity itself moves; into another level a
     * fresh entity of its type is made there from its saved data (and saved attachments), and
     * this one is removed. Gives the entity that arrived, or null when none did.
     */
    @Nullable
    public Entity changeDimension(DimensionTransition transition) {
        if (!(level instanceof ServerLevel) || isRemoved()) return null;
        // In the game the riders travel along and mount again at the destination, but here they
        // are put off and stay behind.
        ejectPassengers();
        stopRiding();
        Vec3 to = transition.pos();
        Entity arrived = this;
        if (transition.newLevel() == level) {
            moveTo(to.x, to.y, to.z, transition.yRot(), transition.xRot());
        } else {
            arrived = type.create(transition.newLevel());
            if (arrived == null) return null;
            arrived.load(saveWithoutId(new CompoundTag()));
            arrived.loadSavedDataFrom(this);
            arrived.moveTo(to.x, to.y, to.z, transition.yRot(), transition.xRot());
            setRemoved(RemovalReason.CHANGED_DIMENSION);
            transition.newLevel().addFreshEntity(arrived);
        }
        arrived.setDeltaMovement(transition.speed());
        transition.postDimensionTransition().onTransition(arrived);
        return arrived;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot));
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? yRot : yRotO + (yRot - yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? xRot : xRotO + (xRot - xRotO) * partialTick;
    }

    public float getYHeadRot() {
        // The game's Entity gives 0 here, while this stub gives yRot.
        return yRot;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public Vec3 getUpVector(float partialTick) {
        return Vec3.directionFromRotation(getViewXRot(partialTick) - 90.0F, getViewYRot(partialTick));
    }

    /** Turns to look at the point from the eyes or the feet. */
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        double fromY = anchor == EntityAnchorArgument.Anchor.EYES ? getEyeY() : y;
        double dx = target.x - x;
        double dy = target.y - fromY;
        double dz = target.z - z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }

    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    /**
     * Adds a steering input (strafe, up, forward; at most one long) scaled by the speed to the
     * motion, turned by the facing.
     */
    public void moveRelative(float speed, Vec3 input) {
        double lengthSqr = input.lengthSqr();
        if (lengthSqr < 1.0E-7) return;
        Vec3 step = (lengthSqr > 1.0 ? input.normalize() : input).scale(speed);
        double sin = Math.sin(Math.toRadians(yRot));
        double cos = Math.cos(Math.toRadians(yRot));
        setDeltaMovement(deltaMovement.add(step.x * cos - step.z * sin, step.y, step.z * cos + step.x * sin));
    }

    public void push(double dx, double dy, double dz) {
        setDeltaMovement(deltaMovement.add(dx, dy, dz));
        hasImpulse = true;
    }

    public void push(Vec3 by) {
        push(by.x, by.y, by.z);
    }

    /** The motion the entity is known to have: its motion this tick. */
    public Vec3 getKnownMovement() {
        return deltaMovement;
    }

    /** The block under the feet, whose friction and speed factor act on the entity's walking. */
    public BlockPos getBlockPosBelowThatAffectsMyMovement() {
        return BlockPos.containing(x, y - 0.5000001, z);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /**
     * Moves by the given step: up or down first, then along x, then z. Unless noPhysics is set,
     * the first block on the way that blocks motion stops that axis where the box meets it (sets
     * the collision flags); sideways, every block from the feet to the head counts. An entity
     * that ends on top of such a block is on the ground, and landing applies the fall counted so
     * far as fall damage.
     */
    public void move(MoverType type, Vec3 step) {
        if (stuckSpeedMultiplier.lengthSqr() > 1.0E-7) {
            step = step.multiply(stuckSpeedMultiplier);
            stuckSpeedMultiplier = Vec3.ZERO;
            setDeltaMovement(Vec3.ZERO);
        }
        if (noPhysics) {
            setPos(x + step.x, y + step.y, z + step.z);
            checkInsideBlocks();
            return;
        }
        double dx = step.x;
        double dy = step.y;
        double dz = step.z;
        double nx = x;
        double ny = y;
        double nz = z;
        verticalCollision = false;
        // Unlike the game, which tests the whole box against block shapes, the vertical pass here
        // checks only the column under the centre, and every blocking block counts as a full cube,
        // so a box overhanging a ledge falls.
        if (dy < 0.0) {
            ny = y + dy;
            for (int b = (int) Math.floor(y - 1.0E-7); b >= (int) Math.floor(ny); b--) {
                if (blocks(BlockPos.containing(x, b, z))) {
                    verticalCollision = true;
                    ny = b + 1.0;
                    break;
                }
            }
        } else if (dy > 0.0) {
            double head = y + getBbHeight();
            ny = y + dy;
            for (int b = (int) Math.floor(head + 1.0E-7); b <= (int) Math.floor(ny + getBbHeight()); b++) {
                if (blocks(BlockPos.containing(x, b, z))) {
                    verticalCollision = true;
                    ny = b - getBbHeight();
                    break;
                }
            }
        }
        double ax = clearance(true, dx, x, ny, z);
        nx = x + ax;
        double az = clearance(false, dz, nx, ny, z);
        nz = z + az;
        boolean stopX = ax != dx;
        boolean stopZ = az != dz;
        horizontalCollision = stopX || stopZ;
        double fell = y - ny;
        setPos(nx, ny, nz);
        onGround = dy <= 0.0 && blocks(BlockPos.containing(nx, ny - 1.0E-3, nz));
        if (onGround) {
            if (fallDistance > 0.0F) causeFallDamage(fallDistance, 1.0F, damageSources().fall());
            resetFallDistance();
            if (deltaMovement.y < 0) setDeltaMovement(deltaMovement.x, 0.0, deltaMovement.z);
        } else if (fell > 0.0) {
            fallDistance += (float) fell;
        }
        if (horizontalCollision) {
            setDeltaMovement(stopX ? 0.0 : deltaMovement.x, deltaMovement.y, stopZ ? 0.0 : deltaMovement.z);
        }
        if (verticalCollision && dy > 0) setDeltaMovement(deltaMovement.x, 0.0, deltaMovement.z);
        checkInsideBlocks();
    }

    /** Lets each block the entity's box is inside act on it (cobwebs slow, fire burns). */
    private void checkInsideBlocks() {
        AABB box = bb.deflate(1.0E-6);
        BlockPos from = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos to = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            level.getBlockState(pos).entityInside(level, pos, this);
            if (isRemoved()) return;
        }
    }

    /** Slows the entity's next move by the factors (cobwebs, berry bushes) and stops its fall. */
    public void makeStuckInBlock(BlockState state, Vec3 speedMultiplier) {
        resetFallDistance();
        stuckSpeedMultiplier = speedMultiplier;
    }

    /**
     * How much of a sideways step (along x, or else z) the box can take before its leading face
     * meets a column that holds, anywhere from the feet to the head, a block that blocks motion.
     */
    private double clearance(boolean alongX, double step, double px, double py, double pz) {
        if (step == 0.0) return 0.0;
        double half = getBbWidth() / 2.0;
        double edge = (alongX ? px : pz) + Math.signum(step) * half;
        double across = alongX ? pz : px;
        int dir = step > 0.0 ? 1 : -1;
        int from = (int) Math.floor(edge - dir * 1.0E-7) + dir;
        int to = (int) Math.floor(edge + step - dir * 1.0E-7);
        for (int b = from; dir > 0 ? b <= to : b >= to; b += dir) {
            for (int c = (int) Math.floor(across - half + 1.0E-7); c <= (int) Math.floor(across + half - 1.0E-7); c++) {
                for (int h = (int) Math.floor(py + 1.0E-7); h <= (int) Math.floor(py + getBbHeight() - 1.0E-7); h++) {
                    if (blocks(alongX ? new BlockPos(b, h, c) : new BlockPos(c, h, b))) {
                        return (dir > 0 ? b : b + 1) - edge;
                    }
                }
            }
        }
        return step;
    }

    private boolean blocks(BlockPos pos) {
        return level.getBlockState(pos).blocksMotion();
    }

    /**
     * The game's version passes the fall on to each passenger before giving false, but this one
     * ignores passengers.
     */
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    public void resetFallDistance() {
        fallDistance = 0.0F;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    // ---- size

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    /** Takes the size getDimensions gives now, keeping the feet where they are. */
    public void refreshDimensions() {
        // The game sizes the entity for its current pose, but here the standing size is always
        // taken, so a pose-dependent getDimensions override has no effect through this path.
        dimensions = getDimensions(Pose.STANDING);
        setPos(x, y, z);
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public AABB getBoundingBoxForCulling() {
        return bb;
    }

    public float getEyeHeight() {
        return dimensions.eyeHeight();
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public Vec3 getEyePosition(float partialTick) {
        Vec3 at = getPosition(partialTick);
        return at.add(0.0, getEyeHeight(), 0.0);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox;
        double dy = y - oy;
        double dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    // ---- life

    public void tick() {
        baseTick();
    }

    /** What every entity does each tick: remembers where it was, counts ticks, burns and thaws, cools portal use. */
    public void baseTick() {
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        if (vehicle != null) {
            if (vehicle.isRemoved()) stopRiding();
            else vehicle.positionRider(this);
        }
        if (portalCooldown > 0) portalCooldown--;
        if (remainingFireTicks > 0) {
            // A fire-immune entity loses all its fire at once here, while in the game it burns
            // down four ticks at a time.
            if (fireImmune() || isInWater()) {
                remainingFireTicks = 0;
            } else {
                if (remainingFireTicks % 20 == 0) hurt(damageSources().onFire(), 1.0F);
                remainingFireTicks--;
            }
        }
        if (ticksFrozen > 0 && !isInPowderSnow()) ticksFrozen = Math.max(0, ticksFrozen - 2);
    }

    public boolean isInPowderSnow() {
        return false;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    /** Marks the entity removed and takes it out of its level. */
    public void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        ejectPassengers();
        stopRiding();
        level.removeEntity(this);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    /** A plain entity takes no damage; living entities and the mod's entities override. */
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        // In the game a creative player's damage also gets past invulnerability, and fire damage
        // is refused for a fire-immune entity; this stub handles neither case.
        return isRemoved() || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        // The game uses the box's average side length, scaled by the view distance setting, but
        // here only the x size counts.
        double size = bb.getXsize() * 64.0;
        return distanceSqr < size * size;
    }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void thunderHit(ServerLevel level, LightningBolt bolt) {
        igniteForSeconds(8.0F);
        hurt(damageSources().lightningBolt(), 5.0F);
    }

    // ---- fire, frost, water

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void igniteForSeconds(float seconds) {
        int ticks = (int) (seconds * 20.0F);
        if (remainingFireTicks < ticks) remainingFireTicks = ticks;
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public boolean isOnFire() {
        return !fireImmune() && remainingFireTicks > 0;
    }

    public int getTicksFrozen() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticks) {
        this.ticksFrozen = ticks;
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    public boolean canFreeze() {
        return true;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        this.airSupply = air;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public boolean isInWater() {
        // The game tracks water contact over the whole box each tick, but here only the fluid in
        // the feet block counts, and for isUnderWater only the fluid at the eyes.
        return level.getFluidState(blockPosition()).is(FluidTags.WATER);
    }

    public boolean isUnderWater() {
        return level.getFluidState(BlockPos.containing(x, getEyeY(), z)).is(FluidTags.WATER);
    }

    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        return level.getFluidState(BlockPos.containing(x, getEyeY(), z)).is(fluid);
    }

    public boolean isInLava() {
        return level.getFluidState(blockPosition()).is(FluidTags.LAVA);
    }

    public boolean isInWaterOrRain() {
        return isInWater() || level.isRainingAt(blockPosition());
    }

    public boolean isInWaterRainOrBubble() {
        // Bubble columns, which the game also counts, are not checked here.
        return isInWaterOrRain();
    }

    /** A phasing or ghostly entity never counts as inside a block; otherwise its eyes inside a blocking block do. */
    public boolean isInWall() {
        return !noPhysics && level.getBlockState(BlockPos.containing(x, getEyeY(), z)).blocksMotion();
    }

    public void setPortalCooldown() {
        portalCooldown = 300;
    }

    // ---- flags

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isCrouching() {
        // The game reads crouching from the crouching pose, not from the shift key.
        return shiftKeyDown;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowingTag = glowing;
    }

    public boolean isCurrentlyGlowing() {
        return glowingTag;
    }

    public int getTeamColor() {
        PlayerTeam team = getTeam();
        Integer colour = team == null || team.getColor() == null ? null : team.getColor().getColor();
        return colour == null ? 0xFFFFFF : colour;
    }

    @Nullable
    public PlayerTeam getTeam() {
        // The game reads the team from the level's scoreboard on either side, but here a client
        // has no server and so never has a team.
        MinecraftServer server = level.getServer();
        return server == null ? null : server.getScoreboard().getPlayersTeam(getScoreboardName());
    }

    public boolean isAlliedTo(Entity other) {
        PlayerTeam team = getTeam();
        return team != null && team == other.getTeam();
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        level.playSound(null, x, y, z, sound, getSoundSource(), volume, pitch);
    }

    public net.minecraft.sounds.SoundSource getSoundSource() {
        return net.minecraft.sounds.SoundSource.NEUTRAL;
    }

    // ---- names

    public Component getName() {
        return customName != null ? customName : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        // The game formats the name with the team's colours and adds a hover event, but here the
        // plain name is returned.
        return getName();
    }

    public String getScoreboardName() {
        return getStringUUID();
    }

    @Nullable
    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    // ---- riding

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    @Nullable
    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    @Nullable
    public LivingEntity getControllingPassenger() {
        return null;
    }

    /** Whether this side moves the entity: the local player's client when that player steers it, else the server. */
    public boolean isControlledByLocalInstance() {
        return getControllingPassenger() instanceof Player player ? player.isLocalPlayer() : !level.isClientSide;
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    /** Mounts the vehicle (posting the mount event, which may refuse) and takes the rider's place on it. */
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == this.vehicle) return false;
        if (!force && !vehicle.canAddPassenger(this)) return false;
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, true)).isCanceled()) return false;
        if (isPassenger()) stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.positionRider(this);
        return true;
    }

    /** Gets off the vehicle, unless the dismount event (posted on every dismount) is cancelled. */
    public void stopRiding() {
        if (vehicle == null) return;
        if (NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, false)).isCanceled()) return;
        Entity was = vehicle;
        vehicle = null;
        was.passengers.remove(this);
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
    }

    protected boolean canAddPassenger(Entity passenger) {
        return passengers.isEmpty();
    }

    public void positionRider(Entity passenger) {
        positionRider(passenger, Entity::setPos);
    }

    protected void positionRider(Entity passenger, MoveFunction move) {
        // The game places a rider at the vehicle's passenger attachment point minus the rider's
        // own vehicle attachment, but here its feet go to the centre of the box's top.
        move.accept(passenger, x, y + getBbHeight(), z);
    }

    // ---- saving

    /**
     * Writes the entity with its type id, or false when it is removed or its type is not
     * registered. Passengers are saved inside it.
     */
    public boolean save(CompoundTag tag) {
        // The game's save refuses passengers and its saveAsPassenger writes them; here the two are
        // swapped, so save also writes a rider and saveAsPassenger refuses one.
        if (isRemoved()) return false;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null) return false;
        tag.putString("id", id.toString());
        saveWithoutId(tag);
        return true;
    }

    /** As save, for a passenger (saved by its vehicle instead). */
    public boolean saveAsPassenger(CompoundTag tag) {
        return !isPassenger() && save(tag);
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putDouble("X", x);
        tag.putDouble("Y", y);
        tag.putDouble("Z", z);
        tag.putDouble("MotionX", deltaMovement.x);
        tag.putDouble("MotionY", deltaMovement.y);
        tag.putDouble("MotionZ", deltaMovement.z);
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putFloat("FallDistance", fallDistance);
        tag.putInt("Fire", remainingFireTicks);
        tag.putInt("TicksFrozen", ticksFrozen);
        tag.putInt("Air", airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putBoolean("NoGravity", noGravity);
        tag.putBoolean("Glowing", glowingTag);
        tag.putUUID("UUID", uuid);
        // The game stores the custom name as serialised text, but here only its plain string is
        // kept and load rebuilds a literal, so any styling is lost.
        if (customName != null) tag.putString("CustomName", customName.getString());
        tag.putBoolean("CustomNameVisible", customNameVisible);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        if (!passengers.isEmpty()) {
            // The game writes Passengers as a list, but here it is a compound keyed 0, 1, 2.
            CompoundTag riders = new CompoundTag();
            int i = 0;
            for (Entity passenger : passengers) {
                CompoundTag one = new CompoundTag();
                if (passenger.save(one)) riders.put(Integer.toString(i++), one);
            }
            tag.put("Passengers", riders);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        setDeltaMovement(tag.getDouble("MotionX"), tag.getDouble("MotionY"), tag.getDouble("MotionZ"));
        setYRot(tag.getFloat("YRot"));
        setXRot(tag.getFloat("XRot"));
        setOldPosAndRot();
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getInt("Fire");
        ticksFrozen = tag.getInt("TicksFrozen");
        if (tag.contains("Air")) airSupply = tag.getInt("Air");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        noGravity = tag.getBoolean("NoGravity");
        glowingTag = tag.getBoolean("Glowing");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        customNameVisible = tag.getBoolean("CustomNameVisible");
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
    }

    // ---- spawning things

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) {
        return spawnAtLocation(stack, 0.0F);
    }

    /** Drops the stack as an item entity at the entity's feet (raised by offsetY); nothing for an empty stack or on a client. */
    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float offsetY) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, x, y + offsetY, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    /** What the server sends to show the entity to a client; the stand-in sends no game packets. */
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity entity) {
        // The game returns its add-entity packet here, but this stub returns null.
        return null;
    }

    /** Where clients last heard the entity was; the stand-in sends no positions. */
    public void syncPacketPositionCodec(double x, double y, double z) {
    }

    public void startSeenByPlayer(ServerPlayer player) {
    }

    public void stopSeenByPlayer(ServerPlayer player) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName().getString() + ", id " + id + ", "
                + String.format("%.1f %.1f %.1f", x, y, z) + "]";
    }

    /** Places a rider: moves it to the given point. */
    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        CHANGED_DIMENSION
    }
}
