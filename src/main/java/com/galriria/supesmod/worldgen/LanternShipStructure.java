/*
 * Places a crashed lantern-corps ship whose one configurable value, the emotion string, comes from
 * the structure data. The codec reads the shared settings plus "emotion" into the constructor.
 * findGenerationPoint finds the surface height at the chunk's middle column and adds one
 * LanternShipPiece there, passing the emotion along. As a result, seven data entries can share
 * this single structure type and differ only in that string.
 */
package com.galriria.supesmod.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.galriria.supesmod.registry.GalririaStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * A crashed lantern-corps ship: a single {@link LanternShipPiece} at the chunk centre. Each of the
 * seven configured ships (will_ship … love_ship) names its corps' emotion, e.g. "will".
 */
public class LanternShipStructure extends Structure {

    /**
     * fieldOf without a default makes "emotion" required, so an entry that lacks it fails to
     * decode. The getter lets the same codec write the value back out.
     */
    public static final MapCodec<LanternShipStructure> CODEC = RecordCodecBuilder.mapCodec(inst -> inst
            .group(settingsCodec(inst), Codec.STRING.fieldOf("emotion").forGetter(s -> s.emotion))
            .apply(inst, LanternShipStructure::new));

    /**
     * Handed unchanged to every piece this structure makes. Nothing here checks it against the
     * seven corps names.
     */
    private final String emotion;

    public LanternShipStructure(StructureSettings settings, String emotion) {
        super(settings);
        this.emotion = emotion;
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        int x = ctx.chunkPos().getMiddleBlockX();
        int z = ctx.chunkPos().getMiddleBlockZ();
        // The ship crashes into the surface at the chunk centre.
        int y = ctx.chunkGenerator().getFirstOccupiedHeight(x, z,
                Heightmap.Types.WORLD_SURFACE_WG, ctx.heightAccessor(), ctx.randomState());
        BlockPos center = new BlockPos(x, y, z);
        // The lambda captures the emotion field, so the piece gets the value from the decoded
        // entry that chose this chunk.
        return Optional.of(new GenerationStub(center,
                builder -> builder.addPiece(new LanternShipPiece(center, emotion))));
    }

    @Override
    public StructureType<?> type() {
        // All seven ships report the one LANTERN_SHIP type; only their data entries tell them
        // apart.
        return GalririaStructures.LANTERN_SHIP.get();
    }
}
