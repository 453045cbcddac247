// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The game's blocks that the mod names, registered as minecraft:&lt;name&gt;. Their settings are
 * the plain ones of the game (hardness, sounds, light); blocks the mod reads or sets properties
 * on carry those properties.
 */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Air(Properties.of().air().noCollission().noLootTable().replaceable()));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(tool(1.5F, 1.5F, SoundType.AMETHYST)));
    /**
     * The game's cluster also has facing and waterlogged properties; this one has neither.
     */
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", new Block(tool(1.5F, 1.5F, SoundType.AMETHYST).noOcclusion().lightLevel(s -> 5)));
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", new Block(tool(30.0F, 1200.0F, SoundType.NETHERITE_BLOCK)));
    public static final Block ANDESITE = register("andesite", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block ANVIL = register("anvil", new AnvilBlock(tool(5.0F, 1200.0F, SoundType.ANVIL)));
    public static final Block BARRIER = register("barrier", new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block BASALT = register("basalt", axis(tool(1.25F, 4.2F, SoundType.STONE)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    /**
     * The game's bell also has attachment and powered properties and rings when used; this one has
     * only facing and does nothing when used.
     */
    public static final Block BELL = register("bell", stated(tool(5.0F, 5.0F, SoundType.ANVIL).noOcclusion(), false, BlockStateProperties.HORIZONTAL_FACING));
    public static final Block BLACKSTONE = register("blackstone", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    /**
     * Walls, like the fences, panes and iron bars below, are plain blocks here without the game's
     * side-connection or waterlogged properties, so they never join their neighbours.
     */
    public static final Block BLACKSTONE_WALL = register("blackstone_wall", new Block(tool(2.0F, 6.0F, SoundType.STONE).noOcclusion()));
    public static final Block BLACK_CONCRETE = register("black_concrete", new Block(tool(1.8F, 1.8F, SoundType.STONE)));
    public static final Block BLACK_STAINED_GLASS = register("black_stained_glass", new HalfTransparentBlock(glass()));
    public static final Block BLUE_CONCRETE = register("blue_concrete", new Block(tool(1.8F, 1.8F, SoundType.STONE)));
    public static final Block BLUE_ICE = register("blue_ice", new HalfTransparentBlock(solid(2.8F, 2.8F, SoundType.GLASS).friction(0.989F)));
    public static final Block BLUE_ORCHID = register("blue_orchid", new Flower(plant()));
    public static final Block BLUE_STAINED_GLASS = register("blue_stained_glass", new HalfTransparentBlock(glass()));
    public static final Block BONE_BLOCK = register("bone_block", axis(tool(2.0F, 2.0F, SoundType.BONE_BLOCK)));
    public static final Block BREWING_STAND = register("brewing_stand", new Block(tool(0.5F, 0.5F, SoundType.METAL).noOcclusion().lightLevel(s -> 1)));
    public static final Block BROWN_STAINED_GLASS_PANE = register("brown_stained_glass_pane", new Block(glass()));
    public static final Block CALCITE = register("calcite", new Block(tool(1.25F, 4.2F, SoundType.STONE)));
    /**
     * The game's campfire also has signal fire and waterlogged properties, and it cooks and burns;
     * this one only carries lit and facing.
     */
    public static final Block CAMPFIRE = register("campfire", stated(solid(2.0F, 2.0F, SoundType.WOOD).noOcclusion().ignitedByLava().lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 15 : 0), true,
            BlockStateProperties.LIT, BlockStateProperties.HORIZONTAL_FACING));
    public static final Block CARVED_PUMPKIN = register("carved_pumpkin", new CarvedPumpkinBlock(solid(1.0F, 1.0F, SoundType.WOOD)));
    public static final Block CAULDRON = register("cauldron", new Block(tool(2.0F, 2.0F, SoundType.METAL).noOcclusion()));
    public static final Block CAVE_AIR = register("cave_air", new Air(Properties.of().air().noCollission().noLootTable().replaceable()));
    public static final Block CHAIN = register("chain", axis(tool(5.0F, 6.0F, SoundType.METAL).noOcclusion()));
    public static final Block CHEST = register("chest", new ChestBlock(wood(2.5F)));
    public static final Block CHISELED_DEEPSLATE = register("chiseled_deepslate", new Block(tool(3.5F, 6.0F, SoundType.DEEPSLATE)));
    public static final Block CHISELED_POLISHED_BLACKSTONE = register("chiseled_polished_blackstone", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block CHISELED_SANDSTONE = register("chiseled_sandstone", new Block(tool(0.8F, 0.8F, SoundType.STONE)));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(solid(0.5F, 0.5F, SoundType.GRAVEL)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(tool(3.5F, 6.0F, SoundType.DEEPSLATE)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(tool(2.0F, 6.0F, SoundType.STONE)));
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().strength(4.0F).noCollission().requiresCorrectToolForDrops().sound(SoundType.WOOL)));
    public static final Block COMMAND_BLOCK = register("command_block", new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block COMPARATOR = register("comparator", new ComparatorBlock(Properties.of().instabreak().sound(SoundType.STONE)));
    public static final Block COPPER_BLOCK = register("copper_block", new Copper(tool(3.0F, 6.0F, SoundType.METAL)));
    public static final Block CORNFLOWER = register("cornflower", new Flower(plant()));
    public static final Block CRACKED_DEEPSLATE_BRICKS = register("cracked_deepslate_bricks", new Block(tool(3.5F, 6.0F, SoundType.DEEPSLATE)));
    public static final Block CRACKED_DEEPSLATE_TILES = register("cracked_deepslate_tiles", new Block(tool(3.5F, 6.0F, SoundType.DEEPSLATE)));
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = register("cracked_polished_blackstone_bricks", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(wood(2.5F)));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(tool(50.0F, 1200.0F, SoundType.STONE).lightLevel(s -> 10)));
    public static final Block CUT_SANDSTONE = register("cut_sandstone", new Block(tool(0.8F, 0.8F, SoundType.STONE)));
    public static final Block CYAN_CONCRETE = register("cyan_concrete", new Block(tool(1.8F, 1.8F, SoundType.STONE)));
    public static final Block DARK_OAK_FENCE = register("dark_oak_fence", new Block(wood(2.0F).noOcclusion()));
    public static final Block DARK_OAK_LOG = register("dark_oak_log", axis(wood(2.0F)));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(wood(2.0F)));
    public static final Block DARK_OAK_SLAB = register("dark_oak_slab", new SlabBlock(wood(2.0F)));
    public static final Block DARK_OAK_STAIRS = register("dark_oak_stairs", new StairBlock(wood(2.0F)));
    public static final Block DARK_OAK_TRAPDOOR = register("dark_oak_trapdoor", new TrapDoorBlock(wood(3.0F).noOcclusion()));
    public static final Block DAYLIGHT_DETECTOR = register("daylight_detector", new DaylightDetectorBlock(wood(0.2F)));
    public static final Block DEEPSLATE = register("deepslate", new Block(tool(3.0F, 6.0F, SoundType.DEEPSLATE)));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", new Block(tool(3.5F, 6.0F, SoundType.DEEPSLATE)));
    public static final Block DEEPSLATE_BRICK_STAIRS = register("deepslate_brick_stairs", new StairBlock(tool(3.5F, 6.0F, SoundType.DEEPSLATE)));
    public static final Block DEEPSLATE_BRICK_WALL = register("deepslate_brick_wall", new Block(tool(2.0F, 6.0F, SoundType.STONE).noOcclusion()));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", new Block(tool(4.5F, 3.0F, SoundType.DEEPSLATE)));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", new Block(tool(3.5F, 6.0F, SoundType.DEEPSLATE)));
    public static final Block DEEPSLATE_TILE_SLAB = register("deepslate_tile_slab", new SlabBlock(tool(3.5F, 6.0F, SoundType.DEEPSLATE)));
    public static final Block DEEPSLATE_TILE_WALL = register("deepslate_tile_wall", new Block(tool(2.0F, 6.0F, SoundType.STONE).noOcclusion()));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(tool(5.0F, 6.0F, SoundType.METAL)));
    public static final Block DIORITE = register("diorite", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block DIRT = register("dirt", new Block(solid(0.5F, 0.5F, SoundType.GRAVEL)));
    /**
     * The game's dispenser and dropper also have a triggered property and fire items when powered;
     * these have only facing.
     */
    public static final Block DISPENSER = register("dispenser", stated(tool(3.5F, 3.5F, SoundType.STONE), false, BlockStateProperties.FACING));
    public static final Block DROPPER = register("dropper", stated(tool(3.5F, 3.5F, SoundType.STONE), false, BlockStateProperties.FACING));
    /**
     * Built as air here, so it has no shape and never sends entities to another dimension, unlike
     * the game's end portal.
     */
    public static final Block END_PORTAL = register("end_portal", new Air(Properties.of().strength(-1.0F, 3600000.0F).noLootTable().noCollission().lightLevel(s -> 15)));
    /**
     * The game's frame also has an eye property; this one has only facing.
     */
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", stated(Properties.of().strength(-1.0F, 3600000.0F).noLootTable().sound(SoundType.GLASS).lightLevel(s -> 1), false,
            BlockStateProperties.HORIZONTAL_FACING));
    public static final Block END_ROD = register("end_rod", stated(solid(0.0F, 0.0F, SoundType.WOOD).noOcclusion().lightLevel(s -> 14), false, BlockStateProperties.FACING));
    public static final Block END_STONE = register("end_stone", new Block(tool(3.0F, 9.0F, SoundType.STONE)));
    public static final Block EXPOSED_COPPER = register("exposed_copper", new Copper(tool(3.0F, 6.0F, SoundType.METAL)));
    public static final Block FIRE = register("fire", new BaseFireBlock(Properties.of().noCollission().instabreak().noLootTable().replaceable().lightLevel(s -> 15)));
    public static final Block FROSTED_ICE = register("frosted_ice", new HalfTransparentBlock(solid(0.5F, 0.5F, SoundType.GLASS).friction(0.98F).noOcclusion().noLootTable()));
    public static final Block FURNACE = register("furnace", new FurnaceBlock(tool(3.5F, 3.5F, SoundType.STONE).lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 13 : 0)));
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block GLASS = register("glass", new HalfTransparentBlock(glass()));
    public static final Block GLOWSTONE = register("glowstone", new Block(glass().lightLevel(s -> 15)));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(tool(3.0F, 6.0F, SoundType.METAL)));
    public static final Block GRANITE = register("granite", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    /**
     * The game's grass block has a snowy property and spreads to dirt; this one is a plain block
     * with neither.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(solid(0.6F, 0.6F, SoundType.GRASS)));
    public static final Block GRAVEL = register("gravel", new Block(solid(0.6F, 0.6F, SoundType.GRAVEL)));
    public static final Block GRAY_CONCRETE = register("gray_concrete", new Block(tool(1.8F, 1.8F, SoundType.STONE)));
    public static final Block GREEN_STAINED_GLASS = register("green_stained_glass", new HalfTransparentBlock(glass()));
    public static final Block GREEN_TERRACOTTA = register("green_terracotta", new Block(tool(1.25F, 4.2F, SoundType.STONE)));
    public static final Block HEAVY_CORE = register("heavy_core", new Block(tool(10.0F, 1200.0F, SoundType.METAL).pushReaction(PushReaction.NORMAL)));
    /**
     * Both weighted plates carry power here but are not signal sources, unlike the game's, which
     * output their power.
     */
    public static final Block HEAVY_WEIGHTED_PRESSURE_PLATE = register("heavy_weighted_pressure_plate", stated(tool(0.5F, 0.5F, SoundType.METAL).noCollission(), false, BlockStateProperties.POWER));
    public static final Block HONEY_BLOCK = register("honey_block", new HalfTransparentBlock(solid(0.0F, 0.0F, SoundType.WOOL).noOcclusion()));
    /**
     * The game's hopper also has an enabled property and moves items; this one has only its
     * facing.
     */
    public static final Block HOPPER = register("hopper", stated(tool(3.0F, 4.8F, SoundType.METAL).noOcclusion(), false, BlockStateProperties.FACING_HOPPER));
    /**
     * With no loot table, this ice never drops anything, even with Silk Touch, unlike the game's
     * ice.
     */
    public static final Block ICE = register("ice", new HalfTransparentBlock(solid(0.5F, 0.5F, SoundType.GLASS).friction(0.98F).noOcclusion().noLootTable()));
    public static final Block IRON_BARS = register("iron_bars", new Block(tool(5.0F, 6.0F, SoundType.METAL).noOcclusion()));
    public static final Block IRON_BLOCK = register("iron_block", new Block(tool(5.0F, 6.0F, SoundType.METAL)));
    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(tool(5.0F, 5.0F, SoundType.METAL).noOcclusion()));
    public static final Block IRON_ORE = register("iron_ore", new Block(tool(3.0F, 3.0F, SoundType.STONE)));
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", new TrapDoorBlock(tool(5.0F, 5.0F, SoundType.METAL).noOcclusion()));
    public static final Block LADDER = register("ladder", new LadderBlock(solid(0.4F, 0.4F, SoundType.WOOD).noOcclusion()));
    public static final Block LANTERN = register("lantern", new LanternBlock(tool(3.5F, 3.5F, SoundType.METAL).noOcclusion().lightLevel(s -> 15)));
    /**
     * These liquids have no level property, so each is always a source and never flows or spreads,
     * unlike the game's liquids.
     */
    public static final Block LAVA = register("lava", new Liquid(Fluids.LAVA, Properties.of().strength(100.0F).noCollission().noLootTable().replaceable().liquid().lightLevel(s -> 15)));
    /**
     * The game's lectern also has book and powered properties; this one has only facing.
     */
    public static final Block LECTERN = register("lectern", stated(wood(2.5F), false, BlockStateProperties.HORIZONTAL_FACING));
    public static final Block LIGHT = register("light", new LightBlock(Properties.of().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion().replaceable().noCollission()
            .lightLevel(s -> s.getValue(LightBlock.LEVEL))));
    /**
     * Powered here is only a stored value; the game's rod gives a signal of 15 while powered.
     */
    public static final Block LIGHTNING_ROD = register("lightning_rod", stated(tool(3.0F, 6.0F, SoundType.METAL).noOcclusion(), false, BlockStateProperties.FACING, BlockStateProperties.POWERED));
    public static final Block LIGHT_BLUE_CARPET = register("light_blue_carpet", new Block(solid(0.1F, 0.1F, SoundType.WOOL).ignitedByLava()));
    public static final Block LIGHT_BLUE_STAINED_GLASS = register("light_blue_stained_glass", new HalfTransparentBlock(glass()));
    public static final Block LIGHT_GRAY_CONCRETE = register("light_gray_concrete", new Block(tool(1.8F, 1.8F, SoundType.STONE)));
    public static final Block LIGHT_WEIGHTED_PRESSURE_PLATE = register("light_weighted_pressure_plate", stated(tool(0.5F, 0.5F, SoundType.METAL).noCollission(), false, BlockStateProperties.POWER));
    public static final Block LILY_OF_THE_VALLEY = register("lily_of_the_valley", new Flower(plant()));
    public static final Block LIME_CONCRETE = register("lime_concrete", new Block(tool(1.8F, 1.8F, SoundType.STONE)));
    public static final Block LIME_STAINED_GLASS = register("lime_stained_glass", new HalfTransparentBlock(glass()));
    public static final Block LODESTONE = register("lodestone", new Block(tool(3.5F, 3.5F, SoundType.STONE)));
    public static final Block MAGENTA_CONCRETE = register("magenta_concrete", new Block(tool(1.8F, 1.8F, SoundType.STONE)));
    public static final Block MAGENTA_STAINED_GLASS = register("magenta_stained_glass", new HalfTransparentBlock(glass()));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(tool(0.5F, 0.5F, SoundType.STONE).lightLevel(s -> 3)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(tool(2.0F, 6.0F, SoundType.STONE)));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block NETHERITE_BLOCK = register("netherite_block", new Block(tool(50.0F, 1200.0F, SoundType.NETHERITE_BLOCK)));
    public static final Block NETHERRACK = register("netherrack", new Block(tool(0.4F, 0.4F, SoundType.STONE)));
    public static final Block NOTE_BLOCK = register("note_block", new NoteBlock(wood(0.8F)));
    public static final Block OAK_LOG = register("oak_log", axis(wood(2.0F)));
    /**
     * This observer never gives a signal; the game's gives 15 from its back while powered.
     */
    public static final Block OBSERVER = register("observer", stated(tool(3.0F, 3.0F, SoundType.STONE), false, BlockStateProperties.FACING, BlockStateProperties.POWERED));
    public static final Block OBSIDIAN = register("obsidian", new Block(tool(50.0F, 1200.0F, SoundType.STONE)));
    public static final Block ORANGE_CONCRETE = register("orange_concrete", new Block(tool(1.8F, 1.8F, SoundType.STONE)));
    public static final Block ORANGE_STAINED_GLASS = register("orange_stained_glass", new HalfTransparentBlock(glass()));
    public static final Block OXEYE_DAISY = register("oxeye_daisy", new Flower(plant()));
    public static final Block OXIDIZED_COPPER = register("oxidized_copper", new Copper(tool(3.0F, 6.0F, SoundType.METAL)));
    public static final Block PACKED_ICE = register("packed_ice", new Block(solid(0.5F, 0.5F, SoundType.GLASS).friction(0.98F)));
    public static final Block PEARLESCENT_FROGLIGHT = register("pearlescent_froglight", axis(solid(0.3F, 0.3F, SoundType.WOOL).lightLevel(s -> 15)));
    public static final Block PINK_STAINED_GLASS = register("pink_stained_glass", new HalfTransparentBlock(glass()));
    public static final Block PISTON = register("piston", new net.minecraft.world.level.block.piston.PistonBaseBlock(solid(1.5F, 1.5F, SoundType.STONE)));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", new PointedDripstoneBlock(tool(1.5F, 3.0F, SoundType.STONE).noOcclusion()));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block POLISHED_BASALT = register("polished_basalt", axis(tool(1.25F, 4.2F, SoundType.STONE)));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block POLISHED_BLACKSTONE_BRICK_WALL = register("polished_blackstone_brick_wall", new Block(tool(2.0F, 6.0F, SoundType.STONE).noOcclusion()));
    public static final Block POLISHED_BLACKSTONE_STAIRS = register("polished_blackstone_stairs", new StairBlock(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(tool(3.5F, 6.0F, SoundType.DEEPSLATE)));
    public static final Block POLISHED_DIORITE = register("polished_diorite", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block POPPY = register("poppy", new Flower(plant()));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(solid(0.25F, 0.25F, SoundType.SNOW).noCollission().noLootTable()));
    /**
     * Both rails here have no shape property, so they cannot bend or slope as the game's do.
     */
    public static final Block POWERED_RAIL = register("powered_rail", stated(solid(0.7F, 0.7F, SoundType.METAL).noCollission(), false, BlockStateProperties.POWERED));
    public static final Block PRISMARINE = register("prismarine", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block PURPLE_CONCRETE = register("purple_concrete", new Block(tool(1.8F, 1.8F, SoundType.STONE)));
    public static final Block PURPLE_STAINED_GLASS = register("purple_stained_glass", new HalfTransparentBlock(glass()));
    public static final Block PURPUR_BLOCK = register("purpur_block", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block PURPUR_PILLAR = register("purpur_pillar", axis(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block QUARTZ_BRICKS = register("quartz_bricks", new Block(tool(0.8F, 0.8F, SoundType.STONE)));
    public static final Block RAIL = register("rail", new Block(solid(0.7F, 0.7F, SoundType.METAL).noCollission()));
    public static final Block RAW_GOLD_BLOCK = register("raw_gold_block", new Block(tool(5.0F, 6.0F, SoundType.METAL)));
    public static final Block RAW_IRON_BLOCK = register("raw_iron_block", new Block(tool(5.0F, 6.0F, SoundType.METAL)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", signal(tool(5.0F, 6.0F, SoundType.METAL), s -> 15, false));
    public static final Block REDSTONE_LAMP = register("redstone_lamp", stated(solid(0.3F, 0.3F, SoundType.GLASS).lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 15 : 0), false, BlockStateProperties.LIT));
    public static final Block REDSTONE_ORE = register("redstone_ore", new Block(tool(3.0F, 3.0F, SoundType.STONE)));
    /**
     * This torch gives 15 in every direction while lit; the game's gives none upward.
     */
    public static final Block REDSTONE_TORCH = register("redstone_torch", signal(Properties.of().noCollission().instabreak().sound(SoundType.WOOD)
            .lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 7 : 0), s -> s.getValue(BlockStateProperties.LIT) ? 15 : 0, true,
            BlockStateProperties.LIT));
    /**
     * Gives 15 in every direction while lit; the game's wall torch gives none toward the block it
     * hangs on.
     */
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", signal(Properties.of().noCollission().instabreak().sound(SoundType.WOOD)
            .lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 7 : 0), s -> s.getValue(BlockStateProperties.LIT) ? 15 : 0, true,
            BlockStateProperties.LIT, BlockStateProperties.HORIZONTAL_FACING));
    /**
     * Gives its power in every direction; the game's wire gives none downward and only toward the
     * sides it connects to.
     */
    public static final Block REDSTONE_WIRE = register("redstone_wire", signal(Properties.of().noCollission().instabreak(), s -> s.getValue(BlockStateProperties.POWER), false, BlockStateProperties.POWER));
    public static final Block RED_CARPET = register("red_carpet", new Block(solid(0.1F, 0.1F, SoundType.WOOL).ignitedByLava()));
    public static final Block RED_BED = register("red_bed", new BedBlock(solid(0.2F, 0.2F, SoundType.WOOD).noOcclusion()));
    public static final Block RED_CONCRETE = register("red_concrete", new Block(tool(1.8F, 1.8F, SoundType.STONE)));
    public static final Block RED_NETHER_BRICKS = register("red_nether_bricks", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block RED_STAINED_GLASS = register("red_stained_glass", new HalfTransparentBlock(glass()));
    public static final Block RED_TERRACOTTA = register("red_terracotta", new Block(tool(1.25F, 4.2F, SoundType.STONE)));
    public static final Block REPEATER = register("repeater", new RepeaterBlock(Properties.of().instabreak().sound(SoundType.STONE)));
    public static final Block SAND = register("sand", new Block(solid(0.5F, 0.5F, SoundType.SAND)));
    public static final Block SANDSTONE = register("sandstone", new Block(tool(0.8F, 0.8F, SoundType.STONE)));
    public static final Block SANDSTONE_STAIRS = register("sandstone_stairs", new StairBlock(tool(0.8F, 0.8F, SoundType.STONE)));
    public static final Block SCULK = register("sculk", new Block(solid(0.2F, 0.2F, SoundType.STONE)));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(glass().lightLevel(s -> 15)));
    /**
     * A plain block here, so it can stand on anything and needs no soil; the game's short grass
     * needs dirt-like ground, and its tall grass also has an upper and a lower half.
     */
    public static final Block SHORT_GRASS = register("short_grass", new Block(plant().replaceable()));
    public static final Block SHROOMLIGHT = register("shroomlight", new Block(solid(1.0F, 1.0F, SoundType.WOOL).lightLevel(s -> 15)));
    public static final Block SLIME_BLOCK = register("slime_block", new HalfTransparentBlock(solid(0.0F, 0.0F, SoundType.WOOL).noOcclusion()));
    public static final Block SMITHING_TABLE = register("smithing_table", new Block(wood(2.5F)));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", new Block(tool(1.25F, 4.2F, SoundType.STONE)));
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", new Block(tool(0.8F, 0.8F, SoundType.STONE)));
    public static final Block SMOOTH_SANDSTONE = register("smooth_sandstone", new Block(tool(0.8F, 0.8F, SoundType.STONE)));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(solid(0.1F, 0.1F, SoundType.SNOW).replaceable().requiresCorrectToolForDrops()));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(tool(0.2F, 0.2F, SoundType.SNOW)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", stated(solid(2.0F, 2.0F, SoundType.WOOD).noOcclusion().ignitedByLava().lightLevel(s -> s.getValue(BlockStateProperties.LIT) ? 10 : 0), true,
            BlockStateProperties.LIT, BlockStateProperties.HORIZONTAL_FACING));
    public static final Block SOUL_FIRE = register("soul_fire", new BaseFireBlock(Properties.of().noCollission().instabreak().noLootTable().replaceable().lightLevel(s -> 10)));
    public static final Block SOUL_LANTERN = register("soul_lantern", new LanternBlock(tool(3.5F, 3.5F, SoundType.METAL).noOcclusion().lightLevel(s -> 10)));
    public static final Block SOUL_SAND = register("soul_sand", new Block(solid(0.5F, 0.5F, SoundType.SAND)));
    public static final Block SPONGE = register("sponge", new Block(solid(0.6F, 0.6F, SoundType.GRASS)));
    public static final Block SPRUCE_FENCE = register("spruce_fence", new Block(wood(2.0F).noOcclusion()));
    public static final Block SPRUCE_SIGN = register("spruce_sign", new StandingSignBlock(wood(1.0F).noCollission()));
    public static final Block SPRUCE_WALL_SIGN = register("spruce_wall_sign", new WallSignBlock(wood(1.0F).noCollission()));
    public static final Block STICKY_PISTON = register("sticky_piston", new net.minecraft.world.level.block.piston.PistonBaseBlock(solid(1.5F, 1.5F, SoundType.STONE)));
    public static final Block STONE = register("stone", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block STONE_BRICK_STAIRS = register("stone_brick_stairs", new StairBlock(tool(1.5F, 6.0F, SoundType.STONE)));
    public static final Block SUSPICIOUS_GRAVEL = register("suspicious_gravel", new Block(solid(0.25F, 0.25F, SoundType.GRAVEL).noLootTable()));
    public static final Block SUSPICIOUS_SAND = register("suspicious_sand", new Block(solid(0.25F, 0.25F, SoundType.SAND).noLootTable()));
    public static final Block TALL_GRASS = register("tall_grass", new Block(plant().replaceable()));
    /**
     * This target carries power but is not a signal source, unlike the game's, which outputs it.
     */
    public static final Block TARGET = register("target", stated(solid(0.5F, 0.5F, SoundType.GRASS), false, BlockStateProperties.POWER));
    public static final Block TINTED_GLASS = register("tinted_glass", new HalfTransparentBlock(glass()));
    /**
     * A plain block, so it never primes or explodes, unlike the game's TNT.
     */
    public static final Block TNT = register("tnt", new Block(Properties.of().instabreak().sound(SoundType.GRASS).ignitedByLava()));
    public static final Block TUFF = register("tuff", new Block(tool(1.25F, 4.2F, SoundType.STONE)));
    public static final Block VERDANT_FROGLIGHT = register("verdant_froglight", axis(solid(0.3F, 0.3F, SoundType.WOOL).lightLevel(s -> 15)));
    public static final Block WATER = register("water", new Liquid(Fluids.WATER, Properties.of().strength(100.0F).noCollission().noLootTable().replaceable().liquid()));
    public static final Block WEATHERED_COPPER = register("weathered_copper", new Copper(tool(3.0F, 6.0F, SoundType.METAL)));
    public static final Block WET_SPONGE = register("wet_sponge", new Block(solid(0.6F, 0.6F, SoundType.GRASS)));
    public static final Block WHITE_CONCRETE = register("white_concrete", new Block(tool(1.8F, 1.8F, SoundType.STONE)));
    public static final Block WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new SkullBlock(SkullBlock.Types.WITHER_SKELETON, solid(1.0F, 1.0F, SoundType.STONE).pushReaction(PushReaction.DESTROY)));
    public static final Block YELLOW_CONCRETE = register("yellow_concrete", new Block(tool(1.8F, 1.8F, SoundType.STONE)));
    public static final Block YELLOW_STAINED_GLASS = register("yellow_stained_glass", new HalfTransparentBlock(glass()));

    static {
        // The game's data puts its stones in the tags of what ore may replace.
        BuiltInRegistries.BLOCK.addToTag(BlockTags.STONE_ORE_REPLACEABLES, java.util.List.of(id(STONE), id(GRANITE),
                id(DIORITE), id(ANDESITE)));
        BuiltInRegistries.BLOCK.addToTag(BlockTags.DEEPSLATE_ORE_REPLACEABLES, java.util.List.of(id(DEEPSLATE), id(TUFF)));
        // The loader's data puts the glass blocks in the shared glass tag.
        BuiltInRegistries.BLOCK.addToTag(net.neoforged.neoforge.common.Tags.Blocks.GLASS_BLOCKS, java.util.List.of(id(GLASS),
                id(TINTED_GLASS), id(BLACK_STAINED_GLASS), id(BLUE_STAINED_GLASS), id(GREEN_STAINED_GLASS),
                id(LIGHT_BLUE_STAINED_GLASS), id(LIME_STAINED_GLASS), id(MAGENTA_STAINED_GLASS), id(ORANGE_STAINED_GLASS),
                id(PINK_STAINED_GLASS), id(PURPLE_STAINED_GLASS), id(RED_STAINED_GLASS), id(YELLOW_STAINED_GLASS)));
        BuiltInRegistries.BLOCK.addToTag(BlockTags.ANIMALS_SPAWNABLE_ON, java.util.List.of(id(GRASS_BLOCK)));
    }

    private static ResourceLocation id(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block);
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }

    /** Settings of a block that drops only with the right tool. */
    private static Properties tool(float hardness, float resistance, SoundType sound) {
        return solid(hardness, resistance, sound).requiresCorrectToolForDrops();
    }

    private static Properties solid(float hardness, float resistance, SoundType sound) {
        return Properties.of().strength(hardness, resistance).sound(sound);
    }

    private static Properties wood(float hardness) {
        return solid(hardness, 3.0F, SoundType.WOOD).ignitedByLava();
    }

    private static Properties glass() {
        return solid(0.3F, 0.3F, SoundType.GLASS).noOcclusion();
    }

    private static Properties plant() {
        return Properties.of().noCollission().instabreak().sound(SoundType.GRASS).ignitedByLava();
    }

    private static Block axis(Properties properties) {
        return stated(properties, false, BlockStateProperties.AXIS);
    }

    /** A plain block with the given properties; its true/false ones start at {@code on}. */
    private static Block stated(Properties properties, boolean on, Property<?>... props) {
        return new Stated(properties, null, on, props);
    }

    /** Like {@link #stated}, and a redstone source of the given strength. */
    private static Block signal(Properties properties, ToIntFunction<BlockState> signal, boolean on, Property<?>... props) {
        return new Stated(properties, signal, on, props);
    }

    private static final class Stated extends Block {
        private static final ThreadLocal<Property<?>[]> PENDING = new ThreadLocal<>();
        private final ToIntFunction<BlockState> signal;

        Stated(Properties properties, ToIntFunction<BlockState> signal, boolean on, Property<?>... props) {
            super(pending(properties, props));
            PENDING.remove();
            this.signal = signal;
            BlockState state = defaultBlockState();
            for (Property<?> p : props) {
                if (p instanceof BooleanProperty b) state = state.setValue(b, on);
            }
            registerDefaultState(state);
        }

        private static Properties pending(Properties properties, Property<?>[] props) {
            PENDING.set(props);
            return properties;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(PENDING.get());
        }

        @Override
        protected boolean isSignalSource(BlockState state) {
            return signal != null;
        }

        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            return signal == null ? 0 : signal.applyAsInt(state);
        }
    }

    /** A flower: it stands on dirt or grass. */
    private static final class Flower extends BushBlock {
        private static final MapCodec<Flower> CODEC = simpleCodec(Flower::new);

        Flower(Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends BushBlock> codec() {
            return CODEC;
        }
    }

    /** Air: nothing to hit or stand on. */
    private static final class Air extends Block {
        Air(Properties properties) {
            super(properties);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Shapes.empty();
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.INVISIBLE;
        }
    }

    /** A still liquid: its fluid is a source; rays pass unless they stop at fluids. */
    private static final class Liquid extends Block {
        private final Fluid fluid;

        Liquid(Fluid fluid, Properties properties) {
            super(properties);
            this.fluid = fluid;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Shapes.empty();
        }

        @Override
        protected FluidState getFluidState(BlockState state) {
            return fluid.defaultFluidState();
        }
    }

    /** A copper block that ages (see {@link WeatheringCopper#getNext}). */
    private static final class Copper extends Block implements WeatheringCopper {
        Copper(Properties properties) {
            super(properties);
        }
    }

    /** The blocks that have a block item (all but air, liquids, fire and the like). */
    public static Block[] withItems() {
        return new Block[] {
                AMETHYST_BLOCK, AMETHYST_CLUSTER, ANCIENT_DEBRIS, ANDESITE, ANVIL, BARRIER, BASALT, BEDROCK, BELL,
                BLACKSTONE, BLACKSTONE_WALL, BLACK_CONCRETE, BLACK_STAINED_GLASS, BLUE_CONCRETE, BLUE_ICE,
                BLUE_ORCHID, BLUE_STAINED_GLASS, BONE_BLOCK, BREWING_STAND, BROWN_STAINED_GLASS_PANE, CALCITE,
                CAMPFIRE, CARVED_PUMPKIN, CAULDRON, CHAIN, CHEST, CHISELED_DEEPSLATE, CHISELED_POLISHED_BLACKSTONE,
                CHISELED_SANDSTONE, CHISELED_STONE_BRICKS, COARSE_DIRT, COBBLED_DEEPSLATE, COBBLESTONE, COBWEB,
                COMMAND_BLOCK, COMPARATOR, COPPER_BLOCK, CORNFLOWER, CRACKED_DEEPSLATE_BRICKS,
                CRACKED_DEEPSLATE_TILES, CRACKED_POLISHED_BLACKSTONE_BRICKS, CRACKED_STONE_BRICKS, CRAFTING_TABLE, CRYING_OBSIDIAN,
                CUT_SANDSTONE, CYAN_CONCRETE, DARK_OAK_FENCE, DARK_OAK_LOG, DARK_OAK_PLANKS, DARK_OAK_SLAB,
                DARK_OAK_STAIRS, DARK_OAK_TRAPDOOR, DAYLIGHT_DETECTOR, DEEPSLATE, DEEPSLATE_BRICKS,
                DEEPSLATE_BRICK_STAIRS, DEEPSLATE_BRICK_WALL, DEEPSLATE_REDSTONE_ORE, DEEPSLATE_TILES,
                DEEPSLATE_TILE_SLAB, DEEPSLATE_TILE_WALL, DIAMOND_BLOCK, DIORITE, DIRT, DISPENSER, DROPPER,
                END_PORTAL_FRAME, END_ROD, END_STONE, EXPOSED_COPPER, FURNACE, GILDED_BLACKSTONE, GLASS, GLOWSTONE,
                GOLD_BLOCK, GRANITE, GRASS_BLOCK, GRAVEL, GRAY_CONCRETE, GREEN_STAINED_GLASS, GREEN_TERRACOTTA,
                HEAVY_CORE, HEAVY_WEIGHTED_PRESSURE_PLATE, HONEY_BLOCK, HOPPER, ICE, IRON_BARS, IRON_BLOCK,
                IRON_DOOR, IRON_ORE, IRON_TRAPDOOR, LADDER, LANTERN, LECTERN, LIGHT, LIGHTNING_ROD,
                LIGHT_BLUE_CARPET, LIGHT_BLUE_STAINED_GLASS, LIGHT_GRAY_CONCRETE, LIGHT_WEIGHTED_PRESSURE_PLATE,
                LILY_OF_THE_VALLEY, LIME_CONCRETE, LIME_STAINED_GLASS, LODESTONE, MAGENTA_CONCRETE,
                MAGENTA_STAINED_GLASS, MAGMA_BLOCK, MOSSY_COBBLESTONE, MOSSY_STONE_BRICKS, NETHERITE_BLOCK,
                NETHERRACK, NOTE_BLOCK, OAK_LOG, OBSERVER, OBSIDIAN, ORANGE_CONCRETE, ORANGE_STAINED_GLASS,
                OXEYE_DAISY, OXIDIZED_COPPER, PACKED_ICE, PEARLESCENT_FROGLIGHT, PINK_STAINED_GLASS, PISTON,
                POINTED_DRIPSTONE, POLISHED_ANDESITE, POLISHED_BASALT, POLISHED_BLACKSTONE,
                POLISHED_BLACKSTONE_BRICKS, POLISHED_BLACKSTONE_BRICK_WALL, POLISHED_BLACKSTONE_STAIRS,
                POLISHED_DEEPSLATE, POLISHED_DIORITE, POPPY, POWERED_RAIL, PRISMARINE, PURPLE_CONCRETE,
                PURPLE_STAINED_GLASS, PURPUR_BLOCK, PURPUR_PILLAR, QUARTZ_BRICKS, RAIL, RAW_GOLD_BLOCK,
                RAW_IRON_BLOCK, REDSTONE_BLOCK, REDSTONE_LAMP, REDSTONE_ORE, REDSTONE_TORCH, RED_BED, RED_CARPET,
                RED_CONCRETE, RED_NETHER_BRICKS, RED_STAINED_GLASS, RED_TERRACOTTA, REPEATER, SAND, SANDSTONE,
                SANDSTONE_STAIRS, SCULK, SEA_LANTERN, SHORT_GRASS, SHROOMLIGHT, SLIME_BLOCK, SMITHING_TABLE,
                SMOOTH_BASALT, SMOOTH_QUARTZ, SMOOTH_SANDSTONE, SMOOTH_STONE, SNOW, SNOW_BLOCK, SOUL_CAMPFIRE,
                SOUL_LANTERN, SOUL_SAND, SPONGE, SPRUCE_FENCE, SPRUCE_SIGN, STICKY_PISTON, STONE, STONE_BRICKS,
                STONE_BRICK_STAIRS, SUSPICIOUS_GRAVEL, SUSPICIOUS_SAND, TALL_GRASS, TARGET, TINTED_GLASS, TNT, TUFF,
                VERDANT_FROGLIGHT, WEATHERED_COPPER, WET_SPONGE, WHITE_CONCRETE, WITHER_SKELETON_SKULL,
                YELLOW_CONCRETE, YELLOW_STAINED_GLASS
        };
    }
}
