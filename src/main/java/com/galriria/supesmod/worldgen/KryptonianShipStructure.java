/*
 * Places the crashed Kryptonian ship by finding the surface at the chunk's middle column and
 * anchoring one KryptonianShipPiece there. The piece does all the building. findGenerationPoint
 * only fixes the centre from the world-generation surface heightmap, and it always returns a stub.
 */
package com.galriria.supesmod.worldgen;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.registry.GalririaStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Places a single {@link KryptonianShipPiece}, the crashed Kryptonian ship, at the chunk centre. */
public class KryptonianShipStructure extends Structure {
    /**
     * Decodes only the shared structure settings; the ship has no configurable fields.
     */
    public static final MapCodec<KryptonianShipStructure> CODEC = simpleCodec(KryptonianShipStructure::new);

    public KryptonianShipStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        int x = ctx.chunkPos().getMiddleBlockX();
        int z = ctx.chunkPos().getMiddleBlockZ();
        // The ship crashes into the surface at the chunk centre.
        int y = ctx.chunkGenerator().getFirstOccupiedHeight(x, z,
                Heightmap.Types.WORLD_SURFACE_WG, ctx.heightAccessor(), ctx.randomState());
        // The piece receives this same position as the stub, so the ship's anchor is the point on
        // the surface.
        BlockPos center = new BlockPos(x, y, z);
        // Optional.of is never empty, so every chunk the placement picks gets a ship, whatever the
        // ground is.
        return Optional.of(new GenerationStub(center, builder -> builder.addPiece(new KryptonianShipPiece(center))));
    }

    @Override
    public StructureType<?> type() {
        // Looked up when called, so the KRYPTONIAN_SHIP registry entry must already be registered.
        return GalririaStructures.KRYPTONIAN_SHIP.get();
    }
}
