// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.data.worldgen.biome;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/**
 * The game's own biomes (those the stand-in's dimensions place: the overworld's surface biomes,
 * the void, one of the Nether's and one of the End's), each with its temperature and the tags of
 * the game's data that name it. The game's biomes spawn nothing here, and the cave biomes (under
 * the surface) are left out.
 */
public final class BiomeData {
    private BiomeData() {}

    /** id, temperature, then its tags (a bare name is the game's: is_forest means #minecraft:is_forest). */
    private static final String[] BIOMES = {
        "the_void 0.5", "nether_wastes 2.0 is_nether", "the_end 0.5 is_end",
        "plains 0.8 is_overworld", "sunflower_plains 0.8 is_overworld", "snowy_plains 0.0 is_overworld",
        "ice_spikes 0.0 is_overworld", "desert 2.0 is_overworld c:is_desert", "swamp 0.8 is_overworld",
        "mangrove_swamp 0.8 is_overworld", "forest 0.7 is_overworld is_forest",
        "flower_forest 0.7 is_overworld is_forest", "birch_forest 0.6 is_overworld is_forest",
        "dark_forest 0.7 is_overworld is_forest", "old_growth_birch_forest 0.6 is_overworld is_forest",
        "old_growth_pine_taiga 0.3 is_overworld is_taiga", "old_growth_spruce_taiga 0.25 is_overworld is_taiga",
        "taiga 0.25 is_overworld is_taiga", "snowy_taiga -0.5 is_overworld is_taiga", "savanna 2.0 is_overworld",
        "savanna_plateau 2.0 is_overworld", "windswept_hills 0.2 is_overworld",
        "windswept_gravelly_hills 0.2 is_overworld", "windswept_forest 0.2 is_overworld",
        "windswept_savanna 2.0 is_overworld", "jungle 0.95 is_overworld", "sparse_jungle 0.95 is_overworld",
        "bamboo_jungle 0.95 is_overworld", "badlands 2.0 is_overworld", "eroded_badlands 2.0 is_overworld",
        "wooded_badlands 2.0 is_overworld", "meadow 0.5 is_overworld is_mountain",
        "cherry_grove 0.5 is_overworld is_mountain", "grove -0.2 is_overworld is_forest",
        "snowy_slopes -0.3 is_overworld is_mountain", "frozen_peaks -0.7 is_overworld is_mountain",
        "jagged_peaks -0.7 is_overworld is_mountain", "stony_peaks 1.0 is_overworld is_mountain",
        "river 0.5 is_overworld", "frozen_river 0.0 is_overworld", "beach 0.8 is_overworld",
        "snowy_beach 0.05 is_overworld", "stony_shore 0.2 is_overworld", "warm_ocean 0.5 is_overworld",
        "lukewarm_ocean 0.5 is_overworld", "deep_lukewarm_ocean 0.5 is_overworld is_deep_ocean",
        "ocean 0.5 is_overworld", "deep_ocean 0.5 is_overworld is_deep_ocean", "cold_ocean 0.5 is_overworld",
        "deep_cold_ocean 0.5 is_overworld is_deep_ocean", "frozen_ocean 0.0 is_overworld",
        "deep_frozen_ocean 0.5 is_overworld is_deep_ocean", "mushroom_fields 0.9 is_overworld",
    };

    /** The overworld's biomes, in the order of the table. */
    public static final List<ResourceKey<Biome>> OVERWORLD = new ArrayList<>();

    static {
        for (String row : BIOMES) {
            if (row.contains(" is_overworld")) OVERWORLD.add(key(row.split(" ")[0]));
        }
    }

    /** Registers the game's biomes and puts each in its tags. */
    public static void bootstrap(Registry<Biome> registry) {
        for (String row : BIOMES) {
            String[] parts = row.split(" ");
            Holder.Reference<Biome> biome = registry.registerEntry(key(parts[0]).location(),
                    new Biome(Float.parseFloat(parts[1])));
            // Only the tags in the row are bound, so a biome joins no other tag, unlike the game's
            // data, where ocean is also in #minecraft:is_ocean and river in #minecraft:is_river.
            for (int i = 2; i < parts.length; i++) {
                biome.bindTag(TagKey.create(Registries.BIOME, ResourceLocation.parse(parts[i])));
            }
        }
    }

    private static ResourceKey<Biome> key(String path) {
        return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(path));
    }
}
