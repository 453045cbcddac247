/*
 * Declares every block of the mod in one DeferredRegister under the "galriria" namespace and
 * exposes each as a DeferredBlock holder for other code to read. Each static field only queues a
 * factory. registerBlock hands the Properties built in the call to the block's constructor,
 * registerSimpleBlock builds a plain Block from them, and register takes a supplier that builds
 * its own Properties. Nothing is constructed until register(IEventBus) has attached BLOCKS to the
 * mod bus and the registry event has run, so the holders resolve to blocks only after that. Many
 * entries pair hardness -1 with 3,600,000 resistance and pushReaction BLOCK, which makes them
 * unbreakable in survival, blast-proof and immovable by pistons.
 */
package com.galriria.supesmod.registry;

import com.galriria.supesmod.block.AcceleratorPartBlock;
import com.galriria.supesmod.block.AdamantiumTankBlock;
import com.galriria.supesmod.block.AetherSealBlock;
import com.galriria.supesmod.block.AgamottoAltarBlock;
import com.galriria.supesmod.block.ArtifactBlock;
import com.galriria.supesmod.block.CentrifugeBlock;
import com.galriria.supesmod.block.ChargerBlock;
import com.galriria.supesmod.block.CoalGeneratorBlock;
import com.galriria.supesmod.block.DnaAnalyserBlock;
import com.galriria.supesmod.block.GammaBombBlock;
import com.galriria.supesmod.block.GeneticChamberBlock;
import com.galriria.supesmod.block.HeartHerbBlock;
import com.galriria.supesmod.block.LanternCageBlock;
import com.galriria.supesmod.block.LanternCageBrickBlock;
import com.galriria.supesmod.block.LanternConstructBlock;
import com.galriria.supesmod.block.MixerBlock;
import com.galriria.supesmod.block.MjolnirBlock;
import com.galriria.supesmod.block.ParticleAcceleratorBlock;
import com.galriria.supesmod.block.PilotRemainsBlock;
import com.galriria.supesmod.block.QuicksandBlock;
import com.galriria.supesmod.block.QuirkChamberBlock;
import com.galriria.supesmod.block.SoulAltarBlock;
import com.galriria.supesmod.block.StarkWorkbenchBlock;
import com.galriria.supesmod.block.StaticChargeBlock;
import com.galriria.supesmod.block.StormbreakerBlock;
import com.galriria.supesmod.block.SuitCradleBlock;
import com.galriria.supesmod.block.SuitStandBlock;
import com.galriria.supesmod.block.SuitTailorBlock;
import com.galriria.supesmod.block.SymbioteMeteorBlock;
import com.galriria.supesmod.block.WakandaVeilBlock;
import com.galriria.supesmod.block.WebCocoonBlock;
import com.galriria.supesmod.block.XGeneChamberBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static fields and two static methods. Static fields initialise top to bottom, so
 * BLOCKS must stay declared above every entry that calls it, or those calls would hit a null
 * register during class loading.
 */
public final class GalririaBlocks {

    /**
     * Private so the class is never instantiated; everything is reached through its static
     * members.
     */
    private GalririaBlocks() {
    }

    /**
     * "galriria" is the namespace of every id below, e.g. "galriria:tesseract", and must equal the mod
     * id. Renaming an id here or below means blocks already placed in saved worlds are lost.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("galriria");

    // ===== Artifacts and altars =====
    public static final DeferredBlock<ArtifactBlock> TESSERACT = BLOCKS.registerBlock("tesseract",
            p -> new ArtifactBlock(p, GalririaItems.SPACE_STONE, 3.0),
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(25.0F, 1200.0F)
                    .sound(SoundType.AMETHYST)
                    .lightLevel(s -> 12)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK));

    /**
     * Built the same way as TESSERACT, with a different item holder, number, colour, sound and
     * light level. The lambda receives the Properties assembled below from registerBlock and
     * passes them on together with GalririaItems.POWER_STONE and 4.0.
     */
    public static final DeferredBlock<ArtifactBlock> POWER_ORB = BLOCKS.registerBlock("power_orb",
            p -> new ArtifactBlock(p, GalririaItems.POWER_STONE, 4.0),
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(25.0F, 1200.0F)
                    .sound(SoundType.STONE)
                    .lightLevel(s -> 5)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK));

    /**
     * Unlike the other artifacts, this seal has hardness 4 and can be mined normally, but its 1200
     * resistance still survives explosions. Without noOcclusion it also hides the faces of
     * neighbouring blocks like a full cube.
     */
    public static final DeferredBlock<AetherSealBlock> AETHER_SEAL = BLOCKS.registerBlock("aether_seal",
            AetherSealBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED)
                    .strength(4.0F, 1200.0F)
                    .sound(SoundType.AMETHYST)
                    .lightLevel(s -> 10)
                    .pushReaction(PushReaction.BLOCK));

    /**
     * The only altar that cannot be broken in survival: hardness -1 with bedrock-level resistance,
     * while AGAMOTTO_ALTAR below uses 25 and 1200.
     */
    public static final DeferredBlock<SoulAltarBlock> SOUL_ALTAR = BLOCKS.registerBlock("soul_altar",
            SoulAltarBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE)
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.STONE)
                    .lightLevel(s -> 10)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK));

    /**
     * The block class takes only the Properties, so a constructor reference is used instead of the
     * lambda the artifacts need for their extra arguments.
     */
    public static final DeferredBlock<AgamottoAltarBlock> AGAMOTTO_ALTAR = BLOCKS.registerBlock("agamotto_altar",
            AgamottoAltarBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN)
                    .strength(25.0F, 1200.0F)
                    .sound(SoundType.STONE)
                    .lightLevel(s -> 8)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK));

    // ===== Machines =====
    public static final DeferredBlock<StarkWorkbenchBlock> STARK_WORKBENCH = BLOCKS.registerBlock("stark_workbench",
            StarkWorkbenchBlock::new, machineProps().noOcclusion());

    /**
     * Uses machineProps() unchanged. Because noOcclusion is not added, the generator occludes
     * neighbouring faces as a solid cube, unlike STARK_WORKBENCH above.
     */
    public static final DeferredBlock<CoalGeneratorBlock> COAL_GENERATOR = BLOCKS.registerBlock("coal_generator",
            CoalGeneratorBlock::new, machineProps());

    /**
     * Same shared machine settings: hardness and resistance 3.5, metal sound, and drops only with
     * the correct tool.
     */
    public static final DeferredBlock<ChargerBlock> CHARGER = BLOCKS.registerBlock("charger",
            ChargerBlock::new, machineProps());

    public static final DeferredBlock<CentrifugeBlock> CENTRIFUGE = BLOCKS.registerBlock("centrifuge",
            CentrifugeBlock::new, machineProps());

    public static final DeferredBlock<MixerBlock> MIXER = BLOCKS.registerBlock("mixer",
            MixerBlock::new, machineProps());

    /**
     * The last entry built on machineProps(). Six machines share it, from STARK_WORKBENCH to here.
     */
    public static final DeferredBlock<DnaAnalyserBlock> DNA_ANALYSER = BLOCKS.registerBlock("dna_analyser",
            DnaAnalyserBlock::new, machineProps());

    /**
     * ofFullCopy copies every setting of the vanilla poppy, including its hardness, sound and lack
     * of collision, so the herb behaves physically like that flower. Any change must be chained
     * after the copy.
     */
    public static final DeferredBlock<HeartHerbBlock> HEART_SHAPED_HERB = BLOCKS.registerBlock("heart_shaped_herb",
            HeartHerbBlock::new, BlockBehaviour.Properties.ofFullCopy(Blocks.POPPY));

    /**
     * Copies all of vanilla TNT's properties. Whatever explosive behaviour the block has comes
     * from GammaBombBlock, not from these settings.
     */
    public static final DeferredBlock<GammaBombBlock> GAMMA_BOMB = BLOCKS.registerBlock("gamma_bomb",
            GammaBombBlock::new, BlockBehaviour.Properties.ofFullCopy(Blocks.TNT));

    // ===== Spider-Man =====
    public static final DeferredBlock<SymbioteMeteorBlock> SYMBIOTE_METEOR = BLOCKS.registerBlock("symbiote_meteor",
            SymbioteMeteorBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(8.0F, 40.0F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.STONE));

    // ===== Ore blocks =====
    public static final DeferredBlock<Block> KRYPTONITE_ORE = BLOCKS.registerSimpleBlock("kryptonite_ore",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN).strength(3.0F, 3.0F)
                    .requiresCorrectToolForDrops().lightLevel(s -> 5).sound(SoundType.STONE));

    /**
     * Stronger and brighter than the ore: strength 4 and light 8 against 3 and 5, with the
     * amethyst sound in place of stone.
     */
    public static final DeferredBlock<Block> KRYPTONITE_BLOCK = BLOCKS.registerSimpleBlock("kryptonite_block",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GREEN).strength(4.0F, 4.0F)
                    .requiresCorrectToolForDrops().lightLevel(s -> 8).sound(SoundType.AMETHYST));

    /**
     * Resistance 5.0 is a little above the 4.5 hardness, so the ore resists blasts about as well
     * as it resists mining.
     */
    public static final DeferredBlock<Block> VIBRANIUM_ORE = BLOCKS.registerSimpleBlock("vibranium_ore",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(4.5F, 5.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.DEEPSLATE));

    /**
     * Its 1200 resistance keeps it intact in explosions, while hardness 6 still lets it be mined.
     */
    public static final DeferredBlock<Block> VIBRANIUM_BLOCK = BLOCKS.registerSimpleBlock("vibranium_block",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(6.0F, 1200.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.NETHERITE_BLOCK));

    // ===== Uru =====
    public static final DeferredBlock<Block> URU_ORE = BLOCKS.registerSimpleBlock("uru_ore",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLUE).strength(5.0F, 5.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.DEEPSLATE));

    /**
     * Harder to mine than URU_ORE (6.5 against 5.0) but with the same 5.0 resistance, so both
     * variants break equally in explosions.
     */
    public static final DeferredBlock<Block> DEEPSLATE_URU_ORE = BLOCKS.registerSimpleBlock("deepslate_uru_ore",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLUE).strength(6.5F, 5.0F)
                    .requiresCorrectToolForDrops().sound(SoundType.DEEPSLATE));

    /**
     * Highest resistance of the ore family (1800) and a faint light of 3.
     */
    public static final DeferredBlock<Block> URU_BLOCK = BLOCKS.registerSimpleBlock("uru_block",
            BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLUE).strength(7.0F, 1800.0F)
                    .requiresCorrectToolForDrops().lightLevel(s -> 3).sound(SoundType.NETHERITE_BLOCK));

    // ===== Wakanda =====
    public static final DeferredBlock<WakandaVeilBlock> WAKANDA_VEIL = BLOCKS.registerBlock("wakanda_veil",
            WakandaVeilBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.TERRACOTTA_ORANGE)
                    .strength(1.5F, 6.0F)
                    .requiresCorrectToolForDrops()
                    .sound(SoundType.STONE));

    /**
     * Passable and replaceable: entities move through it, placing another block into its space
     * overwrites it, and a piston push destroys it. It cannot be mined and drops nothing.
     */
    public static final DeferredBlock<StaticChargeBlock> STATIC_CHARGE = BLOCKS.registerBlock("static_charge",
            StaticChargeBlock::new,
            BlockBehaviour.Properties.of()
                    .noCollission().noLootTable()
                    .replaceable()
                    .strength(-1.0F, 3_600_000.0F)
                    .pushReaction(PushReaction.DESTROY));

    /**
     * Friction 0.98 makes entities slide on it as on vanilla ice (the default is 0.6). Returning
     * false from isViewBlocking and isSuffocating means an entity whose head is inside the block
     * takes no suffocation damage and its view stays clear. It is unbreakable and drops nothing.
     */
    public static final DeferredBlock<Block> FROST_BLOCK = BLOCKS.registerSimpleBlock("frost_block",
            BlockBehaviour.Properties.of().mapColor(MapColor.ICE)
                    .strength(-1.0F, 3_600_000.0F).noOcclusion().noLootTable()
                    .friction(0.98F).sound(SoundType.GLASS)
                    .pushReaction(PushReaction.BLOCK)
                    .isViewBlocking((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false));

    /**
     * Shares FROST_BLOCK's unbreakable, dropless and non-suffocating settings, but keeps normal
     * friction and emits light 10.
     */
    public static final DeferredBlock<Block> PSI_PLATFORM = BLOCKS.registerSimpleBlock("psi_platform",
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK)
                    .strength(-1.0F, 3_600_000.0F)
                    .noOcclusion().noLootTable()
                    .lightLevel(s -> 10)
                    .sound(SoundType.AMETHYST)
                    .isViewBlocking((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false));

    /**
     * Hardness 60 makes this the slowest block to mine among those that can be mined here
     * (ADAMANTIUM_TANK follows at 50), and only the correct tool gives drops.
     */
    public static final DeferredBlock<Block> ADAMANTIUM_BLOCK = BLOCKS.registerSimpleBlock("adamantium_block",
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                    .strength(60.0F, 1500.0F).requiresCorrectToolForDrops()
                    .sound(SoundType.NETHERITE_BLOCK));

    /**
     * Light rises with the tank's FILL state, two levels per step: FILL 3 gives light 6. Light
     * runs from 0 to 15, so a full tank (FILL 8) is held at 15. Every state of this block must carry
     * FILL, or getValue throws when the light is worked out.
     */
    public static final DeferredBlock<AdamantiumTankBlock> ADAMANTIUM_TANK = BLOCKS.registerBlock("adamantium_tank",
            AdamantiumTankBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(50.0F, 1200.0F)
                    .requiresCorrectToolForDrops()
                    .lightLevel(s -> Math.min(15, s.getValue(AdamantiumTankBlock.FILL) * 2))
                    .sound(SoundType.METAL));

    /**
     * The single-argument strength sets both hardness and resistance to 1. Without
     * requiresCorrectToolForDrops, any tool or a bare hand yields its drops.
     */
    public static final DeferredBlock<PilotRemainsBlock> PILOT_REMAINS = BLOCKS.registerBlock("pilot_remains",
            PilotRemainsBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.QUARTZ)
                    .strength(1.0F)
                    .noOcclusion()
                    .sound(SoundType.BONE_BLOCK));

    /**
     * Its settings match the artifact blocks (25 hardness, 1200 resistance, light 12), but it is a
     * plain Block and only drops with the correct tool.
     */
    public static final DeferredBlock<Block> KREE_ENERGY_CORE = BLOCKS.registerSimpleBlock("kree_energy_core",
            BlockBehaviour.Properties.of().mapColor(MapColor.GOLD)
                    .strength(25.0F, 1200.0F).requiresCorrectToolForDrops()
                    .lightLevel(s -> 12).sound(SoundType.METAL));

    // ===== Lantern construct + cage =====
    public static final DeferredBlock<LanternConstructBlock> LANTERN_CONSTRUCT = BLOCKS.registerBlock("lantern_construct",
            LanternConstructBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN)
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
                    .noOcclusion()
                    .lightLevel(s -> 6)
                    .sound(SoundType.GLASS)
                    .pushReaction(PushReaction.BLOCK));

    /**
     * Same as LANTERN_CONSTRUCT except for block class, sound and light 7. It is unbreakable,
     * drops nothing and cannot be moved by pistons.
     */
    public static final DeferredBlock<LanternCageBrickBlock> LANTERN_CAGE_BRICK = BLOCKS.registerBlock("lantern_cage_brick",
            LanternCageBrickBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN)
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
                    .noOcclusion()
                    .lightLevel(s -> 7)
                    .sound(SoundType.STONE)
                    .pushReaction(PushReaction.BLOCK));

    /**
     * Differs from LANTERN_CAGE_BRICK only in block class and metal sound.
     */
    public static final DeferredBlock<LanternCageBlock> LANTERN_CAGE = BLOCKS.registerBlock("lantern_cage",
            LanternCageBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN)
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
                    .noOcclusion()
                    .lightLevel(s -> 7)
                    .sound(SoundType.METAL)
                    .pushReaction(PushReaction.BLOCK));

    // ===== The Flash =====
    public static final DeferredBlock<ParticleAcceleratorBlock> PARTICLE_ACCELERATOR = BLOCKS.registerBlock("particle_accelerator",
            ParticleAcceleratorBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE)
                    .strength(5.0F, 1200.0F)
                    .requiresCorrectToolForDrops()
                    .lightLevel(s -> s.getValue(ParticleAcceleratorBlock.FORMED) ? 15 : 8)
                    .noOcclusion()
                    .isViewBlocking((s, l, p) -> false)
                    .sound(SoundType.METAL));

    /**
     * Unlike PARTICLE_ACCELERATOR above, which reads FORMED from each state (light 15 when formed,
     * 8 otherwise) and so needs that property on every state, this part has a fixed light of 7. It
     * works with any state definition.
     */
    public static final DeferredBlock<AcceleratorPartBlock> ACCELERATOR_PART = BLOCKS.registerBlock("accelerator_part",
            AcceleratorPartBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(5.0F, 1200.0F)
                    .requiresCorrectToolForDrops()
                    .lightLevel(s -> 7)
                    .noOcclusion()
                    .isViewBlocking((s, l, p) -> false)
                    .sound(SoundType.METAL));

    /**
     * Strength 3 without requiresCorrectToolForDrops, so it drops with any tool. Its settings
     * match XGENE_CHAMBER apart from class and map colour.
     */
    public static final DeferredBlock<QuirkChamberBlock> QUIRK_CHAMBER = BLOCKS.registerBlock("quirk_chamber",
            QuirkChamberBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(3.0F)
                    .noOcclusion()
                    .lightLevel(s -> 6)
                    .sound(SoundType.GLASS));

    // ===== Suits and chambers =====
    public static final DeferredBlock<SuitTailorBlock> SUIT_TAILOR = BLOCKS.register("suit_tailor",
            () -> new SuitTailorBlock(BlockBehaviour.Properties.of().strength(2.5F).noOcclusion()));

    /**
     * Built through register with a supplier, so the block creates its own Properties instead of
     * receiving them from registerBlock. The map colour and sound stay at the Properties.of()
     * defaults.
     */
    public static final DeferredBlock<SuitCradleBlock> SUIT_CRADLE = BLOCKS.register("suit_cradle",
            () -> new SuitCradleBlock(BlockBehaviour.Properties.of().strength(3.5F).noOcclusion()
                    .lightLevel(s -> 7).requiresCorrectToolForDrops()));

    /**
     * Same supplier style as SUIT_CRADLE, with strength 1.5, no light and no tool requirement.
     */
    public static final DeferredBlock<SuitStandBlock> SUIT_STAND = BLOCKS.register("suit_stand",
            () -> new SuitStandBlock(BlockBehaviour.Properties.of().strength(1.5F).noOcclusion()));

    /**
     * Supplier style as above; unlike SUIT_CRADLE it emits no light.
     */
    public static final DeferredBlock<GeneticChamberBlock> GENETIC_CHAMBER = BLOCKS.register("genetic_chamber",
            () -> new GeneticChamberBlock(BlockBehaviour.Properties.of().strength(3.5F).noOcclusion()
                    .requiresCorrectToolForDrops()));

    /**
     * Identical settings to QUIRK_CHAMBER apart from the green map colour and the block class.
     */
    public static final DeferredBlock<XGeneChamberBlock> XGENE_CHAMBER = BLOCKS.registerBlock("xgene_chamber",
            XGeneChamberBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GREEN)
                    .strength(3.0F)
                    .noOcclusion()
                    .lightLevel(s -> 6)
                    .sound(SoundType.GLASS));

    // ===== Thor =====
    public static final DeferredBlock<StormbreakerBlock> STORMBREAKER = BLOCKS.registerBlock("stormbreaker",
            StormbreakerBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
                    .noOcclusion()
                    .lightLevel(s -> 5)
                    .sound(SoundType.ANVIL)
                    .pushReaction(PushReaction.BLOCK));

    /**
     * Matches STORMBREAKER in every setting except light, which is 7 here against 5.
     */
    public static final DeferredBlock<MjolnirBlock> MJOLNIR = BLOCKS.registerBlock("mjolnir",
            MjolnirBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
                    .noOcclusion()
                    .lightLevel(s -> 7)
                    .sound(SoundType.ANVIL)
                    .pushReaction(PushReaction.BLOCK));

    // ===== Forcefield =====
    public static final DeferredBlock<Block> FORCEFIELD = BLOCKS.registerSimpleBlock("forcefield",
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
                    .noOcclusion()
                    .sound(SoundType.GLASS)
                    .pushReaction(PushReaction.BLOCK));

    // ===== Kryptonian ice =====
    public static final DeferredBlock<HalfTransparentBlock> KRYPTONIAN_ICE = BLOCKS.registerBlock("kryptonian_ice",
            HalfTransparentBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.ICE)
                    .strength(1.5F, 6.0F)
                    .friction(0.98F)
                    .noLootTable()
                    .noOcclusion()
                    .sound(SoundType.GLASS)
                    .isValidSpawn((s, l, p, t) -> false)
                    .isRedstoneConductor((s, l, p) -> false)
                    .isSuffocating((s, l, p) -> false)
                    .isViewBlocking((s, l, p) -> false));

    // ===== Unstable plasm =====
    public static final DeferredBlock<Block> UNSTABLE_PLASM = BLOCKS.registerSimpleBlock("unstable_plasm",
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_LIGHT_GREEN)
                    .strength(50.0F, 1200.0F)
                    .noLootTable()
                    .lightLevel(s -> 13)
                    .emissiveRendering((s, l, p) -> true)
                    .sound(SoundType.AMETHYST)
                    .pushReaction(PushReaction.BLOCK));

    // ===== Web cocoon =====
    public static final DeferredBlock<WebCocoonBlock> WEB_COCOON = BLOCKS.registerBlock("web_cocoon",
            WebCocoonBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOL)
                    .noCollission().noOcclusion()
                    .strength(3.0F)
                    .sound(SoundType.WOOL)
                    .noLootTable()
                    .pushReaction(PushReaction.DESTROY));

    // ===== Sand trap =====
    public static final DeferredBlock<QuicksandBlock> QUICKSAND = BLOCKS.registerBlock("quicksand",
            QuicksandBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SAND)
                    .strength(0.5F)
                    .noLootTable()
                    .noOcclusion()
                    .sound(SoundType.SAND)
                    .isSuffocating((s, l, p) -> true)
                    .isViewBlocking((s, l, p) -> true));

    /** Solid, walkable sand floor. */
    public static final DeferredBlock<Block> COMPACTED_SAND = BLOCKS.registerSimpleBlock("compacted_sand",
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SAND)
                    .strength(4.0F, 1200.0F)
                    .noLootTable()
                    .sound(SoundType.SAND)
                    .pushReaction(PushReaction.BLOCK));

    /**
     * Shared base settings for the six machine blocks: metal map colour and sound, strength 3.5
     * for both hardness and resistance, and drops only with the correct tool. It runs during
     * static initialisation, while the fields above are being set.
     */
    private static BlockBehaviour.Properties machineProps() {
        // Properties.of() starts a new builder on each call, so STARK_WORKBENCH's added
        // noOcclusion stays on its own copy and does not reach the other machines.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(3.5F)
                .requiresCorrectToolForDrops()
                .sound(SoundType.METAL);
    }

    /**
     * Must run once while the mod is being constructed, with the mod's own event bus. Only then
     * are the factories above invoked when the block registry event fires.
     */
    public static void register(IEventBus modEventBus) {
        // Attaching the register makes every queued entry be created during the registry event. A
        // DeferredRegister can be attached to one bus only, so a second call fails.
        BLOCKS.register(modEventBus);
    }
}
