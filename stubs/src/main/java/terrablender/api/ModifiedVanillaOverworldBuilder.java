// Stand-in of the TerraBlender API for galriria: not TerraBlender's code, written from the mod's calls.
package terrablender.api;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

/** Changes to the vanilla overworld layout: which biome goes where another was. */
@FunctionalInterface
public interface ModifiedVanillaOverworldBuilder {

    void replaceBiome(ResourceKey<Biome> from, ResourceKey<Biome> to);
}
