/*
 * Builds the suit-recipe list: one fixed recipe for the arc reactor triangle, then four armor
 * recipes for each IronSuit whose number has an entry in THEMES. Each piece's recipe combines the
 * slot's shared shape from SHAPES, that suit's three theme materials and the same-slot piece of
 * the preceding suit. all() puts these together into a new list on each call, so the other members
 * are only static lookup data it reads.
 */
package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.world.item.ArmorItem.Type;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Recipe data for the suits: the arc reactor triangle, and for every themed suit one
 * {@link SuitBuild} per armor piece, each upgrading the same piece of the suit before it.
 */
public final class LegionBuilds {

    /**
     * Holds only static data and a static factory, so it is never instantiated.
     */
    private LegionBuilds() {}

    /** A suit's three accent materials. */
    private record Theme(Item plate, Item second, Item heart) {}

    /** The theme for each suit, keyed by {@link IronSuit#number}. */
    private static final Map<Integer, Theme> THEMES = Map.ofEntries(
            theme(6, Items.GOLD_BLOCK, Items.REDSTONE_BLOCK, Items.DIAMOND),
            theme(7, Items.GOLD_BLOCK, Items.IRON_BLOCK, Items.FIREWORK_ROCKET),
            theme(8, Items.IRON_BLOCK, Items.GOLD_INGOT, Items.SHIELD),
            theme(9, Items.GOLD_BLOCK, Items.FEATHER, Items.FIREWORK_ROCKET),
            theme(10, Items.IRON_BLOCK, Items.GOLD_INGOT, Items.PHANTOM_MEMBRANE),
            theme(11, Items.IRON_BLOCK, Items.BLACK_DYE, Items.ENDER_PEARL),
            theme(12, Items.IRON_BLOCK, Items.OBSIDIAN, Items.PISTON),
            theme(13, Items.GOLD_BLOCK, Items.BLAZE_POWDER, Items.FIREWORK_ROCKET),
            theme(14, Items.IRON_BLOCK, Items.GLOWSTONE, Items.AMETHYST_SHARD),
            theme(15, Items.IRON_BLOCK, Items.BLACK_DYE, Items.ENDER_PEARL),
            theme(16, Items.IRON_BLOCK, Items.BLACK_DYE, Items.GOLDEN_CARROT),
            theme(17, Items.GOLD_BLOCK, Items.REDSTONE_BLOCK, Items.GLOWSTONE),
            theme(18, Items.IRON_BLOCK, Items.GLOWSTONE, Items.GOLDEN_CARROT),
            theme(19, Items.GOLD_BLOCK, Items.ORANGE_DYE, Items.SUGAR),
            theme(20, Items.IRON_BLOCK, Items.GREEN_DYE, Items.COPPER_BLOCK),
            theme(21, Items.GOLD_BLOCK, Items.RAW_GOLD_BLOCK, Items.SUNFLOWER),
            theme(22, Items.IRON_BLOCK, Items.RED_DYE, Items.TNT),
            theme(23, Items.IRON_BLOCK, Items.ORANGE_DYE, Items.MAGMA_CREAM),
            theme(24, Items.IRON_BLOCK, Items.OBSIDIAN, Items.ANVIL),
            theme(25, Items.IRON_BLOCK, Items.YELLOW_DYE, Items.DIAMOND_PICKAXE),
            theme(26, Items.IRON_BLOCK, Items.LIME_DYE, Items.FERMENTED_SPIDER_EYE),
            theme(27, Items.IRON_BLOCK, Items.GLASS, Items.GLOW_INK_SAC),
            theme(28, Items.IRON_BLOCK, Items.YELLOW_DYE, Items.MILK_BUCKET),
            theme(29, Items.IRON_BLOCK, Items.PISTON, Items.STICKY_PISTON),
            theme(30, Items.LAPIS_BLOCK, Items.IRON_BLOCK, Items.DIAMOND_BLOCK),
            theme(31, Items.IRON_BLOCK, Items.SUGAR, Items.FIREWORK_ROCKET),
            theme(32, Items.GOLD_BLOCK, Items.REDSTONE_BLOCK, Items.DIAMOND),
            theme(33, Items.IRON_BLOCK, Items.QUARTZ_BLOCK, Items.LODESTONE),
            theme(34, Items.IRON_BLOCK, Items.YELLOW_DYE, Items.LEAD),
            theme(35, Items.IRON_BLOCK, Items.RED_DYE, Items.PISTON),
            theme(36, Items.IRON_BLOCK, Items.ORANGE_DYE, Items.PISTON),
            theme(37, Items.PRISMARINE_BRICKS, Items.IRON_BLOCK, Items.TURTLE_HELMET),
            theme(38, Items.IRON_BLOCK, Items.BLUE_DYE, Items.ANVIL),
            theme(39, Items.QUARTZ_BLOCK, Items.IRON_BLOCK, Items.ENDER_EYE),
            theme(40, Items.IRON_BLOCK, Items.BLAZE_ROD, Items.FIREWORK_ROCKET),
            theme(41, Items.GOLD_BLOCK, Items.BLACK_DYE, Items.BONE),
            theme(42, Items.GOLD_BLOCK, Items.IRON_BLOCK, Items.ENDER_PEARL),
            theme(43, Items.GOLD_BLOCK, Items.REDSTONE_BLOCK, Items.OBSERVER),
            theme(44, Items.IRON_BLOCK, Items.REDSTONE_BLOCK, Items.NETHERITE_INGOT),
            theme(45, Items.GOLD_BLOCK, Items.REDSTONE_BLOCK, Items.DIAMOND_BLOCK),
            theme(46, Items.GOLD_BLOCK, Items.DIAMOND, Items.SPYGLASS),
            theme(47, Items.GOLD_BLOCK, Items.IRON_BLOCK, Items.COMPARATOR),
            theme(48, Items.IRON_BLOCK, Items.LAPIS_BLOCK, Items.NETHERITE_INGOT));

    /**
     * Pairs a suit number with its three materials so the THEMES table stays one call per line;
     * Map.ofEntries throws if two calls share a number, so each mark may appear only once.
     */
    private static Map.Entry<Integer, Theme> theme(int mark, Item plate, Item second, Item heart) {
        return Map.entry(mark, new Theme(plate, second, heart));
    }

    /** Per-slot recipe shapes, shared by every themed suit; only the materials vary. */
    private static final Map<Type, String[]> SHAPES = Map.of(
            Type.HELMET, new String[] {"PSP", "PMP", "X X"},
            Type.CHESTPLATE, new String[] {"P P", "PMP", "SXS"},
            Type.LEGGINGS, new String[] {"PMP", "S S", "P P"},
            Type.BOOTS, new String[] {"SMS", "P P", "X X"});

    /**
     * Fixes the order of the four pieces, so each suit's builds appear as helmet, chestplate,
     * leggings, boots.
     */
    private static final Type[] PIECES = {
            Type.HELMET, Type.CHESTPLATE, Type.LEGGINGS, Type.BOOTS};

    /** Every recipe: the arc reactor triangle followed by each piece of each themed suit. */
    public static List<SuitBuild> all() {
        // A fresh mutable list is built on each call, so callers may change it without touching
        // later results.
        List<SuitBuild> builds = new ArrayList<>();
        // The triangle is the only recipe with an empty set and no previous-suit key; its centre
        // 'A' is the arc reactor item.
        builds.add(new SuitBuild(new String[] {"DSD", "RAR", "DRD"}, Map.of(
                'D', () -> Items.DIAMOND, 'S', () -> Items.NETHER_STAR,
                'R', () -> Items.REDSTONE_BLOCK, 'A', GalririaItems.ARC_REACTOR::get),
                Set.of(), GalririaItems.ARC_REACTOR_TRIANGLE));
        // For each suit, 'M' in every shape occurs exactly once, so a piece recipe consumes one
        // piece of the earlier suit.
        for (IronSuit suit : IronSuit.values()) {
            // Suits are looked up by number, for example Mark 7 finds the gold block, iron block
            // and firework rocket theme.
            Theme theme = THEMES.get(suit.number());
            if (theme == null) {
                continue;         // suits without a theme get no recipe here
            }
            // Mark 6 upgrades from Mark 4; every later suit from the one numbered before it.
            IronSuit before = suit.number() == 6 ? IronSuit.MARK_4 : IronSuit.byNumber(suit.number() - 1);
            // Adds four builds per themed suit, in PIECES order.
            for (Type piece : PIECES) {
                // The same slot of the earlier suit, e.g. for Mark 7's boots this is Mark 6's
                // boots, and for Mark 6 it is Mark 4's.
                Supplier<Item> previous = GalririaItems.piece(before, piece);
                // 'M' is the only key placed in the set for piece recipes, marking the earlier
                // suit's piece apart from the plain theme materials.
                builds.add(new SuitBuild(SHAPES.get(piece), Map.of(
                        'P', () -> theme.plate, 'S', () -> theme.second, 'X', () -> theme.heart,
                        'M', previous), Set.of('M'), GalririaItems.piece(suit, piece)));
            }
        }
        return builds;
    }
}
