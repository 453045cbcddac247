// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

/** Natural spawning: here, the creatures a chunk gets when it is generated. */
public final class NaturalSpawner {
    private NaturalSpawner() {}

    /**
     * While a roll is under the biome's creature chance, a group of one of its creatures (picked
     * by weight, of its group size) spawns around a random column of the chunk, each on the
     * ground where its type's spawn rules allow, finalized as a chunk-generation spawn.
     */
    public static void spawnMobsForChunkGeneration(ServerLevel level, Holder<Biome> biome, ChunkPos chunk,
            RandomSource random) {
        MobSpawnSettings settings = biome.value().getMobSettings();
        var creatures = settings.getMobs(MobCategory.CREATURE);
        int totalWeight = creatures.stream().mapToInt(MobSpawnSettings.SpawnerData::weight).sum();
        if (totalWeight <= 0) return;
        while (random.nextFloat() < settings.getCreatureProbability()) {
            int roll = random.nextInt(totalWeight);
            MobSpawnSettings.SpawnerData data = creatures.get(0);
            for (MobSpawnSettings.SpawnerData d : creatures) {
                data = d;
                if ((roll -= d.weight()) < 0) break;
            }
            int count = data.minCount() + random.nextInt(1 + data.maxCount() - data.minCount());
            int x = chunk.getMinBlockX() + random.nextInt(16);
            int z = chunk.getMinBlockZ() + random.nextInt(16);
            for (int i = 0; i < count; i++) {
                // Every type stands on the MOTION_BLOCKING_NO_LEAVES height here; the game takes
                // the heightmap from the type's spawn placement.
                BlockPos at = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
                spawn(level, data.type(), at, random);
                // The next of the group stands a few blocks off, inside the chunk.
                x = Math.clamp(x + random.nextInt(5) - random.nextInt(5), chunk.getMinBlockX(), chunk.getMaxBlockX());
                z = Math.clamp(z + random.nextInt(5) - random.nextInt(5), chunk.getMinBlockZ(), chunk.getMaxBlockZ());
            }
        }
    }

    private static void spawn(ServerLevel level, EntityType<?> type, BlockPos at, RandomSource random) {
        // Checks spawn rules only; the game also checks obstruction.
        if (!SpawnPlacements.checkSpawnRules(type, level, MobSpawnType.CHUNK_GENERATION, at, random)) return;
        Entity entity = type.create(level);
        if (entity == null) return;
        entity.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            if (NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, MobSpawnType.CHUNK_GENERATION))
                    .isSpawnCancelled()) {
                return;
            }
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.CHUNK_GENERATION, null);
        }
        level.addFreshEntity(entity);
    }
}
