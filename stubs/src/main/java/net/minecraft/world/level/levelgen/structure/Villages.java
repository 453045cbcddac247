// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/**
 * The game's villages as the stand-in plays them: one plain village, minecraft:village_plains, in
 * #minecraft:village, starting in plains and meadows: a bell on the surface at the middle of its
 * chunk (a placed bell is the village's meeting point of interest). The set minecraft:villages
 * places it by a random spread, as the game's villages are placed.
 */
public final class Villages {
    private Villages() {}

    public static final ResourceLocation VILLAGE_PLAINS = ResourceLocation.withDefaultNamespace("village_plains");
    public static final ResourceLocation VILLAGES = ResourceLocation.withDefaultNamespace("villages");

    /** Registers the village among the structures, in #minecraft:village. */
    public static void bootstrap(Registry<Structure> structures) {
        structures.registerEntry(VILLAGE_PLAINS, new Village(new Structure.StructureSettings(
                List.of("minecraft:plains", "minecraft:meadow")))).bindTag(StructureTags.VILLAGE);
    }

    /** The set that places the villages. */
    public static StructureSet set(Registry<Structure> structures) {
        return new StructureSet(List.of(new StructureSet.StructureSelectionEntry(structures.get(VILLAGE_PLAINS), 1)),
                new RandomSpreadStructurePlacement(34, 8, 10387312));
    }

    private static final class Village extends Structure {
        Village(StructureSettings settings) {
            super(settings);
        }

        @Override
        public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
            int x = context.chunkPos().getMiddleBlockX(), z = context.chunkPos().getMiddleBlockZ();
            BlockPos bell = new BlockPos(x, context.chunkGenerator().getFirstOccupiedHeight(x, z,
                    Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState()) + 1, z);
            // Only a single bell piece is laid out, where the game's villages build houses, paths
            // and villagers from jigsaw pieces.
            return Optional.of(new GenerationStub(bell, builder -> builder.addPiece(new Bell(bell))));
        }

        @Override
        public StructureType<?> type() {
            // Returns a new type on each call; in the game a structure's type is one registered
            // constant.
            return () -> simpleCodec(Village::new);
        }
    }

    private static final class Bell extends StructurePiece {
        Bell(BlockPos at) {
            super((context, tag) -> new Bell(BlockPos.of(tag.getLong("Bell"))), 0,
                    new BoundingBox(at.getX(), at.getY(), at.getZ(), at.getX(), at.getY(), at.getZ()));
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
            tag.putLong("Bell", new BlockPos(boundingBox.minX(), boundingBox.minY(), boundingBox.minZ()).asLong());
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                                RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {
            BlockPos at = new BlockPos(boundingBox.minX(), boundingBox.minY(), boundingBox.minZ());
            if (box.isInside(at)) level.setBlock(at, Blocks.BELL.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }
}
