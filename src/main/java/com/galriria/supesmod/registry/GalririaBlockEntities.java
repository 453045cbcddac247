/*
 * Declares one block entity type for each machine or placed-object block, and exposes item, energy
 * and item-level capabilities for some of them. Every type is held in a deferred register. Nothing
 * is built until register(modEventBus) attaches that register to the mod bus. registerCapabilities
 * calls get() on those suppliers and on item suppliers, so it only works once registration has
 * filled them. The capability lambdas give callers the handler objects that the block entities
 * already own.
 */
package com.galriria.supesmod.registry;

import com.galriria.supesmod.block.entity.CentrifugeBlockEntity;
import com.galriria.supesmod.block.entity.ChargerBlockEntity;
import com.galriria.supesmod.block.entity.CoalGeneratorBlockEntity;
import com.galriria.supesmod.block.entity.DnaAnalyserBlockEntity;
import com.galriria.supesmod.block.entity.GeneticChamberBlockEntity;
import com.galriria.supesmod.block.entity.MixerBlockEntity;
import com.galriria.supesmod.block.entity.MjolnirBlockEntity;
import com.galriria.supesmod.block.entity.ParticleAcceleratorBlockEntity;
import com.galriria.supesmod.block.entity.PilotRemainsBlockEntity;
import com.galriria.supesmod.block.entity.QuirkChamberBlockEntity;
import com.galriria.supesmod.block.entity.StarkWorkbenchBlockEntity;
import com.galriria.supesmod.block.entity.StormbreakerBlockEntity;
import com.galriria.supesmod.block.entity.SuitCradleBlockEntity;
import com.galriria.supesmod.block.entity.SuitStandBlockEntity;
import com.galriria.supesmod.block.entity.SuitTailorBlockEntity;
import com.galriria.supesmod.block.entity.SymbioteMeteorBlockEntity;
import com.galriria.supesmod.block.entity.XGeneChamberBlockEntity;
import com.galriria.supesmod.item.ArcReactorItem;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Block entity type registration. */
public final class GalririaBlockEntities {

    /**
     * Every entry below gets an ID in the "galriria" namespace, e.g. "galriria:charger". Nothing is
     * created until this register is attached to the mod event bus.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "galriria");

    /**
     * The builder lambda runs during block entity type registration, so the GalririaBlocks.get()
     * inside it resolves only then. Blocks register before block entity types, so the block
     * already exists. Moving that get() out of the lambda would run it at class load, before any
     * block exists. build(null) attaches no data-fixer type.
     */
    public static final Supplier<BlockEntityType<StarkWorkbenchBlockEntity>> STARK_WORKBENCH =
            BLOCK_ENTITIES.register("stark_workbench", () -> BlockEntityType.Builder
                    .of(StarkWorkbenchBlockEntity::new, GalririaBlocks.STARK_WORKBENCH.get())
                    .build(null));

    /**
     * This follows the same pattern as the workbench above. The builder names a single valid
     * block, so this type only matches block entities standing on the pilot remains block. Each
     * later entry pairs its type with its own block in the same way.
     */
    public static final Supplier<BlockEntityType<PilotRemainsBlockEntity>> PILOT_REMAINS =
            BLOCK_ENTITIES.register("pilot_remains", () -> BlockEntityType.Builder
                    .of(PilotRemainsBlockEntity::new, GalririaBlocks.PILOT_REMAINS.get())
                    .build(null));

    /**
     * The coal generator is one of two types here that also expose energy storage, as registered
     * below.
     */
    public static final Supplier<BlockEntityType<CoalGeneratorBlockEntity>> COAL_GENERATOR =
            BLOCK_ENTITIES.register("coal_generator", () -> BlockEntityType.Builder
                    .of(CoalGeneratorBlockEntity::new, GalririaBlocks.COAL_GENERATOR.get())
                    .build(null));

    /**
     * The charger also gets both an item handler and an energy storage capability in
     * registerCapabilities.
     */
    public static final Supplier<BlockEntityType<ChargerBlockEntity>> CHARGER =
            BLOCK_ENTITIES.register("charger", () -> BlockEntityType.Builder
                    .of(ChargerBlockEntity::new, GalririaBlocks.CHARGER.get())
                    .build(null));

    public static final Supplier<BlockEntityType<CentrifugeBlockEntity>> CENTRIFUGE =
            BLOCK_ENTITIES.register("centrifuge", () -> BlockEntityType.Builder
                    .of(CentrifugeBlockEntity::new, GalririaBlocks.CENTRIFUGE.get())
                    .build(null));

    public static final Supplier<BlockEntityType<MixerBlockEntity>> MIXER =
            BLOCK_ENTITIES.register("mixer", () -> BlockEntityType.Builder
                    .of(MixerBlockEntity::new, GalririaBlocks.MIXER.get())
                    .build(null));

    public static final Supplier<BlockEntityType<DnaAnalyserBlockEntity>> DNA_ANALYSER =
            BLOCK_ENTITIES.register("dna_analyser", () -> BlockEntityType.Builder
                    .of(DnaAnalyserBlockEntity::new, GalririaBlocks.DNA_ANALYSER.get())
                    .build(null));

    public static final Supplier<BlockEntityType<SymbioteMeteorBlockEntity>> SYMBIOTE_METEOR =
            BLOCK_ENTITIES.register("symbiote_meteor", () -> BlockEntityType.Builder
                    .of(SymbioteMeteorBlockEntity::new, GalririaBlocks.SYMBIOTE_METEOR.get())
                    .build(null));

    public static final Supplier<BlockEntityType<QuirkChamberBlockEntity>> QUIRK_CHAMBER =
            BLOCK_ENTITIES.register("quirk_chamber", () -> BlockEntityType.Builder
                    .of(QuirkChamberBlockEntity::new, GalririaBlocks.QUIRK_CHAMBER.get())
                    .build(null));

    public static final Supplier<BlockEntityType<SuitTailorBlockEntity>> SUIT_TAILOR =
            BLOCK_ENTITIES.register("suit_tailor", () -> BlockEntityType.Builder
                    .of(SuitTailorBlockEntity::new, GalririaBlocks.SUIT_TAILOR.get())
                    .build(null));

    public static final Supplier<BlockEntityType<SuitCradleBlockEntity>> SUIT_CRADLE =
            BLOCK_ENTITIES.register("suit_cradle", () -> BlockEntityType.Builder
                    .of(SuitCradleBlockEntity::new, GalririaBlocks.SUIT_CRADLE.get())
                    .build(null));

    public static final Supplier<BlockEntityType<SuitStandBlockEntity>> SUIT_STAND =
            BLOCK_ENTITIES.register("suit_stand", () -> BlockEntityType.Builder
                    .of(SuitStandBlockEntity::new, GalririaBlocks.SUIT_STAND.get())
                    .build(null));

    public static final Supplier<BlockEntityType<GeneticChamberBlockEntity>> GENETIC_CHAMBER =
            BLOCK_ENTITIES.register("genetic_chamber", () -> BlockEntityType.Builder
                    .of(GeneticChamberBlockEntity::new, GalririaBlocks.GENETIC_CHAMBER.get())
                    .build(null));

    public static final Supplier<BlockEntityType<XGeneChamberBlockEntity>> XGENE_CHAMBER =
            BLOCK_ENTITIES.register("xgene_chamber", () -> BlockEntityType.Builder
                    .of(XGeneChamberBlockEntity::new, GalririaBlocks.XGENE_CHAMBER.get())
                    .build(null));

    /**
     * The registry path "particle_accelerator" must stay in step with the block's own ID only
     * through the supplier passed to of(). The two names are not checked against each other.
     */
    public static final Supplier<BlockEntityType<ParticleAcceleratorBlockEntity>> PARTICLE_ACCELERATOR =
            BLOCK_ENTITIES.register("particle_accelerator", () -> BlockEntityType.Builder
                    .of(ParticleAcceleratorBlockEntity::new, GalririaBlocks.PARTICLE_ACCELERATOR.get())
                    .build(null));

    public static final Supplier<BlockEntityType<MjolnirBlockEntity>> MJOLNIR =
            BLOCK_ENTITIES.register("mjolnir", () -> BlockEntityType.Builder
                    .of(MjolnirBlockEntity::new, GalririaBlocks.MJOLNIR.get())
                    .build(null));

    public static final Supplier<BlockEntityType<StormbreakerBlockEntity>> STORMBREAKER =
            BLOCK_ENTITIES.register("stormbreaker", () -> BlockEntityType.Builder
                    .of(StormbreakerBlockEntity::new, GalririaBlocks.STORMBREAKER.get())
                    .build(null));

    /**
     * The constructor is private because the class only holds static registry state.
     */
    private GalririaBlockEntities() {}

    /**
     * Call this once from the mod constructor, before the registration phase runs. Until it is
     * called, none of the suppliers above has a value.
     */
    public static void register(IEventBus modEventBus) {
        // Registering the deferred register on the bus makes it add every entry above when the
        // block entity type registry is populated.
        BLOCK_ENTITIES.register(modEventBus);
    }

    /**
     * Meant as a RegisterCapabilitiesEvent listener. Every get() below needs the item and block
     * entity registries to be filled already, or the lookup fails.
     */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Item capabilities for the three arc reactor variants are set up by ArcReactorItem
        // itself. This line only hands it the event and the registered items.
        ArcReactorItem.registerCapabilities(event,
                GalririaItems.ARC_REACTOR_MK1.get(), GalririaItems.ARC_REACTOR.get(),
                GalririaItems.ARC_REACTOR_TRIANGLE.get());

        // The side argument is ignored, so every face, and a null side, exposes the same item
        // handler. Automation can then insert into or extract from any slot the handler allows,
        // from any direction.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, STARK_WORKBENCH.get(),
                (be, side) -> be.getItems());
        // The coal generator's item handler is shared across all sides, like the workbench's.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, COAL_GENERATOR.get(),
                (be, side) -> be.getItems());
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, CHARGER.get(),
                (be, side) -> be.getItems());
        // A second registration for the same block entity type adds the energy capability
        // alongside the item handler. Both capabilities are served from the same block entity, and
        // neither replaces the other.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, COAL_GENERATOR.get(),
                (be, side) -> be.getEnergy());
        // As with the generator, the charger exposes one energy storage regardless of side.
        // Extracting from the top or the bottom draws on the same buffer.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, CHARGER.get(),
                (be, side) -> be.getEnergy());
        // The centrifuge gets only an item capability here, with no energy storage registered for
        // it.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, CENTRIFUGE.get(),
                (be, side) -> be.getItems());
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, MIXER.get(),
                (be, side) -> be.getItems());
        // The DNA analyser's handler is also side-independent. Each block entity type not listed
        // in this method gets no block capability from it.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, DNA_ANALYSER.get(),
                (be, side) -> be.getItems());
    }
}
