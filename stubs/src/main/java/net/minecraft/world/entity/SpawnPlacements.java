// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;

/** Spawn placement rules: the check each entity type registered (RegisterSpawnPlacementsEvent). */
public final class SpawnPlacements {
    private SpawnPlacements() {
    }

    private static final Map<EntityType<?>, SpawnPredicate<?>> PREDICATES = new HashMap<>();

    public static <T extends Entity> void register(EntityType<T> type, SpawnPredicate<T> predicate) {
        // A second registration for the same type replaces the first here, where the game's
        // SpawnPlacements throws on a duplicate.
        PREDICATES.put(type, predicate);
    }

    /** Whether a natural spawn of the type may happen there; a type that registered no check may. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> boolean checkSpawnRules(EntityType<T> type, ServerLevelAccessor level,
            MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        SpawnPredicate<T> predicate = (SpawnPredicate<T>) PREDICATES.get(type);
        return predicate == null || predicate.test(type, level, spawnType, pos, random);
    }

    /** Whether an entity of the type may spawn at the position. */
    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random);
    }
}
