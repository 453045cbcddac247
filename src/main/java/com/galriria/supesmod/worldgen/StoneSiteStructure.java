/*
 * A structure whose generation point is the middle block of the candidate chunk, at a height
 * chosen by kind, and whose single piece is a StoneSitePiece carrying that kind. The kind is read
 * from the structure's data definition through CODEC, so one structure type serves every site
 * variant.
 */
package com.galriria.supesmod.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.galriria.supesmod.registry.GalririaStructures;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Places a single {@link StoneSitePiece} of the configured kind at the
 * chunk centre.
 */
public class StoneSiteStructure extends Structure {

    public enum Kind implements StringRepresentable {
        NORDIC_CHURCH, POWER_TEMPLE, MIND_SANCTUM, AETHER_VAULT, TIME_VAULT, SOUL_CLIFF;

        /**
         * Each constant serializes as its lowercase name, e.g. SOUL_CLIFF as soul_cliff, which is
         * the string the kind field must contain.
         */
        public static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Decodes the standard structure settings plus a required kind field.
     */
    public static final MapCodec<StoneSiteStructure> CODEC = RecordCodecBuilder.mapCodec(inst -> inst
            .group(settingsCodec(inst), Kind.CODEC.fieldOf("kind").forGetter(s -> s.kind))
            .apply(inst, StoneSiteStructure::new));

    private final Kind kind;

    public StoneSiteStructure(StructureSettings settings, Kind kind) {
        super(settings);
        this.kind = kind;
    }

    @Override
    public Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        int x = ctx.chunkPos().getMiddleBlockX();
        int z = ctx.chunkPos().getMiddleBlockZ();
        // Surface height; a Power Temple over no terrain falls back to y 62.
        int topY = ctx.chunkGenerator().getFirstOccupiedHeight(x, z,
                Heightmap.Types.WORLD_SURFACE_WG, ctx.heightAccessor(), ctx.randomState());
        // Only the Power Temple checks for missing terrain: a height at or one above the minimum
        // build height means the column has no land.
        if (kind == Kind.POWER_TEMPLE && topY <= ctx.heightAccessor().getMinBuildHeight() + 1) {
            topY = 62;
        }
        if (kind == Kind.AETHER_VAULT) {
            // The Aether Vault ignores the surface reading entirely.
            topY = 34; // fixed underground height
        }
        BlockPos center = new BlockPos(x, topY, z);
        // Always returns a stub, so every chunk chosen by the placement rules gets a site.
        return Optional.of(new GenerationStub(center,
                builder -> builder.addPiece(new StoneSitePiece(center, kind))));
    }

    @Override
    public StructureType<?> type() {
        return GalririaStructures.STONE_SITE.get();
    }
}
