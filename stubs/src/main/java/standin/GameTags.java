// Part of the stand-in host for galriria: the game's own tag data, for the stand-in's blocks and items.
package standin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's tags that the mod reads, as its data gives them, holding the stand-in's own blocks
 * and items: by registry ("block", "item"), each tag's values, a "#" naming a tag it takes in. The
 * host reads them before the mod's data, which adds to them.
 */
final class GameTags {
    private GameTags() {}

    /**
     * Each tag holds a small subset of the game's tag of the same name. The game's
     * mineable/pickaxe, for instance, also holds coal_ore and diamond_ore. The game also defines
     * incorrect_for_wooden_tool and incorrect_for_stone_tool, which have no entry in this map.
     */
    static final Map<String, Map<String, List<String>>> TAGS = Map.of(
            "block", tags(
                    "mineable/pickaxe", "amethyst_block amethyst_cluster ancient_debris andesite anvil basalt bell"
                            + " black_concrete blackstone blackstone_wall blue_concrete blue_ice bone_block brewing_stand"
                            + " calcite cauldron chain chiseled_deepslate chiseled_polished_blackstone chiseled_sandstone"
                            + " chiseled_stone_bricks cobbled_deepslate cobblestone copper_block cracked_deepslate_bricks"
                            + " cracked_deepslate_tiles cracked_polished_blackstone_bricks cracked_stone_bricks"
                            + " crying_obsidian cut_sandstone cyan_concrete deepslate deepslate_brick_stairs"
                            + " deepslate_brick_wall deepslate_bricks deepslate_redstone_ore deepslate_tile_slab"
                            + " deepslate_tile_wall deepslate_tiles diamond_block diorite dispenser dropper end_stone"
                            + " exposed_copper furnace gilded_blackstone gold_block granite gray_concrete green_terracotta"
                            + " heavy_core heavy_weighted_pressure_plate hopper ice iron_bars iron_block iron_door iron_ore"
                            + " iron_trapdoor lantern light_gray_concrete light_weighted_pressure_plate lightning_rod"
                            + " lime_concrete lodestone magenta_concrete magma_block mossy_cobblestone mossy_stone_bricks"
                            + " netherite_block netherrack observer obsidian orange_concrete oxidized_copper packed_ice"
                            + " piston pointed_dripstone polished_andesite polished_basalt polished_blackstone"
                            + " polished_blackstone_brick_wall polished_blackstone_bricks polished_blackstone_stairs"
                            + " polished_deepslate polished_diorite powered_rail prismarine purple_concrete purpur_block"
                            + " purpur_pillar quartz_bricks rail raw_gold_block raw_iron_block red_concrete red_nether_bricks"
                            + " red_terracotta redstone_block redstone_ore sandstone sandstone_stairs smooth_basalt"
                            + " smooth_quartz smooth_sandstone smooth_stone soul_lantern sticky_piston stone"
                            + " stone_brick_stairs stone_bricks tuff weathered_copper white_concrete yellow_concrete",
                    "mineable/axe", "campfire carved_pumpkin chest crafting_table dark_oak_fence dark_oak_log"
                            + " dark_oak_planks dark_oak_slab dark_oak_stairs dark_oak_trapdoor daylight_detector ladder"
                            + " lectern note_block oak_log smithing_table soul_campfire spruce_fence spruce_sign"
                            + " spruce_wall_sign",
                    "mineable/shovel", "coarse_dirt dirt grass_block gravel powder_snow sand snow snow_block soul_sand"
                            + " suspicious_gravel suspicious_sand",
                    "mineable/hoe", "sculk shroomlight sponge target wet_sponge",
                    "needs_stone_tool", "copper_block exposed_copper iron_block iron_ore lightning_rod oxidized_copper"
                            + " raw_iron_block weathered_copper",
                    "needs_iron_tool", "deepslate_redstone_ore diamond_block gold_block raw_gold_block redstone_ore",
                    "needs_diamond_tool", "ancient_debris crying_obsidian netherite_block obsidian",
                    "incorrect_for_gold_tool", "#needs_diamond_tool #needs_iron_tool #needs_stone_tool",
                    "incorrect_for_iron_tool", "#needs_diamond_tool",
                    "incorrect_for_diamond_tool", "",
                    "incorrect_for_netherite_tool", "",
                    "sand", "sand suspicious_sand",
                    "dirt", "coarse_dirt dirt grass_block",
                    "logs", "dark_oak_log oak_log",
                    "c:ores", "ancient_debris deepslate_redstone_ore iron_ore redstone_ore"),
            "item", tags(
                    "swords", "golden_sword iron_sword netherite_sword",
                    "axes", "golden_axe iron_axe netherite_axe",
                    "pickaxes", "diamond_pickaxe golden_pickaxe iron_pickaxe netherite_pickaxe",
                    "shovels", "golden_shovel iron_shovel netherite_shovel",
                    "hoes", "golden_hoe iron_hoe netherite_hoe",
                    "enchantable/sharp_weapon", "#swords #axes",
                    "enchantable/weapon", "#enchantable/sharp_weapon",
                    "enchantable/mining_loot", "#axes #pickaxes #shovels #hoes",
                    "enchantable/mining", "#enchantable/mining_loot shears"));

    /** Pairs of a tag's path and its values, names in the game's namespace unless one is given. */
    private static Map<String, List<String>> tags(String... pairs) {
        Map<String, List<String>> tags = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            tags.put(id(pairs[i]), Arrays.stream(pairs[i + 1].split(" ")).filter(v -> !v.isEmpty())
                    .map(v -> v.startsWith("#") ? "#" + id(v.substring(1)) : id(v)).toList());
        }
        return tags;
    }

    private static String id(String name) {
        return name.contains(":") ? name : "minecraft:" + name;
    }
}
