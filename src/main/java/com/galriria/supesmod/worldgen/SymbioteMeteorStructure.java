/*
 * Drops a symbiote meteor into a chunk and fixes its crater size once. findGenerationPoint finds
 * the surface at the chunk's middle column and draws a radius and a depth from the generation
 * context's random. It passes both into one SymbioteMeteorPiece, so the piece carries everything
 * it needs to carve the crater the same way each time it is placed.
 */
package com.galriria.supesmod.worldgen;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.registry.GalririaStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Symbiote meteor: a single {@link SymbioteMeteorPiece} that carves its crater at the chunk centre. */
public class SymbioteMeteorStructure extends Structure {
    /**
     * Only the shared settings are decoded; size is never read from data, only rolled.
     */
    public static final MapCodec<SymbioteMeteorStructure> CODEC = simpleCodec(SymbioteMeteorStructure::new);

    public SymbioteMeteorStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        // The generation context's own random is used rather than a new one, so the rolls follow
        // world generation's random source.
        RandomSource rand = ctx.random();
        int x = ctx.chunkPos().getMiddleBlockX();
        int z = ctx.chunkPos().getMiddleBlockZ();
        // The impact sits on the surface; the crater is carved down from there.
        int y = ctx.chunkGenerator().getFirstOccupiedHeight(x, z,
                Heightmap.Types.WORLD_SURFACE_WG, ctx.heightAccessor(), ctx.randomState());
        BlockPos center = new BlockPos(x, y, z);
        // Rolled once here and stored in the piece, so every chunk pass carves the same crater:
        // radius 5 or 6, depth 3 or 4.
        int radius = 5 + rand.nextInt(2);
        int depth = 3 + rand.nextInt(2);
        return Optional.of(new GenerationStub(center,
                builder -> builder.addPiece(new SymbioteMeteorPiece(center, radius, depth))));
    }

    @Override
    public StructureType<?> type() {
        // Resolved when called; SYMBIOTE_METEOR must be registered first.
        return GalririaStructures.SYMBIOTE_METEOR.get();
    }
}
