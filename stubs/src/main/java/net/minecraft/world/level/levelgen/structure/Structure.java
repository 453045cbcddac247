// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * A structure as its data configures it. {@link #generate} asks the mod's structure where it
 * goes in a chunk and which pieces it lays, and wraps them in a {@link StructureStart}.
 */
public abstract class Structure {
    protected final StructureSettings settings;

    protected Structure(StructureSettings settings) {
        this.settings = settings;
    }

    public static <S extends Structure> RecordCodecBuilder<S, StructureSettings> settingsCodec(RecordCodecBuilder.Instance<S> instance) {
        return RecordCodecBuilder.of(s -> s.settings, StructureSettings.CODEC);
    }

    public static <S extends Structure> MapCodec<S> simpleCodec(Function<StructureSettings, S> factory) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
                return StructureSettings.CODEC.decode(ops, input).map(factory);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(S input, DynamicOps<T> ops, Map<String, T> prefix) {
                return StructureSettings.CODEC.encode(input.settings, ops, prefix);
            }
        };
    }

    public abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

    /** The biomes the structure may start in. */
    public HolderSet<Biome> biomes() {
        return settings.biomes;
    }

    public abstract StructureType<?> type();

    /** The structure started in one chunk; {@link StructureStart#INVALID_START} when it does not go there. */
    public StructureStart generate(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomeSource,
                                   RandomState randomState, StructureTemplateManager templates, long seed, ChunkPos chunkPos,
                                   int references, LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        // Seeded from the world seed XOR the packed chunk position, while the game seeds a
        // WorldgenRandom with its large-feature seed for the chunk, so the draws here differ from
        // the game's.
        RandomSource random = RandomSource.create(seed ^ ChunkPos.asLong(chunkPos.x, chunkPos.z));
        GenerationContext context = new GenerationContext(registryAccess, generator, biomeSource, randomState, templates,
                random, seed, chunkPos, heightAccessor, validBiome);
        Optional<GenerationStub> stub = findGenerationPoint(context);
        // As in the game, the biome where the structure would start must be one it may start in.
        if (stub.isEmpty()) return StructureStart.INVALID_START;
        BlockPos at = stub.get().position();
        if (!validBiome.test(biomeSource.getNoiseBiome(at.getX() >> 2, at.getY() >> 2, at.getZ() >> 2,
                randomState.sampler()))) {
            return StructureStart.INVALID_START;
        }
        StructurePiecesBuilder builder = new StructurePiecesBuilder();
        stub.get().generator().accept(builder);
        var pieces = builder.build();
        // The references count and the structure itself are not kept in the start here, unlike the
        // game's StructureStart, which holds both with the chunk position.
        return pieces.isEmpty() ? StructureStart.INVALID_START : new StructureStart(pieces);
    }

    /**
     * A structure's settings: the biomes it may start in ("biomes": a tag such as
     * "#minecraft:is_overworld", an id, or a list of ids).
     */
    public static final class StructureSettings {
        public static final MapCodec<StructureSettings> CODEC = new MapCodec<>() {
            @Override
            public <T> DataResult<StructureSettings> decode(DynamicOps<T> ops, Map<String, T> input) {
                // Only "biomes" is read and written here; the game's settings also hold spawn
                // overrides, a generation step and a terrain adaptation.
                T biomes = input.get("biomes");
                if (biomes == null) return DataResult.error(() -> "No key biomes in " + input.keySet());
                DataResult<String> one = ops.getStringValue(biomes);
                DataResult<List<String>> entries = one.isSuccess() ? one.map(List::of)
                        : ops.getList(biomes).flatMap(list -> {
                            List<String> ids = new ArrayList<>();
                            // A list entry that is not a string throws here rather than giving an
                            // error result as the game's codec does.
                            for (T id : list) ids.add(ops.getStringValue(id).getOrThrow());
                            return DataResult.success(ids);
                        });
                return entries.map(StructureSettings::new);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(StructureSettings input, DynamicOps<T> ops, Map<String, T> prefix) {
                Map<String, T> out = new LinkedHashMap<>(prefix);
                out.put("biomes", ops.createList(input.biomeIds.stream().map(ops::createString).toList()));
                return DataResult.success(out);
            }
        };

        private final List<String> biomeIds;
        private final HolderSet<Biome> biomes;

        StructureSettings(List<String> biomeIds) {
            this.biomeIds = List.copyOf(biomeIds);
            this.biomes = HolderSet.of(Registries.BIOME, biomeIds);
        }
    }

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
                                    RandomState randomState, StructureTemplateManager structureTemplateManager,
                                    RandomSource random, long seed, ChunkPos chunkPos, LevelHeightAccessor heightAccessor,
                                    Predicate<Holder<Biome>> validBiome) {
    }

    /** Where the structure starts and how its pieces are laid out from there. */
    public record GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
    }
}
