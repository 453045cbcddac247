/*
 * Adds a TerraBlender overworld region that copies vanilla's overworld biome layout, but with the
 * savanna replaced by the Wakanda biome. The constructor registers the region's name, kind and
 * weight. addBiomes feeds the modified vanilla climate points to the mapper, and WAKANDA is the
 * key it puts in savanna's place.
 */
package com.galriria.supesmod.worldgen;

import com.mojang.datafixers.util.Pair;

import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;

import terrablender.api.Region;
import terrablender.api.RegionType;

/**
 * The overworld region that holds Wakanda: the vanilla layout with the savanna given over to the
 * Wakanda biome (data: worldgen/biome/wakanda), where Wakandans spawn.
 */
public class WakandaRegion extends Region {

    /**
     * Namespace and path must match the biome's data file, or the key names no biome.
     */
    public static final ResourceKey<Biome> WAKANDA =
            ResourceKey.create(Registries.BIOME, ResourceLocation.fromNamespaceAndPath("galriria", "wakanda"));

    public WakandaRegion() {
        // The third argument is the region's weight among TerraBlender overworld regions; a larger
        // weight gives the region more of the world.
        super(ResourceLocation.fromNamespaceAndPath("galriria", "wakanda"), RegionType.OVERWORLD, 2);
    }

    @Override
    public void addBiomes(Registry<Biome> registry, Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper) {
        // Only the SAVANNA entry is swapped, so other savanna-type biomes keep their own slots.
        // Within this region, Wakanda takes exactly savanna's climate points.
        addModifiedVanillaOverworldBiomes(mapper, builder -> builder.replaceBiome(Biomes.SAVANNA, WAKANDA));
    }
}
