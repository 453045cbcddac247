package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.entity.AlienEntity;
import com.galriria.supesmod.registry.GalririaBlocks;

import com.galriria.supesmod.power.MobPowers;
import com.galriria.supesmod.power.Power;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;


/** Job 37: the mod's structures and features write their blocks; its region brings in Wakanda. */
class WorldgenTest extends HostTest {

    /**
     * Generates the structure of that data id at the chunk as the game does (and as the crash
     * events do), and writes it in: chunk by chunk as the game does, or at once in its whole box.
     */
    private static StructureStart build(String id, ChunkPos at, boolean chunkByChunk) {
        ServerLevel level = player().serverLevel();
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(ResourceLocation.fromNamespaceAndPath("galriria", id));
        assertNotNull(structure, () -> "no structure " + id);
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        StructureStart start = structure.generate(level.registryAccess(), gen, gen.getBiomeSource(),
                level.getChunkSource().randomState(), level.getStructureManager(), level.getSeed(), at, 0, level,
                biome -> true);
        assertTrue(start.isValid(), () -> id + " generates no piece");
        BoundingBox box = start.getBoundingBox();
        if (!chunkByChunk) {
            start.placeInChunk(level, level.structureManager(), gen, level.getRandom(), box, at);
            return start;
        }
        ChunkPos.rangeClosed(new ChunkPos(box.minX() >> 4, box.minZ() >> 4), new ChunkPos(box.maxX() >> 4,
                box.maxZ() >> 4)).forEach(cp -> start.placeInChunk(level, level.structureManager(), gen,
                        level.getRandom(), new BoundingBox(cp.getMinBlockX(), level.getMinBuildHeight(),
                                cp.getMinBlockZ(), cp.getMaxBlockX(), level.getMaxBuildHeight(), cp.getMaxBlockZ()), cp));
        return start;
    }

    private static AABB area(BoundingBox box) {
        return new AABB(box.minX(), box.minY(), box.minZ(), box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1);
    }

    /**
     * What each structure of the data leaves behind as its mark: a block of the mod's, or the
     * mob it spawns (the Viltrumite wreck's survivor, the Mind Keeper of the sanctum).
     */
    private static final Map<String, String> MARKS = Map.ofEntries(
            Map.entry("aether_vault", "aether_seal"), Map.entry("anomalous_geode", "unstable_plasm"),
            Map.entry("compassion_ship", "pilot_remains"), Map.entry("fear_ship", "pilot_remains"),
            Map.entry("greed_ship", "pilot_remains"), Map.entry("hope_ship", "pilot_remains"),
            Map.entry("love_ship", "pilot_remains"), Map.entry("rage_ship", "pilot_remains"),
            Map.entry("will_ship", "pilot_remains"), Map.entry("kree_ship", "kree_energy_core"),
            Map.entry("kryptonian_ship", "kryptonite_ore"), Map.entry("viltrumite_ship", "viltrumite"),
            Map.entry("mind_sanctum", "mind_keeper"), Map.entry("mjolnir_site", "mjolnir"),
            Map.entry("nordic_church", "tesseract"), Map.entry("power_temple", "power_orb"),
            Map.entry("soul_cliff", "soul_altar"), Map.entry("symbiote_meteor", "symbiote_meteor"),
            Map.entry("time_vault", "agamotto_altar"), Map.entry("weapon_x_bunker", "adamantium_tank"));

    @Test
    void everyStructureOfTheDataPlacesItsPiece() {
        ServerLevel level = player().serverLevel();
        Registry<Structure> structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        assertEquals(MARKS.keySet(), structures.stream().map(s -> structures.getKey(s).getPath())
                .collect(Collectors.toSet()), "the structures the data defines");
        int x = 0;
        for (String path : new TreeSet<>(MARKS.keySet())) {
            BoundingBox box = build(path, new ChunkPos(x += 16, 20), false).getBoundingBox();
            ResourceLocation mark = ResourceLocation.fromNamespaceAndPath("galriria", MARKS.get(path));
            boolean found;
            if (BuiltInRegistries.BLOCK.containsKey(mark)) {
                found = count(level, box, BuiltInRegistries.BLOCK.get(mark)) > 0;
            } else {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(mark);
                found = !level.getEntities((Entity) null, area(box).inflate(2), e -> e.getType() == type).isEmpty();
            }
            assertTrue(found, () -> path + " leaves no " + mark + " in " + box);
        }
    }

    /** A Kree lander's survivor stands beside the core at its centre, with the Kree power. */
    @Test
    void aShipsSurvivorIsBornWithItsSpeciesPower() {
        BoundingBox box = build("kree_ship", new ChunkPos(3, 3), true)
                .getBoundingBox();
        List<AlienEntity> aliens = player().serverLevel().getEntitiesOfClass(AlienEntity.class, area(box));
        assertEquals(1, aliens.size());
        assertEquals(Power.KREE_HYBRID, MobPowers.of(aliens.get(0)).orElseThrow());
    }

    /** Places the configured feature of that data id through the feature its "type" names. */
    private static boolean placeFeature(String id, BlockPos at) throws IOException {
        JsonObject json;
        try (InputStream in = WorldgenTest.class.getResourceAsStream(
                "/data/galriria/worldgen/configured_feature/" + id + ".json")) {
            json = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        @SuppressWarnings("unchecked")
        Feature<NoneFeatureConfiguration> feature = (Feature<NoneFeatureConfiguration>) BuiltInRegistries.FEATURE
                .get(ResourceLocation.parse(json.get("type").getAsString()));
        return feature.place(new FeaturePlaceContext<>(player().serverLevel(), RandomSource.create(7), at,
                NoneFeatureConfiguration.INSTANCE));
    }

    @Test
    void theFeaturesPlaceTheirBlocks() throws IOException {
        ServerLevel level = player().serverLevel();
        // The herb needs soil: on bare stone it refuses, and no ore goes in without it.
        assertFalse(placeFeature("herb_seam", new BlockPos(40, 64, 0)));
        assertTrue(level.getBlockState(new BlockPos(40, 64, 0)).isAir());
        play("place minecraft:grass_block 0 63 0");
        assertTrue(placeFeature("herb_seam", new BlockPos(0, 64, 0)));
        assertTrue(level.getBlockState(new BlockPos(0, 64, 0)).is(GalririaBlocks.HEART_SHAPED_HERB.get()));
        assertTrue(count(level, new BlockPos(0, 39, 0), 13, GalririaBlocks.VIBRANIUM_ORE.get()) > 0,
                "a vibranium seam 14 to 34 blocks under the herb");

        BlockPos centre = new BlockPos(60, -20, 0);
        assertTrue(placeFeature("anomalous_geode", centre));
        assertTrue(level.getBlockState(centre).is(Blocks.CAVE_AIR), "a hollow geode");
        assertEquals(1, count(level, centre, 6, GalririaBlocks.UNSTABLE_PLASM.get()));
    }

    private static int count(ServerLevel level, BlockPos centre, int reach, Block block) {
        return count(level, new BoundingBox(centre.getX() - reach, centre.getY() - reach, centre.getZ() - reach,
                centre.getX() + reach, centre.getY() + reach, centre.getZ() + reach), block);
    }

    private static int count(ServerLevel level, BoundingBox box, Block block) {
        int n = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = box.minX(); x <= box.maxX(); x++) {
            for (int y = box.minY(); y <= box.maxY(); y++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    if (level.getBlockState(p.set(x, y, z)).is(block)) n++;
                }
            }
        }
        return n;
    }
}
