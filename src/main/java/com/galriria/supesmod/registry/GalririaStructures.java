/*
 * Registers the mod's structure types and structure piece types, pairing each structure with a
 * piece that shares its registry path; the two live in separate registries, so the shared names
 * don't clash. Each type entry is a supplier of a lambda whose single method returns that
 * structure's CODEC, which is how the game decodes a structure of that type. Each piece entry is a
 * supplier of a constructor reference taking a serialization context and a tag, used to rebuild
 * saved pieces. Pieces fetch their own piece type in their constructors, so both registers must be
 * bound through register before any structure generates or loads.
 */
package com.galriria.supesmod.registry;

import com.galriria.supesmod.worldgen.AnomalousGeodePiece;
import com.galriria.supesmod.worldgen.AnomalousGeodeStructure;
import com.galriria.supesmod.worldgen.KreeShipPiece;
import com.galriria.supesmod.worldgen.KreeShipStructure;
import com.galriria.supesmod.worldgen.KryptonianShipPiece;
import com.galriria.supesmod.worldgen.KryptonianShipStructure;
import com.galriria.supesmod.worldgen.LanternShipPiece;
import com.galriria.supesmod.worldgen.LanternShipStructure;
import com.galriria.supesmod.worldgen.MjolnirSitePiece;
import com.galriria.supesmod.worldgen.MjolnirSiteStructure;
import com.galriria.supesmod.worldgen.StoneSitePiece;
import com.galriria.supesmod.worldgen.StoneSiteStructure;
import com.galriria.supesmod.worldgen.SymbioteMeteorPiece;
import com.galriria.supesmod.worldgen.SymbioteMeteorStructure;
import com.galriria.supesmod.worldgen.ViltrumiteShipPiece;
import com.galriria.supesmod.worldgen.ViltrumiteShipStructure;
import com.galriria.supesmod.worldgen.WeaponXBunkerPiece;
import com.galriria.supesmod.worldgen.WeaponXBunkerStructure;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registry for modded structure types and their structure pieces.
 */
public final class GalririaStructures {

    /**
     * Holds only static registrations and is never instantiated.
     */
    private GalririaStructures() {}

    /**
     * Entries are added to this register during static initialisation of this class, and calling
     * register loads the class first, so every entry below exists before the register is bound.
     */
    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.STRUCTURE_TYPE, "galriria");

    public static final DeferredRegister<StructurePieceType> STRUCTURE_PIECES =
            DeferredRegister.create(Registries.STRUCTURE_PIECE, "galriria");

    /**
     * The outer lambda is the deferred supplier; the inner one implements the structure type's
     * codec method, so galriria:stone_site decodes through StoneSiteStructure.CODEC.
     */
    public static final Supplier<StructureType<StoneSiteStructure>> STONE_SITE =
            STRUCTURE_TYPES.register("stone_site", () -> () -> StoneSiteStructure.CODEC);

    /**
     * StoneSitePiece::new must resolve to a constructor taking a serialization context and a
     * compound tag, the shape the piece type's load method expects; it is what rebuilds saved
     * pieces of this type.
     */
    public static final Supplier<StructurePieceType> STONE_SITE_PIECE =
            STRUCTURE_PIECES.register("stone_site", () -> StoneSitePiece::new);

    // surface anomalies ---------------------------------------------------
    public static final Supplier<StructureType<SymbioteMeteorStructure>> SYMBIOTE_METEOR =
            STRUCTURE_TYPES.register("symbiote_meteor", () -> () -> SymbioteMeteorStructure.CODEC);
    public static final Supplier<StructurePieceType> SYMBIOTE_METEOR_PIECE =
            STRUCTURE_PIECES.register("symbiote_meteor", () -> SymbioteMeteorPiece::new);

    public static final Supplier<StructureType<AnomalousGeodeStructure>> ANOMALOUS_GEODE =
            STRUCTURE_TYPES.register("anomalous_geode", () -> () -> AnomalousGeodeStructure.CODEC);
    /**
     * AnomalousGeodePiece calls get() on this holder in both constructors, so the piece can only
     * be built once this entry is bound; its tag constructor is the one referenced here.
     */
    public static final Supplier<StructurePieceType> ANOMALOUS_GEODE_PIECE =
            STRUCTURE_PIECES.register("anomalous_geode", () -> AnomalousGeodePiece::new);

    // ships + alien sites ------------------------------------------
    public static final Supplier<StructureType<LanternShipStructure>> LANTERN_SHIP =
            STRUCTURE_TYPES.register("lantern_ship", () -> () -> LanternShipStructure.CODEC);
    public static final Supplier<StructurePieceType> LANTERN_SHIP_PIECE =
            STRUCTURE_PIECES.register("lantern_ship", () -> LanternShipPiece::new);

    public static final Supplier<StructureType<KryptonianShipStructure>> KRYPTONIAN_SHIP =
            STRUCTURE_TYPES.register("kryptonian_ship", () -> () -> KryptonianShipStructure.CODEC);
    public static final Supplier<StructurePieceType> KRYPTONIAN_SHIP_PIECE =
            STRUCTURE_PIECES.register("kryptonian_ship", () -> KryptonianShipPiece::new);

    public static final Supplier<StructureType<ViltrumiteShipStructure>> VILTRUMITE_SHIP =
            STRUCTURE_TYPES.register("viltrumite_ship", () -> () -> ViltrumiteShipStructure.CODEC);
    public static final Supplier<StructurePieceType> VILTRUMITE_SHIP_PIECE =
            STRUCTURE_PIECES.register("viltrumite_ship", () -> ViltrumiteShipPiece::new);

    public static final Supplier<StructureType<KreeShipStructure>> KREE_SHIP =
            STRUCTURE_TYPES.register("kree_ship", () -> () -> KreeShipStructure.CODEC);
    public static final Supplier<StructurePieceType> KREE_SHIP_PIECE =
            STRUCTURE_PIECES.register("kree_ship", () -> KreeShipPiece::new);

    public static final Supplier<StructureType<MjolnirSiteStructure>> MJOLNIR_SITE =
            STRUCTURE_TYPES.register("mjolnir_site", () -> () -> MjolnirSiteStructure.CODEC);
    public static final Supplier<StructurePieceType> MJOLNIR_SITE_PIECE =
            STRUCTURE_PIECES.register("mjolnir_site", () -> MjolnirSitePiece::new);

    public static final Supplier<StructureType<WeaponXBunkerStructure>> WEAPON_X_BUNKER =
            STRUCTURE_TYPES.register("weapon_x_bunker", () -> () -> WeaponXBunkerStructure.CODEC);
    public static final Supplier<StructurePieceType> WEAPON_X_BUNKER_PIECE =
            STRUCTURE_PIECES.register("weapon_x_bunker", () -> WeaponXBunkerPiece::new);

    /**
     * Both registers must be attached; dropping either leaves its holders unbound, so any get() on
     * them, such as in the piece constructors, fails.
     */
    public static void register(IEventBus modEventBus) {
        STRUCTURE_TYPES.register(modEventBus);
        STRUCTURE_PIECES.register(modEventBus);
    }
}
