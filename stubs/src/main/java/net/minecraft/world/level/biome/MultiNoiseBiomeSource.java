// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;

/**
 * The overworld's biomes, from layouts that each put a biome at the climate points: the game's
 * own layout and those that world-generation mods add, each with a weight. A place's climate
 * (a random per cell, {@link Climate.Sampler}) picks a layout by weight and then one of the game's
 * points; the biome is the one that layout puts there.
 */
public class MultiNoiseBiomeSource extends BiomeSource {

    /** A layout and its share of the world. */
    public record Layout(int weight, Map<Climate.ParameterPoint, Holder<Biome>> biomes) {
    }

    private final List<Layout> layouts;
    private final List<Climate.ParameterPoint> points;
    private final int totalWeight;

    /** The game's own layout first: its points are the ones picked from. */
    public MultiNoiseBiomeSource(List<Layout> layouts) {
        this.layouts = List.copyOf(layouts);
        this.points = List.copyOf(layouts.get(0).biomes().keySet());
        this.totalWeight = layouts.stream().mapToInt(Layout::weight).sum();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        // The game finds the climate point nearest the noise values; here two draws from one
        // seeded random choose the layout and the point, so the order of the draws fixes a world's
        // biomes.
        RandomSource climate = sampler.sample(quartX, quartY, quartZ);
        int roll = climate.nextInt(totalWeight);
        Climate.ParameterPoint point = points.get(climate.nextInt(points.size()));
        Layout picked = layouts.get(0);
        for (Layout layout : layouts) {
            picked = layout;
            if ((roll -= layout.weight()) < 0) break;
        }
        // A layout that puts nothing at the point leaves the game's biome there.
        return picked.biomes().getOrDefault(point, layouts.get(0).biomes().get(point));
    }
}
