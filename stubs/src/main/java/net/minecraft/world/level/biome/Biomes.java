// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of the game's biomes the mod names. */
public final class Biomes {
    private Biomes() {}

    public static final ResourceKey<Biome> SAVANNA = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("savanna"));
}
