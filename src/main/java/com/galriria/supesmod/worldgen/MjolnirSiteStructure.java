/*
 * Sinks the Mjolnir impact pit at the chunk's middle column. The surface height comes from the
 * world-generation heightmap, and a single MjolnirSitePiece anchored at that point does the
 * digging and placing. No field is configurable, and the generation point is always found.
 */
package com.galriria.supesmod.worldgen;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.registry.GalririaStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Places a single {@link MjolnirSitePiece}, the hammer's impact pit, at the chunk centre. */
public class MjolnirSiteStructure extends Structure {
    /**
     * The codec holds only the shared settings, so every pit entry differs only in those.
     */
    public static final MapCodec<MjolnirSiteStructure> CODEC = simpleCodec(MjolnirSiteStructure::new);

    public MjolnirSiteStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        int x = ctx.chunkPos().getMiddleBlockX();
        int z = ctx.chunkPos().getMiddleBlockZ();
        // The pit is sunk into the surface at the chunk centre.
        int y = ctx.chunkGenerator().getFirstOccupiedHeight(x, z,
                Heightmap.Types.WORLD_SURFACE_WG, ctx.heightAccessor(), ctx.randomState());
        // This is the surface point rather than the pit floor; how deep to dig is left to the
        // piece.
        BlockPos center = new BlockPos(x, y, z);
        // Always present, so a chosen chunk never skips the pit for lack of flat ground.
        return Optional.of(new GenerationStub(center, builder -> builder.addPiece(new MjolnirSitePiece(center))));
    }

    @Override
    public StructureType<?> type() {
        // Looked up when called; the MJOLNIR_SITE registry entry must exist by then.
        return GalririaStructures.MJOLNIR_SITE.get();
    }
}
