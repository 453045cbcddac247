// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

/** The shared "c:" tags that mods agree on (their members come from tag data). */
public final class Tags {

    private Tags() {}

    public static final class Biomes {
        private Biomes() {}

        public static final TagKey<Biome> IS_DESERT = TagKey.create(Registries.BIOME, common("is_desert"));
    }

    public static final class Blocks {
        private Blocks() {}

        public static final TagKey<Block> GLASS_BLOCKS = TagKey.create(Registries.BLOCK, common("glass_blocks"));
        public static final TagKey<Block> GLASS_PANES = TagKey.create(Registries.BLOCK, common("glass_panes"));
        public static final TagKey<Block> GRAVELS = TagKey.create(Registries.BLOCK, common("gravels"));
        public static final TagKey<Block> ORES = TagKey.create(Registries.BLOCK, common("ores"));
        public static final TagKey<Block> SANDS = TagKey.create(Registries.BLOCK, common("sands"));
    }

    public static final class EntityTypes {
        private EntityTypes() {}

        public static final TagKey<EntityType<?>> BOSSES = TagKey.create(Registries.ENTITY_TYPE, common("bosses"));
    }

    private static ResourceLocation common(String path) {
        return ResourceLocation.fromNamespaceAndPath("c", path);
    }
}
