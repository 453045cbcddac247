/*
 * Picks where the bunker generates: the centre column of the chunk being tried, at the height of
 * the world-surface worldgen heightmap, and returns a stub that adds one piece there. CODEC
 * rebuilds the structure from its settings alone, and type() ties it to its registered structure
 * type.
 */
package com.galriria.supesmod.worldgen;

import com.mojang.serialization.MapCodec;
import com.galriria.supesmod.registry.GalririaStructures;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Places a single {@link WeaponXBunkerPiece} under the chunk centre. */
public class WeaponXBunkerStructure extends Structure {
    public static final MapCodec<WeaponXBunkerStructure> CODEC = simpleCodec(WeaponXBunkerStructure::new);

    public WeaponXBunkerStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        // For chunk (2, -1) this gives x 40 and z -8, eight blocks in from the chunk's low corner
        // on each axis.
        int x = ctx.chunkPos().getMiddleBlockX();
        int z = ctx.chunkPos().getMiddleBlockZ();
        // The piece takes the surface pad's position; the chamber lies DEPTH blocks below it.
        int y = ctx.chunkGenerator().getFirstOccupiedHeight(x, z,
                Heightmap.Types.WORLD_SURFACE_WG, ctx.heightAccessor(), ctx.randomState());
        BlockPos top = new BlockPos(x, y, z);
        // The stub and the piece share top, so the piece sits exactly at the position reported to
        // the generator.
        return Optional.of(new GenerationStub(top, builder -> builder.addPiece(new WeaponXBunkerPiece(top))));
    }

    @Override
    public StructureType<?> type() {
        return GalririaStructures.WEAPON_X_BUNKER.get();
    }
}
