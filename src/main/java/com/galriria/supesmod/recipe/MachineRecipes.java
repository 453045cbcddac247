package com.galriria.supesmod.recipe;

import com.galriria.supesmod.item.InjectionContents;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The recipe tables behind the machines, and the previews built from them.
 */
public final class MachineRecipes {
    private MachineRecipes() {}

    // --- the centrifuge: a vial in, a drug out -----------------------------

    /** What the centrifuge makes when given this. Order is the menu's order. */
    public static final Map<Supplier<? extends Item>, Supplier<? extends Item>> CENTRIFUGE = ordered(
        Map.entry(GalririaItems.ANALYSED_KRYPTONIAN_DNA, GalririaItems.KRYPTONIAN_INJECTION));

    /**
     * Built in a LinkedHashMap so the menu lists recipes in argument order. A repeated key keeps
     * its first position but takes the later value.
     */
    @SafeVarargs
    private static Map<Supplier<? extends Item>, Supplier<? extends Item>> ordered(
            Map.Entry<? extends Supplier<? extends Item>, ? extends Supplier<? extends Item>>... entries) {
        Map<Supplier<? extends Item>, Supplier<? extends Item>> map = new LinkedHashMap<>();
        for (var e : entries) {
            map.put(e.getKey(), e.getValue());
        }
        return map;
    }

    /**
     * Look one item up in a table. {@code EMPTY} means the table has no entry for it.
     */
    public static ItemStack result(Map<Supplier<? extends Item>, Supplier<? extends Item>> table, ItemStack input) {
        // The scan runs in table order, so the first key the input matches wins. Suppliers resolve
        // only here, so the items must already be registered.
        for (var e : table.entrySet()) {
            if (input.is(e.getKey().get())) {
                // The result is a fresh count-1 stack whatever the input's count, so callers may
                // change it freely.
                return new ItemStack(e.getValue().get());
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * A basic injection filled with blood.
     */
    public static ItemStack bloodVial() {
        // Built anew on each call, so the caller owns the returned stack.
        ItemStack stack = new ItemStack(GalririaItems.BASIC_INJECTION.get());
        stack.set(GalririaDataComponents.INJECTION_CONTENTS.get(), InjectionContents.ofBlood());
        return stack;
    }

    // --- the analyser: a fossil in, decoded DNA out ------------------------

    public static final Map<Supplier<? extends Item>, Supplier<? extends Item>> ANALYSER = ordered(
        Map.entry(GalririaItems.KRYPTONIAN_FOSSIL, GalririaItems.ANALYSED_KRYPTONIAN_DNA),
        Map.entry(GalririaItems.VILTRUMITE_FOSSIL, GalririaItems.ANALYSED_VILTRUMITE_DNA));

    // --- the recipes' menu previews -----------------------------------------

    /** One card of a machine's menu: what goes in, and what comes out. */
    public record Shown(List<List<ItemStack>> inputs, ItemStack result) {}

    /**
     * Each inner list of Shown.inputs holds the stacks shown for one input, and this fills it with
     * a single choice.
     */
    private static List<ItemStack> one(ItemStack stack) {
        return List.of(stack);
    }

    private static List<ItemStack> one(Supplier<? extends Item> item) {
        return List.of(new ItemStack(item.get()));
    }

    /**
     * The blood vial card comes first, followed by the table's entries in their insertion order.
     */
    public static List<Shown> centrifuge() {
        List<Shown> out = new ArrayList<>();
        // The blood vial is the one centrifuge input that is not in the table.
        out.add(new Shown(List.of(one(bloodVial())),
            new ItemStack(GalririaItems.SUPER_SOLDIER_SERUM.get())));
        for (var e : CENTRIFUGE.entrySet()) {
            out.add(new Shown(List.of(one(e.getKey())), new ItemStack(e.getValue().get())));
        }
        return out;
    }

    public static List<Shown> analyser() {
        List<Shown> out = new ArrayList<>();
        for (var e : ANALYSER.entrySet()) {
            out.add(new Shown(List.of(one(e.getKey())), new ItemStack(e.getValue().get())));
        }
        return out;
    }

    /**
     * Written out here rather than drawn from a table, so a new mixer recipe must be added to this
     * list by hand. The last card yields a stack of 2.
     */
    public static List<Shown> mixer() {
        return List.of(
            new Shown(List.of(one(GalririaItems.SUPER_SOLDIER_SERUM), one(new ItemStack(Items.GLOWSTONE_DUST)),
                one(new ItemStack(Items.FERMENTED_SPIDER_EYE))), new ItemStack(GalririaItems.GAMMA_POTION.get())),
            new Shown(List.of(one(GalririaItems.SUPER_SOLDIER_SERUM), one(GalririaItems.BOTTLE_OF_COSMIC_ENERGY),
                one(GalririaItems.GAMMA_POTION)), new ItemStack(GalririaItems.ENHANCED_SUPER_SOLDIER_SERUM.get())),
            new Shown(List.of(one(GalririaItems.ANALYSED_VILTRUMITE_DNA), one(GalririaItems.VILTRUMITE_FOSSIL)),
                new ItemStack(GalririaItems.PURE_VILTRUMITE_SERUM.get())),
            new Shown(List.of(one(GalririaItems.ANALYSED_VILTRUMITE_DNA), one(GalririaItems.HUMAN_BLOOD_VIAL)),
                new ItemStack(GalririaItems.HYBRID_VILTRUMITE_SERUM.get())),
            new Shown(List.of(one(GalririaItems.GAMMA_BOMB), one(new ItemStack(Items.REDSTONE)),
                one(new ItemStack(Items.LAVA_BUCKET))), new ItemStack(GalririaItems.MATRIX_VIAL.get(), 2)));
    }
}
