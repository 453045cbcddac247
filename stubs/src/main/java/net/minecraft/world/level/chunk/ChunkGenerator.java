// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import org.jetbrains.annotations.Nullable;

/**
 * A dimension's generator over the stand-in's flat world (stone below y 64, air above): its
 * biome source, the structure sets it places and whether it decorates chunks (the overworld
 * does; a flat dimension as its settings say). The chunk map generates each chunk once, when a
 * player first comes near it: its surface, then the parts of the structures that reach into it,
 * then its biome's placed features, then its biome's creatures.
 */
public class ChunkGenerator {
    /** How far, in chunks, a structure's pieces may reach from the chunk it starts in. */
    private static final int STRUCTURE_REACH = 8;

    private final BiomeSource biomeSource;
    private final List<StructureSet> structureSets;
    private final boolean decorates;
    /** Each set's start in the chunks asked about so far (empty where none starts). */
    private final Map<StructureSet, Map<Long, Optional<Start>>> starts = new IdentityHashMap<>();

    private record Start(Structure structure, StructureStart start) {
    }

    public ChunkGenerator(BiomeSource biomeSource, List<StructureSet> structureSets, boolean decorates) {
        this.biomeSource = biomeSource;
        this.structureSets = List.copyOf(structureSets);
        this.decorates = decorates;
    }

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** The y of the top generated block of a column (the flat world's last stone layer). */
    public int getFirstOccupiedHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        // One fixed height for every column and heightmap type, where the game's noise-based
        // generator works it out per column from the terrain.
        return Level.FLAT_SURFACE - 1;
    }

    /**
     * The overworld's surface rule covers its land with grass: every biome it places gets a grass
     * block on top. The other dimensions keep the flat stone.
     */
    public void buildSurface(ServerLevel level, ChunkPos chunk) {
        // Every overworld column gets grass whatever its biome; the game's surface rules choose by
        // biome, such as sand in a desert.
        if (level.dimension() != Level.OVERWORLD) return;
        for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x++) {
            for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
                // Written block by block into the loaded level, whereas the game fills the surface
                // into the chunk during generation, before it is loaded.
                level.setBlock(new BlockPos(x, Level.FLAT_SURFACE - 1, z), Blocks.GRASS_BLOCK.defaultBlockState(),
                        Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Writes into the chunk the part of each structure start within reach whose box reaches it,
     * then (when decorating) runs the placed features of the chunk's biome from its corner.
     */
    public void applyBiomeDecoration(ServerLevel level, ChunkPos chunk) {
        long seed = level.getSeed();
        BoundingBox column = new BoundingBox(chunk.getMinBlockX(), level.getMinBuildHeight(), chunk.getMinBlockZ(),
                chunk.getMaxBlockX(), level.getMaxBuildHeight(), chunk.getMaxBlockZ());
        for (StructureSet set : structureSets) {
            int spacing = set.placement().spacing();
            for (int rx = Math.floorDiv(chunk.x - STRUCTURE_REACH, spacing); rx <= Math.floorDiv(chunk.x + STRUCTURE_REACH, spacing); rx++) {
                for (int rz = Math.floorDiv(chunk.z - STRUCTURE_REACH, spacing); rz <= Math.floorDiv(chunk.z + STRUCTURE_REACH, spacing); rz++) {
                    ChunkPos at = set.placement().getPotentialStructureChunk(seed, rx * spacing, rz * spacing);
                    if (Math.abs(at.x - chunk.x) > STRUCTURE_REACH || Math.abs(at.z - chunk.z) > STRUCTURE_REACH) continue;
                    Start start = startAt(level, set, at);
                    if (start != null && start.start().getBoundingBox().intersects(column)) {
                        start.start().placeInChunk(level, level.structureManager(), this,
                                WorldgenRandom.seeded(seed, chunk.x, chunk.z), column, chunk);
                    }
                }
            }
        }
        if (!decorates) return;
        List<PlacedFeature> features = biomeAt(level, chunk).value().getGenerationSettings().features();
        // All of the biome's features run in one flat list; the game runs them by decoration step,
        // with structures placed within the steps too.
        for (int i = 0; i < features.size(); i++) {
            features.get(i).placeWithBiomeCheck(level, WorldgenRandom.seeded(seed, chunk.x, chunk.z, i),
                    new BlockPos(chunk.getMinBlockX(), 0, chunk.getMinBlockZ()));
        }
    }

    /** The creatures of the chunk's biome that a new chunk gets. */
    public void spawnOriginalMobs(ServerLevel level, ChunkPos chunk) {
        NaturalSpawner.spawnMobsForChunkGeneration(level, biomeAt(level, chunk), chunk,
                WorldgenRandom.seeded(level.getSeed(), chunk.x, chunk.z, -1));
    }

    /**
     * Where the nearest start of the structure is (its chunk's corner, at y 0), from the regions
     * of its sets' placements in square rings around pos, at most radius rings out; null if none.
     */
    @Nullable
    public BlockPos findNearestMapStructure(ServerLevel level, Structure structure, BlockPos pos, int radius) {
        ChunkPos from = new ChunkPos(pos);
        BlockPos best = null;
        for (StructureSet set : structureSets) {
            if (set.structures().stream().noneMatch(e -> e.structure() == structure)) continue;
            RandomSpreadStructurePlacement placement = set.placement();
            int spacing = placement.spacing();
            int regionX = Math.floorDiv(from.x, spacing), regionZ = Math.floorDiv(from.z, spacing);
            BlockPos found = null;
            for (int ring = 0; found == null && ring <= radius; ring++) {
                for (int i = -ring; i <= ring; i++) {
                    for (int[] d : new int[][] {{i, -ring}, {i, ring}, {-ring, i}, {ring, i}}) {
                        ChunkPos at = placement.getPotentialStructureChunk(level.getSeed(),
                                (regionX + d[0]) * spacing, (regionZ + d[1]) * spacing);
                        Start start = startAt(level, set, at);
                        if (start == null || start.structure() != structure) continue;
                        BlockPos corner = new BlockPos(at.getMinBlockX(), 0, at.getMinBlockZ());
                        if (found == null || distSqr(corner, pos) < distSqr(found, pos)) found = corner;
                    }
                }
            }
            if (found != null && (best == null || distSqr(found, pos) < distSqr(best, pos))) best = found;
        }
        return best;
    }

    private static long distSqr(BlockPos a, BlockPos b) {
        long dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * The set's start in a chunk its placement picked: one of its structures by weight, which
     * starts there if its biomes hold the biome where its own code puts it; null otherwise.
     */
    @Nullable
    private Start startAt(ServerLevel level, StructureSet set, ChunkPos chunk) {
        return starts.computeIfAbsent(set, s -> new HashMap<>()).computeIfAbsent(ChunkPos.asLong(chunk.x, chunk.z), k -> {
            RandomSource random = WorldgenRandom.seeded(level.getSeed(), chunk.x, chunk.z, set.placement().salt());
            int roll = random.nextInt(set.structures().stream().mapToInt(StructureSet.StructureSelectionEntry::weight).sum());
            Structure structure = set.structures().get(0).structure();
            for (StructureSet.StructureSelectionEntry entry : set.structures()) {
                structure = entry.structure();
                if ((roll -= entry.weight()) < 0) break;
            }
            StructureStart start = structure.generate(level.registryAccess(), this, biomeSource,
                    level.getChunkSource().randomState(), level.getStructureManager(), level.getSeed(), chunk, 0, level,
                    structure.biomes()::contains);
            return start.isValid() ? Optional.of(new Start(structure, start)) : Optional.<Start>empty();
        }).orElse(null);
    }

    private static Holder<Biome> biomeAt(ServerLevel level, ChunkPos chunk) {
        return level.getBiome(new BlockPos(chunk.getMiddleBlockX(), Level.FLAT_SURFACE, chunk.getMiddleBlockZ()));
    }
}
