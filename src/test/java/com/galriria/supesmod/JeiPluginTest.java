/*
 * Checks what the mod's JEI plugin hands over through the JeiCollector that GameHost exposes:
 * categories, recipe cards, the slot layout of each card, and the subtype interpreters of two
 * items. The "jei" verb prints a summary of the registration. The collector lets a test lay a card
 * out as JEI would and hold the slots against the mod's own machine logic, MachineRecipes.result
 * and SuitBuild.match. So a page passes only if what JEI would show is what the machine actually
 * does.
 */
package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.block.entity.SuitBuild;
import com.galriria.supesmod.compat.jei.GalririaJeiPlugin;
import com.galriria.supesmod.recipe.MachineRecipes;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;

import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.standin.JeiCollector;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.junit.jupiter.api.Test;

import standin.GameHost;

/** Job 39: what the mod's JEI plugin hands to JEI, as JEI reads it. */
class JeiPluginTest extends HostTest {

    @SuppressWarnings("unchecked")
    private static <T> IRecipeCategory<T> category(JeiCollector jei, RecipeType<T> type) {
        // Takes the first category whose recipe type equals the asked one. The unchecked cast
        // assumes a category registered under a type takes that type's recipes. It fails with an
        // AssertionError naming the uid when none is registered.
        return (IRecipeCategory<T>) jei.categories.stream().filter(c -> c.getRecipeType().equals(type))
                .findFirst().orElseThrow(() -> new AssertionError("no category " + type.getUid()));
    }

    @Test
    void eachMachinePageShowsTheMachinesRecipes() {
        // Four pages, each titled in English, with recipes, and its machine as the catalyst.
        List<String> out = play("jei");
        // Counts summary lines ending in " recipes", one per page, so a fifth page or a missing
        // one fails here.
        assertEquals(4, out.stream().filter(l -> l.endsWith(" recipes")).count());
        for (String page : List.of("centrifuge Centrifuge", "mixer Mixer", "dna_analyser DNA Analyser",
                "stark_workbench Stark Workbench")) {
            // The id is the text before the first space, e.g. "dna_analyser" from "dna_analyser
            // DNA Analyser"; the rest is the English title the line must carry.
            String id = page.substring(0, page.indexOf(' '));
            // The count must be at least one with no leading zero, so a page with 0 recipes fails;
            // e.g. "[jei] galriria:mixer Mixer 12 recipes" matches.
            assertTrue(out.stream().anyMatch(l -> l.matches("\\[jei] galriria:" + page + " [1-9]\\d* recipes")), page);
            // The catalyst named on each page must have the same id as the page, so each page
            // lists its own machine.
            assertPrinted(out, "[jei] galriria:" + id + " catalysts galriria:" + id);
        }
        JeiCollector jei = GameHost.jei();
        // The workbench is left out here because its cards are SuitBuild values, not
        // MachineRecipes.Shown.
        for (RecipeType<MachineRecipes.Shown> type : List.of(GalririaJeiPlugin.CENTRIFUGE, GalririaJeiPlugin.MIXER,
                GalririaJeiPlugin.ANALYSER)) {
            IRecipeCategory<MachineRecipes.Shown> page = category(jei, type);
            for (Object card : jei.recipes.get(type)) {
                MachineRecipes.Shown shown = (MachineRecipes.Shown) card;
                // jei.recipes holds plain Objects per type, hence the cast above. layout returns
                // the slots the category sets on this card.
                List<JeiCollector.Slot> slots = jei.layout(page, shown);
                assertEquals(shown.inputs().size(), slots.stream().filter(s -> s.role() == RecipeIngredientRole.INPUT).count());
                // The output slot is taken to be the last one laid out. assertSame then requires
                // the card's own result stack, not an equal copy, to be what that slot shows.
                JeiCollector.Slot result = slots.get(slots.size() - 1);
                assertEquals(RecipeIngredientRole.OUTPUT, result.role());
                assertSame(shown.result(), result.stacks().get(0));
            }
        }
        // The analyser's cards are its table: what each card puts in, the machine turns into its result.
        for (Object card : jei.recipes.get(GalririaJeiPlugin.ANALYSER)) {
            MachineRecipes.Shown shown = (MachineRecipes.Shown) card;
            // Feeds only the first alternative of the first input into the analyser table. The
            // item it yields must match the card's result, so a card promising a result the
            // machine would not give fails.
            assertTrue(MachineRecipes.result(MachineRecipes.ANALYSER, shown.inputs().get(0).get(0)).is(shown.result().getItem()));
        }
    }

    /** Every suit the workbench page shows, laid into the workbench's grid as shown, is what the workbench builds. */
    @Test
    void theWorkbenchPageLaysOutGridsTheWorkbenchBuilds() {
        JeiCollector jei = GameHost.jei();
        IRecipeCategory<SuitBuild> page = category(jei, GalririaJeiPlugin.WORKBENCH);
        List<Object> builds = jei.recipes.get(GalririaJeiPlugin.WORKBENCH);
        // One card per entry of SuitBuild.ALL, so no build is missing from the page or shown
        // twice.
        assertEquals(SuitBuild.ALL.size(), builds.size());
        for (Object recipe : builds) {
            SuitBuild build = (SuitBuild) recipe;
            // A fresh nine-slot handler per build, so stacks from one build never leak into the
            // next match.
            ItemStackHandler grid = new ItemStackHandler(9);
            for (JeiCollector.Slot slot : jei.layout(page, build)) {
                if (slot.role() == RecipeIngredientRole.OUTPUT) {
                    assertTrue(slot.stacks().get(0).is(build.result().get()));
                } else {
                    // Turns a slot's pixel position into a grid index: columns start at x 6 and
                    // rows at y 5, 18 pixels apart. A slot at x 42, y 23 is column 2, row 1, index
                    // 2 + 1 * 3 = 5. Only the first stack the slot shows is placed.
                    grid.setStackInSlot((slot.x() - 6) / 18 + (slot.y() - 5) / 18 * 3, slot.stacks().get(0));
                }
            }
            // match must return this very build, so a grid that matches a different suit fails as
            // well. The message names the result by its registry key.
            assertSame(build, SuitBuild.match(grid), () -> "the page's grid for " + BuiltInRegistries.ITEM.getKey(build.result().get()));
        }
    }

    @Test
    void subtypesSplitRingsByColourAndMjolnirByBond() {
        var rings = GameHost.jei().subtypes.get(GalririaItems.LANTERN_RING.get());
        ItemStack will = new ItemStack(GalririaItems.LANTERN_RING.get());
        will.set(GalririaDataComponents.LANTERN_COLOR.get(), "will");
        ItemStack fear = new ItemStack(GalririaItems.LANTERN_RING.get());
        fear.set(GalririaDataComponents.LANTERN_COLOR.get(), "fear");
        // Rings coloured "will" and "fear" must give different subtype data, so JEI lists each
        // colour as its own entry.
        assertNotEquals(rings.getSubtypeData(will, UidContext.Ingredient), rings.getSubtypeData(fear, UidContext.Ingredient));

        var hammer = GameHost.jei().subtypes.get(GalririaItems.MJOLNIR.get());
        ItemStack bound = new ItemStack(GalririaItems.MJOLNIR.get());
        bound.set(GalririaDataComponents.THOR_OWNER.get(), player().getStringUUID());
        // The copy keeps item and components; only the owner is changed after it.
        ItemStack other = bound.copy();
        other.set(GalririaDataComponents.THOR_OWNER.get(), "someone else");
        // The owner's value is ignored: hammers bound to different owners share subtype data.
        assertEquals(hammer.getSubtypeData(bound, UidContext.Ingredient), hammer.getSubtypeData(other, UidContext.Ingredient));
        // A bound hammer still differs from one with no owner set, so JEI splits bound from
        // unbound, not by who the owner is.
        assertNotEquals(hammer.getSubtypeData(bound, UidContext.Ingredient),
                hammer.getSubtypeData(new ItemStack(GalririaItems.MJOLNIR.get()), UidContext.Ingredient));
    }
}
