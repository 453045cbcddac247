package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The forge's cast list: each recipe's ingredients and what it produces. */
public final class ForgeCast {

    private ForgeCast() {
    }

    /** One consumable ingredient line. */
    public record Need(Supplier<Item> item, int count) {
    }

    /** One castable recipe: what it makes, how many, and what it needs. */
    public record Cast(String id, Supplier<Item> result, int count, List<Need> needs) {
        public ItemStack output() {
            // A new stack on every call.
            return new ItemStack(result.get(), count);
        }
    }

    /**
     * List position is the index byIndex uses, so reordering changes which cast an index picks.
     * melt_mjolnir turns one Mjolnir into 9 Uru ingots.
     */
    public static final List<Cast> ALL = List.of(
            new Cast("infinity_gauntlet", () -> GalririaItems.INFINITY_GAUNTLET.get(), 1, List.of(
                    new Need(() -> GalririaItems.URU_INGOT.get(), 12),
                    new Need(() -> Items.GOLD_BLOCK, 5),
                    new Need(() -> Items.NETHERITE_INGOT, 1))),
            new Cast("stormbreaker", () -> GalririaItems.STORMBREAKER.get(), 1, List.of(
                    new Need(() -> GalririaItems.URU_INGOT.get(), 16),
                    new Need(() -> Items.OAK_LOG, 1))), // the handle
            new Cast("melt_mjolnir", () -> GalririaItems.URU_INGOT.get(), 9, List.of(
                    new Need(() -> GalririaItems.MJOLNIR.get(), 1))));

    /** The cast at this listing index, or null out of range. */
    public static Cast byIndex(int i) {
        // Negative and too-large indexes both give null.
        return i >= 0 && i < ALL.size() ? ALL.get(i) : null;
    }
}
