// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/**
 * The mobs of a biome ("spawners" in its data), by category, and the chance that a newly
 * generated chunk gets a group of its creatures ("creature_spawn_probability", 0.1 unless set).
 */
public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(0.1F, Map.of());

    private final float creatureProbability;
    private final Map<MobCategory, List<SpawnerData>> spawners;

    public MobSpawnSettings(float creatureProbability, Map<MobCategory, List<SpawnerData>> spawners) {
        this.creatureProbability = creatureProbability;
        this.spawners = Map.copyOf(spawners);
    }

    public List<SpawnerData> getMobs(MobCategory category) {
        return spawners.getOrDefault(category, List.of());
    }

    public float getCreatureProbability() {
        return creatureProbability;
    }

    /** One entry of a category: the type, its weight among the others and the size of its groups. */
    public record SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
    }
}
