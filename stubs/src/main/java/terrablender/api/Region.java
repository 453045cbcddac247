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

/**
 * A named, weighted share of a dimension's biome layout. A region that modifies the vanilla
 * layout records which vanilla biome each of its biomes takes the place of (the stand-in has no
 * climate map to place them in).
 */
public abstract class Region {

    private final ResourceLocation name;
    private final RegionType type;
    private final int weight;
    private final Map<ResourceKey<Biome>, ResourceKey<Biome>> replacements = new LinkedHashMap<>();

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

    protected void addModifiedVanillaOverworldBiomes(Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper,
            Consumer<ModifiedVanillaOverworldBuilder> onModify) {
        onModify.accept(replacements::put);
    }

    /** Which biome stands in for each replaced vanilla biome, as the last addBiomes call set it. */
    public Map<ResourceKey<Biome>, ResourceKey<Biome>> getReplacements() {
        return replacements;
    }
}
