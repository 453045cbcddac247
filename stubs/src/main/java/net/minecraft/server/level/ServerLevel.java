// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import org.jetbrains.annotations.Nullable;

/**
 * A server's level of one dimension. The host makes one per dimension with its generator
 * ({@link #ServerLevel(MinecraftServer, ResourceKey, ChunkGenerator)}), adds the player with
 * {@link #addNewPlayer} and calls {@link #tick} once per game tick.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    /**
     * One fixed seed for every level. The game takes it from the world's options.
     */
    private static final long SEED = 20240613L;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final StructureManager structureManager = new StructureManager();
    private final StructureTemplateManager structureTemplates = new StructureTemplateManager();
    private final DimensionDataStorage dataStorage;
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private int clearWeatherTime;
    private int rainTime;

    private record ScheduledTick(BlockPos pos, Block block, long due) {
    }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator);
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
    }

    /** A level of the given dimension type (the host reads it and the generator from the dimension's data). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType,
                       ChunkGenerator generator) {
        super(dimension, dimensionType, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator);
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return SEED;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public StructureTemplateManager getStructureManager() {
        return structureTemplates;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public PoiManager getPoiManager() {
        // A new PoiManager on each call. The game keeps one per level.
        return new PoiManager(this);
    }

    public RecipeManager getRecipeManager() {
        return server.getRecipeManager();
    }

    /** The biome there, from the generator's biome source. */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return chunkSource.getGenerator().getBiomeSource().getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2,
                pos.getZ() >> 2, chunkSource.randomState().sampler());
    }

    /** The spawn point: the top of the column at 0, 0. */
    public BlockPos getSharedSpawnPos() {
        return getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, BlockPos.ZERO);
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entityList()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public Iterable<Entity> getAllEntities() {
        return new ArrayList<>(entityList());
    }

    /** Every entity of the level the test picks and the filter accepts. */
    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entityList())) {
            T t = test.tryCast(e);
            if (t != null && !e.isRemoved() && filter.test(t)) out.add(t);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<? extends T> getEntities(EntityType<T> type, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entityList())) {
            if (e.getType() == type && !e.isRemoved() && filter.test((T) e)) out.add((T) e);
        }
        return out;
    }

    /**
     * Adds the entity; each player within its tracking range starts to see it, and a player
     * added starts to see each entity within range (StartTracking, as the game's tracker posts it).
     */
    @Override
    public boolean addFreshEntity(Entity entity) {
        // Tracking starts only when an entity is added. The game also starts and stops it as
        // players and entities move, and posts StopTracking too.
        if (!super.addFreshEntity(entity)) return false;
        for (ServerPlayer p : players()) {
            if (p != entity && tracks(p, entity)) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(p, entity));
        }
        if (entity instanceof ServerPlayer joined) {
            for (Entity e : entityList()) {
                if (e != joined && tracks(joined, e)) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(joined, e));
            }
        }
        return true;
    }

    /** Whether the player is within the entity's tracking range (capped at the view distance, 10 chunks), across the ground. */
    private static boolean tracks(ServerPlayer player, Entity entity) {
        double range = Math.min(entity.getType().clientTrackingRange(), 10) * 16.0;
        double dx = player.getX() - entity.getX();
        double dz = player.getZ() - entity.getZ();
        return dx * dx + dz * dz <= range * range;
    }

    /** The host's way in for its player: added like any entity, without a spawn line; the chunks around it generate. */
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
        chunkSource.chunkMap.move(player);
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        // Always true. The game refuses blocks under spawn protection or outside the world border.
        return true;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    /** For the host: the game time a server started again goes on from. */
    public void setGameTime(long time) {
        this.gameTime = time;
    }

    /** Clear weather for {@code clearTime} ticks, or rain (and thunder) for {@code rainTime} ticks. */
    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = rainTime;
        this.raining = raining;
        this.thundering = raining && thundering;
    }

    /** Particles are sent to clients and drawn there; the stand-in shows none. Returns the players it reached. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // Counts every player of the level. The game counts only those within 32 blocks, or 512
        // when forced.
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y,
                                                             double z, int count, double dx, double dy, double dz, double speed) {
        // Distance and force are ignored. The game sends only within 32 blocks, or 512 when
        // forced.
        return player.level() == this;
    }

    /**
     * Where the nearest start of a structure of the tag is, as /locate finds one: the nearest of
     * what the generator finds for each (at most radius rings of its placement out); null if none.
     */
    @Nullable
    public BlockPos findNearestMapStructure(TagKey<Structure> structures, BlockPos from, int radius, boolean skipKnown) {
        // skipKnown is ignored. When it is true, the game skips structures already found for
        // explorer maps.
        BlockPos nearest = null;
        for (Structure structure : registryAccess().registryOrThrow(Registries.STRUCTURE).holders()
                .filter(h -> h.is(structures)).map(Holder::value).toList()) {
            BlockPos at = chunkSource.getGenerator().findNearestMapStructure(this, structure, from, radius);
            if (at != null && (nearest == null || at.distSqr(from) < nearest.distSqr(from))) nearest = at;
        }
        return nearest;
    }

    /**
     * Does nothing. The game queues the event and then calls the block's triggerEvent, which
     * pistons and note blocks rely on.
     */
    public void blockEvent(BlockPos pos, Block block, int type, int data) {
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Duplicates are kept. The game ignores a tick already scheduled for the same block at
        // that position.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    /**
     * One game tick: the chunks players came near generate, time and weather advance, due block
     * ticks run, each block entity's ticker (from its block) runs, then each entity ticks between
     * {@code EntityTickEvent.Pre} (which may skip it) and {@code Post}; removed entities are dropped.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        for (ServerPlayer player : players()) chunkSource.chunkMap.move(player);
        // When every player has slept long enough, the night passes: morning comes, the rain
        // stops and they all wake.
        List<ServerPlayer> sleepers = players();
        if (!sleepers.isEmpty() && sleepers.stream().allMatch(p -> p.isSpectator() || p.isSleepingLongEnough())) {
            dayTime += 24000L - Math.floorMod(dayTime, 24000L);
            if (raining) setWeatherParameters(0, 0, false, false);
            for (ServerPlayer p : sleepers) if (p.isSleeping()) p.stopSleepInBed(false, false);
        }
        gameTime++;
        dayTime++;
        // When rain ends, no new clear period is drawn, and when the clear time runs out no rain
        // begins. The game draws new random durations so the weather keeps cycling.
        if (raining && rainTime > 0 && --rainTime == 0) {
            raining = false;
            thundering = false;
        } else if (!raining && clearWeatherTime > 0) {
            clearWeatherTime--;
        }
        // Due ticks run in the order they were scheduled, with no per-tick limit. The game orders
        // them by due time and priority and caps how many run per tick.
        for (ScheduledTick t : new ArrayList<>(scheduledTicks)) {
            if (t.due() > gameTime) continue;
            scheduledTicks.remove(t);
            BlockState state = getBlockState(t.pos());
            if (state.is(t.block())) state.tick(this, t.pos(), random);
        }
        for (BlockEntity be : new ArrayList<>(blockEntityList())) {
            if (be.isRemoved()) continue;
            tickBlockEntity(be);
        }
        for (Entity e : new ArrayList<>(entityList())) {
            if (e.isRemoved()) continue;
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) continue;
            e.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        }
        for (Entity e : new ArrayList<>(entityList())) {
            if (e.isRemoved()) removeEntity(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockState state = getBlockState(be.getBlockPos());
        if (!(state.getBlock() instanceof EntityBlock block)) return;
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }
}
