/*
 * Picks one geode per candidate chunk, centred on the chunk's middle column at a random depth, and
 * never rejects a chunk, so any limit on how often geodes appear comes from outside this class.
 */
package com.galriria.supesmod.worldgen;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.registry.GalririaStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Anomalous Geode — underground cavity with the crying-obsidian node and unstable-plasm block. */
public class AnomalousGeodeStructure extends Structure {
    public static final MapCodec<AnomalousGeodeStructure> CODEC = simpleCodec(AnomalousGeodeStructure::new);

    public AnomalousGeodeStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        RandomSource rand = context.random();
        int x = context.chunkPos().getMiddleBlockX();
        int z = context.chunkPos().getMiddleBlockZ();
        // nextInt(63) yields 0 to 62, so the centre y runs from -52 to 10.
        int y = -52 + rand.nextInt(63); // deep caverns (y ≈ -52..10)
        BlockPos centre = new BlockPos(x, y, z);
        // Radius is 5 or 6; it is drawn after y from the same random source, and the piece's box
        // adds 2 blocks around it.
        int radius = 5 + rand.nextInt(2);
        return Optional.of(new GenerationStub(centre, b -> b.addPiece(new AnomalousGeodePiece(centre, radius))));
    }

    @Override
    public StructureType<?> type() {
        return GalririaStructures.ANOMALOUS_GEODE.get();
    }
}
