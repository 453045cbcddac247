// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import org.jetbrains.annotations.Nullable;
import standin.Out;

/**
 * A world: block states in a map over a flat default (stone below y 64, air from 64 up), block
 * entities, entities by id and UUID, game and day time, weather, a random and its dimension key.
 * The client's level extends this too; it may override {@link #entityList()} and the look-ups.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    /** The first y of air in the flat default world. */
    public static final int FLAT_SURFACE = 64;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Holder<Biome> biome = new Holder.Reference<>(
            ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains")), new Biome(0.8F));
    private final DimensionType dimensionType;
    private RegistryAccess ownRegistries;
    private DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this(dimension, dimension == NETHER
                ? new DimensionType(false, true, 0, 256, 128) : new DimensionType(true, false, -64, 384, 384), isClientSide);
    }

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    @Override
    public int getMaxBuildHeight() {
        return dimensionType.minY() + dimensionType.height();
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    /** The server's registries, or (client or no server) this level's own empty set. */
    @Override
    public RegistryAccess registryAccess() {
        MinecraftServer server = getServer();
        if (server != null) return server.registryAccess();
        if (ownRegistries == null) ownRegistries = new RegistryAccess();
        return ownRegistries;
    }

    /** A registry's entries, from the server's registries or else the built-in ones. */
    @SuppressWarnings("unchecked")
    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) {
        return registryAccess().<T>lookup(key).map(l -> (HolderLookup<T>) l)
                .orElseGet(() -> ((Registry<T>) BuiltInRegistries.REGISTRY.get(key.location())).asLookup());
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    // ------------------------------------------------------------------ time and weather

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** Day while the time of day is before dusk (13000 of 24000 ticks). */
    public boolean isDay() {
        // The game counts day from sky darkening, which rain and thunder deepen, and never in a
        // fixed-time dimension; here it is the time of day alone.
        return Math.floorMod(dayTime, 24000L) < 13000L;
    }

    public boolean isNight() {
        return !isDay();
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return raining && thundering;
    }

    /** Rain falls on a place under open sky while it rains. */
    public boolean isRainingAt(BlockPos pos) {
        // The game also needs no motion-blocking block above the place and rain, not snow or none,
        // as the biome's precipitation there.
        return raining && canSeeSky(pos);
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance();
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    // ------------------------------------------------------------------ blocks

    private static long key(BlockPos pos) {
        return BlockPos.asLong(pos.getX(), pos.getY(), pos.getZ());
    }

    /** The flat default: stone below y 64, air from there up and outside the build height. */
    protected BlockState baseState(int y) {
        return y >= getMinBuildHeight() && y < FLAT_SURFACE ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(key(pos));
        return state != null ? state : baseState(pos.getY());
    }

    /** The states set here over the flat default, by packed position (the host keeps them across a restart, as chunks are saved). */
    public Map<Long, BlockState> placedBlocks() {
        return blocks;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return isLoaded(pos);
    }

    /**
     * Puts a state at a place: the old state is told it is being replaced (which drops its block
     * entity if the block changes), a new block entity is made for an entity block, then the new
     * state is told it was placed. False if nothing changed or the place is outside the world.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) return false;
        if (state == baseState(at.getY())) blocks.remove(key(at));
        else blocks.put(key(at), state);
        chunkAt(at);
        // The game calls onRemove and onPlace only on the server; here a client level calls them
        // too.
        old.onRemove(this, at, state, false);
        BlockEntity existing = getBlockEntity(at);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            if (existing == null || old.getBlock() != state.getBlock()) {
                BlockEntity made = entityBlock.newBlockEntity(at, state);
                if (made != null) setBlockEntity(made);
            } else {
                existing.setBlockState(state);
            }
        }
        state.onPlace(this, at, old, false);
        // Only neighbor-changed calls run here; the game also updates neighbors' shapes unless
        // told not to, and sends the change to clients when flagged.
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(at, state.getBlock());
        return true;
    }

    /** Tells the six blocks around {@code pos} that it changed. */
    public void updateNeighborsAt(BlockPos pos, Block changed) {
        // The game notifies west, east, down, up, north, south after NeoForge's cancellable
        // NeighborNotifyEvent; here Direction.values() sets the order and no event is posted.
        for (Direction d : Direction.values()) {
            BlockPos next = pos.relative(d);
            getBlockState(next).handleNeighborChanged(this, next, changed, pos, false);
        }
    }

    /** Whether a block next to {@code pos} gives it redstone power. */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos next = pos.relative(d);
            // The game also counts a conducting neighbor that is strongly powered from another
            // side; here only each neighbor's own signal counts.
            if (getBlockState(next).getSignal(this, next, d) > 0) return true;
        }
        return false;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        // The game leaves the place's fluid, such as water from a waterlogged block, and flags a
        // piston move; here it is always air and movedByPiston is ignored.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Breaks a block; with {@code drop}, the server drops its items (the block's own item unless it
     * has no loot), after {@code BlockDropsEvent}.
     */
    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop && this instanceof ServerLevel server) {
            ItemStack tool = breaker instanceof LivingEntity living ? living.getMainHandItem() : ItemStack.EMPTY;
            List<ItemEntity> drops = new ArrayList<>();
            for (ItemStack stack : Block.getDrops(state, server, pos, getBlockEntity(pos), breaker, tool)) {
                drops.add(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
            }
            if (!drops.isEmpty() && !NeoForge.EVENT_BUS.post(new BlockDropsEvent(server, state, drops, tool)).isCanceled()) {
                for (ItemEntity item : drops) addFreshEntity(item);
            }
        }
        // The game also plays the break particles and sound and leaves the block's fluid instead
        // of air.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(key(pos));
    }

    /** Adds a block entity at its own position (replacing one there) and lets it load. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        BlockEntity old = blockEntities.put(key(pos), blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        chunkAt(pos);
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(key(pos));
        if (old != null) old.setRemoved();
    }

    /** Every block entity, in the order they were added. */
    public Collection<BlockEntity> blockEntityList() {
        return blockEntities.values();
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void levelEvent(int type, BlockPos pos, int data) {
    }

    /** An entity's status byte for the clients (sounds, hurt and the like); the stand-in's clients draw nothing. */
    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    /**
     * Nothing is scheduled here, so the block's tick never comes; the game runs it after the
     * delay.
     */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    /** NeoForge block capabilities: asked of the providers registered for the block there. */
    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, context);
    }

    // ------------------------------------------------------------------ chunks

    private LevelChunk chunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The chunk at chunk coordinates; every chunk exists, and asking for one keeps it loaded. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk getChunk(BlockPos pos) {
        return chunkAt(pos);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    /** The chunks asked for or written to so far. */
    public Collection<LevelChunk> loadedChunks() {
        return chunks.values();
    }

    // ------------------------------------------------------------------ entities

    /** All entities of this level; the client's level answers from the server's. */
    protected Collection<Entity> entityList() {
        return entities.values();
    }

    /**
     * Adds a new entity (after {@code EntityJoinLevelEvent}, which may refuse it). A server level
     * prints {@code [spawn] id x y z} for each new entity that is not a player.
     */
    @Override
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity, false);
    }

    /** Adds an entity, new or loaded from disk with its chunk, as the join event then says; one already removed is refused. */
    public boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity.isRemoved()) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk)).isCanceled()) return false;
        // The game refuses an entity whose UUID is already in the level; here the map is keyed by
        // numeric id, so a same-id entity replaces the one there.
        entities.put(entity.getId(), entity);
        if (!loadedFromDisk && !isClientSide && !(entity instanceof Player)) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            Out.line(String.format(Locale.ROOT, "[spawn] %s %.1f %.1f %.1f", id, entity.getX(), entity.getY(), entity.getZ()));
        }
        return true;
    }

    /** Takes an entity out (Entity.discard/remove call this). */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getId()) != null) {
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity e : entityList()) if (e.getId() == id) return e;
        return null;
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        for (Entity e : entityList()) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    /**
     * No block's collision shape and no entity that can be collided with (other than the
     * entity's own vehicle or riders) overlaps the box.
     */
    @Override
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        // The game also leaves out spectators, checks the world border and skips entities sharing
        // a root vehicle; here only the direct vehicle and riders are skipped.
        return LevelAccessor.super.noCollision(entity, box) && getEntities(entity, box, e -> e.canBeCollidedWith()
                && (entity == null || e != entity.getVehicle() && e.getVehicle() != entity)).isEmpty();
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entityList())) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entityList())) {
            T t = test.tryCast(e);
            if (t != null && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(type), box, filter);
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Nullable
    public Player getPlayerByUUID(@Nullable UUID uuid) {
        for (Player p : players()) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    @Nullable
    public Player getNearestPlayer(Entity entity, double range) {
        // The game leaves spectators out of this search; here they are included.
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), range, e -> true);
    }

    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double range, boolean creativeToo) {
        // The game's flag works the other way: true leaves out creative and spectator players and
        // false only spectators; here true keeps all and false leaves out both.
        return getNearestPlayer(x, y, z, range, e -> creativeToo || !(e instanceof Player p && (p.isCreative() || p.isSpectator())));
    }

    /** The closest matching player within range (a negative range means any distance). */
    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double range, @Nullable Predicate<Entity> filter) {
        Player best = null;
        double bestSqr = Double.MAX_VALUE;
        for (Player p : players()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((range < 0 || d < range * range) && d < bestSqr) {
                best = p;
                bestSqr = d;
            }
        }
        return best;
    }

    // ------------------------------------------------------------------ sound and particles

    /** Prints {@code [sound] id} when a player hears it: the server plays it to the players in range but {@code except}. */
    @Override
    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player except, BlockPos pos, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos, sound.value(), source, volume, pitch);
    }

    public void playSound(@Nullable Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
                          float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        // The game's client plays it only when except is its own local player; here any non-null
        // except counts.
        if (isClientSide) {
            // The client plays a sound for its own player's action only.
            if (except != null) Out.line("[sound] " + sound.getLocation());
            return;
        }
        double range = 16.0 * Math.max(1.0F, volume);
        for (Player p : players()) {
            if (p != except && p.distanceToSqr(x, y, z) <= range * range) {
                Out.line("[sound] " + sound.getLocation());
                return;
            }
        }
    }

    /** A sound the client plays by itself. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
        // This prints on a server level too, where the game's Level does nothing; position, volume
        // and the distance delay are ignored.
        Out.line("[sound] " + sound.getLocation());
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z,
                                         double dx, double dy, double dz) {
    }

    // ------------------------------------------------------------------ explosions

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire,
                             ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, fire, interaction);
    }

    /** Runs an explosion now: it breaks what its interaction allows and hurts the entities in reach. */
    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damageSource,
                             @Nullable ExplosionDamageCalculator calculator, double x, double y, double z, float radius,
                             boolean fire, ExplosionInteraction interaction) {
        // The game picks by game rules, keeping blocks for MOB when mobGriefing is off and letting
        // drops decay; here every interaction but NONE destroys, and TRIGGER is absent.
        Explosion explosion = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire,
                interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY);
        if (!isClientSide) explosion.explode();
        return explosion;
    }

    /** What an explosion may do to blocks. */
    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT
    }
}
