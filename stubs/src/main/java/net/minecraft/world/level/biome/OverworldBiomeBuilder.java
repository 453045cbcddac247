// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.data.worldgen.biome.BiomeData;
import net.minecraft.resources.ResourceKey;

/** The game's overworld layout: in the stand-in, one climate point for each overworld biome. */
public final class OverworldBiomeBuilder {
    private static final Map<ResourceKey<Biome>, Climate.ParameterPoint> POINTS = new LinkedHashMap<>();

    static {
        for (ResourceKey<Biome> biome : BiomeData.OVERWORLD) POINTS.put(biome, new Climate.ParameterPoint());
    }

    public void addBiomes(Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper) {
        POINTS.forEach((biome, point) -> mapper.accept(new Pair<>(point, biome)));
    }
}
