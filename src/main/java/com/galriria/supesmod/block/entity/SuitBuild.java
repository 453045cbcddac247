/*
 * Checks the nine slots of an item handler against a fixed list of shaped 3x3 recipes and reports
 * which slots a matching recipe uses up. Each recipe is a set of pattern rows plus a map from
 * characters to item suppliers. The suppliers are only called when a slot is compared or an output
 * is built. match tries ALL in order and returns the first recipe whose nine slots all agree, so
 * earlier entries win. A caller takes output() for the result and inputs() for the slots to empty,
 * and slots whose character is kept are left alone.
 */
package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.registry.GalririaItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Shaped 3x3 build recipes: rows of three columns, spaces as empty slots, each other character
 * looked up in {@link #key()}. Characters in {@link #kept()} must be present but are not consumed.
 * {@link LegionBuilds} supplies further recipes.
 */
public record SuitBuild(String[] pattern, Map<Character, Supplier<Item>> key, Set<Character> kept, Supplier<? extends Item> result) {
    /**
     * A space in a pattern row requires an empty slot and is never looked up in the key.
     */
    private static final char EMPTY = ' ';

    /**
     * Builds a recipe whose 'M' slot holds the previous piece, which is kept rather than consumed.
     * With no previous piece the pattern is used as written.
     */
    private static SuitBuild build(String[] pattern, Map<Character, Supplier<Item>> key, Supplier<? extends Item> previous, Supplier<? extends Item> result) {
        // The copy is needed because the Map.of maps passed in reject put.
        Map<Character, Supplier<Item>> full = new HashMap<>(key);
        // The double cast lets a Supplier<? extends Item> be stored as Supplier<Item>; it still
        // yields an Item, so key lookups behave the same. An existing 'M' entry in the key is
        // replaced.
        if (previous != null) full.put('M', (Supplier<Item>) (Supplier<?>) previous);
        // Map.copyOf leaves the stored key unmodifiable. If a pattern uses 'M' but no previous
        // piece was given, 'M' has no key entry, so that recipe can never match.
        return new SuitBuild(pattern, Map.copyOf(full), previous == null ? Set.of() : Set.of('M'), result);
    }

    private static final Supplier<Item> IRON = () -> Items.IRON_INGOT;
    private static final Supplier<Item> IRON_BLOCK = () -> Items.IRON_BLOCK;
    private static final Supplier<Item> GOLD = () -> Items.GOLD_INGOT;
    private static final Supplier<Item> GOLD_BLOCK = () -> Items.GOLD_BLOCK;
    private static final Supplier<Item> REDSTONE = () -> Items.REDSTONE;
    private static final Supplier<Item> REDSTONE_BLOCK = () -> Items.REDSTONE_BLOCK;
    private static final Supplier<Item> DIAMOND = () -> Items.DIAMOND;
    private static final Supplier<Item> ROCKET = () -> Items.FIREWORK_ROCKET;
    private static final Supplier<Item> GLASS = () -> Items.GLASS;
    /**
     * The mod's own item is read through its registry supplier only when a recipe is checked, not
     * when this class loads.
     */
    private static final Supplier<Item> REACTOR = () -> GalririaItems.ARC_REACTOR.get();

    /**
     * The list order sets match priority. Example: the first entry needs a Mark 1 helmet in slot 4
     * (row 1, col 1), which is kept, while slots 0-3 and 5-8 are consumed, giving a Mark 2 helmet.
     */
    private static final List<SuitBuild> BASE = List.of(
            build(new String[]{"JRJ", "LML", "JIJ"},
                    Map.of('J', IRON_BLOCK, 'R', REDSTONE, 'L', GLASS, 'I', IRON),
                    GalririaItems.MARK_1_HELMET, GalririaItems.MARK_2_HELMET),
            build(new String[]{"JJJ", "JAJ", "BMB"},
                    Map.of('J', IRON_BLOCK, 'A', REACTOR, 'B', REDSTONE_BLOCK),
                    GalririaItems.MARK_1_CHESTPLATE, GalririaItems.MARK_2_CHESTPLATE),
            build(new String[]{"JMJ", "J J", "O O"},
                    Map.of('J', IRON_BLOCK, 'O', ROCKET),
                    GalririaItems.MARK_1_LEGGINGS, GalririaItems.MARK_2_LEGGINGS),
            build(new String[]{"JMJ", "O O", "   "},
                    Map.of('J', IRON_BLOCK, 'O', ROCKET),
                    GalririaItems.MARK_1_BOOTS, GalririaItems.MARK_2_BOOTS),
            new SuitBuild(new String[]{" G ", "JRJ", "OJO"},
                    Map.of('G', GLASS, 'J', IRON_BLOCK, 'R', REDSTONE_BLOCK, 'O', ROCKET),
                    Set.of(), GalririaItems.STARSHIP),
            build(new String[]{"JRJ", "LML", "JIJ"},
                    Map.of('J', IRON, 'R', REDSTONE, 'L', GLASS, 'I', () -> Items.BLACK_DYE),
                    GalririaItems.BATMAN_HELMET, GalririaItems.BATMAN_BEYOND_HELMET),
            build(new String[]{"JJJ", "JBJ", "BMB"},
                    Map.of('J', IRON, 'B', REDSTONE_BLOCK),
                    GalririaItems.BATMAN_CHESTPLATE, GalririaItems.BATMAN_BEYOND_CHESTPLATE),
            build(new String[]{"JMJ", "J J", "O O"},
                    Map.of('J', IRON, 'O', ROCKET),
                    GalririaItems.BATMAN_LEGGINGS, GalririaItems.BATMAN_BEYOND_LEGGINGS),
            build(new String[]{"JMJ", "O O", "   "},
                    Map.of('J', IRON, 'O', ROCKET),
                    GalririaItems.BATMAN_BOOTS, GalririaItems.BATMAN_BEYOND_BOOTS),
            build(new String[]{"MG ", "Y  ", "   "},
                    Map.of('G', GOLD, 'Y', GOLD_BLOCK),
                    GalririaItems.MARK_2_HELMET, GalririaItems.MARK_3_HELMET),
            build(new String[]{"B B", "YMY", "YDY"},
                    Map.of('B', REDSTONE_BLOCK, 'Y', GOLD_BLOCK, 'D', DIAMOND),
                    GalririaItems.MARK_2_CHESTPLATE, GalririaItems.MARK_3_CHESTPLATE),
            build(new String[]{"YMY", "B B", "G G"},
                    Map.of('Y', GOLD_BLOCK, 'B', REDSTONE_BLOCK, 'G', GOLD),
                    GalririaItems.MARK_2_LEGGINGS, GalririaItems.MARK_3_LEGGINGS),
            build(new String[]{"YMY", "O O", "   "},
                    Map.of('Y', GOLD_BLOCK, 'O', ROCKET),
                    GalririaItems.MARK_2_BOOTS, GalririaItems.MARK_3_BOOTS),
            build(new String[]{"MD ", "D  ", "   "},
                    Map.of('D', DIAMOND),
                    GalririaItems.MARK_3_HELMET, GalririaItems.MARK_4_HELMET),
            build(new String[]{"D D", "DMD", "DDD"},
                    Map.of('D', DIAMOND),
                    GalririaItems.MARK_3_CHESTPLATE, GalririaItems.MARK_4_CHESTPLATE),
            build(new String[]{"DMD", "D D", "D D"},
                    Map.of('D', DIAMOND),
                    GalririaItems.MARK_3_LEGGINGS, GalririaItems.MARK_4_LEGGINGS),
            build(new String[]{"DMD", "D D", "O O"},
                    Map.of('D', DIAMOND, 'O', ROCKET),
                    GalririaItems.MARK_3_BOOTS, GalririaItems.MARK_4_BOOTS),
            // The Mark 5 case has no previous piece
            build(new String[]{"BJB", "DAD", "BJB"},
                    Map.of('B', REDSTONE_BLOCK, 'J', IRON_BLOCK, 'D', DIAMOND, 'A', REACTOR),
                    null, GalririaItems.MARK_5_CASE),
            // AI chips; Ultron and Friday keep the Jarvis chip rather than consuming it
            new SuitBuild(new String[]{"GRG", "RDR", "GRG"},
                    Map.of('G', () -> Items.GOLD_INGOT, 'R', () -> Items.REDSTONE, 'D', () -> Items.DIAMOND),
                    Set.of(), GalririaItems.JARVIS_CHIP),
            new SuitBuild(new String[]{"OSO", "OJO", "OOO"},
                    Map.of('O', () -> Items.OBSIDIAN, 'S', () -> Items.WITHER_SKELETON_SKULL, 'J', GalririaItems.JARVIS_CHIP::get),
                    Set.of('J'), GalririaItems.ULTRON_CHIP),
            new SuitBuild(new String[]{"AGA", "AJA", "AGA"},
                    Map.of('A', () -> Items.AMETHYST_SHARD, 'G', () -> Items.GOLD_INGOT, 'J', GalririaItems.JARVIS_CHIP::get),
                    Set.of('J'), GalririaItems.FRIDAY_CHIP));

    /**
     * BASE recipes are tried before those from LegionBuilds, and toList makes the combined list
     * unmodifiable.
     */
    public static final List<SuitBuild> ALL = Stream.concat(BASE.stream(), LegionBuilds.all().stream()).toList();

    /**
     * Returns null when nothing fits, so callers must check for it before calling output() or
     * inputs().
     */
    public static SuitBuild match(ItemStackHandler items) {
        for (SuitBuild build : ALL) {
            if (build.matches(items)) return build;
        }
        return null;
    }

    /**
     * Slot index is col + row * 3, so the handler must hold at least nine slots in row-major
     * order; for example, row 2, col 1 is slot 7. Each pattern row needs three characters, or
     * charAt throws.
     */
    private boolean matches(ItemStackHandler items) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                char want = pattern[row].charAt(col);
                ItemStack in = items.getStackInSlot(col + row * 3);
                if (want == EMPTY) {
                    // An empty pattern cell fails the match if anything at all is in the slot.
                    if (!in.isEmpty()) return false;
                } else {
                    Supplier<Item> expected = key.get(want);
                    // Only the item type is compared, not count or components, so a stack of
                    // several matches a cell needing one.
                    if (expected == null || !in.is(expected.get())) return false;
                }
            }
        }
        return true;
    }

    public ItemStack output() {
        // A fresh single stack with default data is built on each call; nothing from the kept or
        // consumed inputs is carried into it.
        return new ItemStack(result.get());
    }

    /** The slots whose items are consumed, in row-major order; kept slots are left out. */
    public List<Integer> inputs() {
        // Returns slot numbers only, not counts. For the Ultron chip, 'J' is kept, so slot 4 is
        // left out and the result is 0-3 and 5-8.
        List<Integer> used = new ArrayList<>();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                char at = pattern[row].charAt(col);
                // Empty cells and kept characters are both skipped, so a kept piece stays in its
                // slot.
                if (at != EMPTY && !kept.contains(at)) used.add(col + row * 3);
            }
        }
        return used;
    }
}
