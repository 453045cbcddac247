// Stand-in of the TerraBlender API for galriria: not TerraBlender's code, written from the mod's calls.
package terrablender.api;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.OverworldBiomeBuilder;

/**
 * A named, weighted share of a dimension's biome layout: the biome it puts at each climate point
 * (the host asks each registered region for them when it builds the overworld).
 */
public abstract class Region {

    private final ResourceLocation name;
    private final RegionType type;
    private final int weight;

    protected Region(ResourceLocation name, RegionType type, int weight) {
        this.name = name;
        this.type = type;
        this.weight = weight;
    }

    public ResourceLocation getName() {
        return name;
    }

    public RegionType getType() {
        return type;
    }

    public int getWeight() {
        return weight;
    }

    /** Adds the region's biomes to the layout; TerraBlender calls it when it builds the dimension. */
    public void addBiomes(Registry<Biome> registry,
            Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper) {}

    /** The game's overworld layout, with the biomes the builder replaces swapped at their points. */
    protected void addModifiedVanillaOverworldBiomes(Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper,
            Consumer<ModifiedVanillaOverworldBuilder> onModify) {
        Map<ResourceKey<Biome>, ResourceKey<Biome>> replacements = new LinkedHashMap<>();
        onModify.accept(replacements::put);
        new OverworldBiomeBuilder().addBiomes(p -> mapper.accept(
                new Pair<>(p.first(), replacements.getOrDefault(p.second(), p.second()))));
    }
}
