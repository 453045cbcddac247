// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/** The biome tags the mod names, each under minecraft:<lower-case name>. */
public final class BiomeTags {
    private BiomeTags() {
    }

    public static final TagKey<Biome> IS_DEEP_OCEAN = create("is_deep_ocean");

    private static TagKey<Biome> create(String name) {
        return TagKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(name));
    }
}
