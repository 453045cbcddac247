/*
 * Connects the mod's machines to JEI, the recipe viewer. JEI calls the overridden hooks while it
 * loads: recipe types are declared as constants, categories are built for them with their panel
 * layouts, the machine items become catalysts, recipe lists from MachineRecipes and SuitBuild are
 * added, and item info pages are attached. Several items get subtype keys so that each data
 * variant shows as its own entry. Screen handlers reserve each machine screen's area and turn its
 * title strip into a link to a recipe page.
 */
package com.galriria.supesmod.compat.jei;

import com.galriria.supesmod.block.entity.SuitBuild;
import com.galriria.supesmod.client.screen.CentrifugeScreen;
import com.galriria.supesmod.client.screen.ChargerScreen;
import com.galriria.supesmod.client.screen.CoalGeneratorScreen;
import com.galriria.supesmod.client.screen.DnaAnalyserScreen;
import com.galriria.supesmod.client.screen.GeneticChamberScreen;
import com.galriria.supesmod.client.screen.MixerScreen;
import com.galriria.supesmod.client.screen.StarkWorkbenchScreen;
import com.galriria.supesmod.recipe.MachineRecipes;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.handlers.IGuiClickableArea;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public class GalririaJeiPlugin implements IModPlugin {
    /**
     * JEI identifies the plugin by this id, galriria:jei_plugin.
     */
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("galriria", "jei_plugin");

    /**
     * The three machine types share the MachineRecipes.Shown class, so one MachineCategory
     * implementation serves all of them and only the layout differs.
     */
    public static final RecipeType<MachineRecipes.Shown> CENTRIFUGE =
            RecipeType.create("galriria", "centrifuge", MachineRecipes.Shown.class);
    public static final RecipeType<MachineRecipes.Shown> MIXER =
            RecipeType.create("galriria", "mixer", MachineRecipes.Shown.class);
    public static final RecipeType<MachineRecipes.Shown> ANALYSER =
            RecipeType.create("galriria", "dna_analyser", MachineRecipes.Shown.class);
    public static final RecipeType<SuitBuild> WORKBENCH =
            RecipeType.create("galriria", "stark_workbench",
                    SuitBuild.class);

    @Override
    public ResourceLocation getPluginUid() { return UID; }

    /**
     * Builds a texture id from a short name, so gui("mixer") gives
     * galriria:textures/gui/mixer.png.
     */
    private static ResourceLocation gui(String path) {
        return ResourceLocation.fromNamespaceAndPath("galriria", "textures/gui/" + path + ".png");
    }

    /**
     * Numbers are in texture pixels, in the order of the Layout record. For the centrifuge, the 84
     * by 50 crop starts at (38, 16). The input at (44, 35) lands at (6, 19) in the panel, and the
     * output at (98, 26) lands at (60, 10).
     */
    private static final MachineCategory.Layout CENTRIFUGE_LAYOUT = new MachineCategory.Layout(
            gui("centrifuge"), 38, 16, 84, 50,
            new int[]{44}, new int[]{35}, 98, 26, 66, 56, 26, 6, 0x96CEE8);
    /**
     * The mixer has three inputs stacked in one column at texture y 17, 35 and 53. After
     * subtracting the crop origin (24, 12), they sit at panel (6, 5), (6, 23) and (6, 41).
     */
    private static final MachineCategory.Layout MIXER_LAYOUT = new MachineCategory.Layout(
            gui("mixer"), 24, 12, 116, 64,
            new int[]{30, 30, 30}, new int[]{17, 35, 53}, 120, 35, 100, 33, 16, 6, 0x6CC876);
    /**
     * The analyser's crop starts at (50, 14), so its input at (56, 35) lands at (6, 21) and its
     * output at (104, 35) lands at (54, 21).
     */
    private static final MachineCategory.Layout ANALYSER_LAYOUT = new MachineCategory.Layout(
            gui("dna_analyser"), 50, 14, 76, 64,
            new int[]{56}, new int[]{35}, 104, 35, 76, 68, 24, 6, 0x78F096);

    @Override
    public void registerCategories(IRecipeCategoryRegistration reg) {
        // One GUI helper from JEI builds the icons and cropped backgrounds for every category.
        IGuiHelper helper = reg.getJeiHelpers().getGuiHelper();
        // Each category carries one of the recipe type constants. The recipes added in
        // registerRecipes and the catalysts below must use these same constants to appear on these
        // pages.
        reg.addRecipeCategories(
                new MachineCategory(CENTRIFUGE, Component.translatable("jei.galriria.category.centrifuge"),
                        new ItemStack(GalririaItems.CENTRIFUGE.get()), CENTRIFUGE_LAYOUT, helper),
                new MachineCategory(MIXER, Component.translatable("jei.galriria.category.mixer"),
                        new ItemStack(GalririaItems.MIXER.get()), MIXER_LAYOUT, helper),
                new MachineCategory(ANALYSER, Component.translatable("jei.galriria.category.dna_analyser"),
                        new ItemStack(GalririaItems.DNA_ANALYSER.get()), ANALYSER_LAYOUT, helper),
                new SuitBuildCategory(WORKBENCH, new ItemStack(GalririaItems.STARK_WORKBENCH.get()), helper));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration regs) {
        // Catalysts make the machine item show its category, so looking up the item's uses in JEI
        // lists that machine's recipes.
        regs.addRecipeCatalyst(new ItemStack(GalririaItems.CENTRIFUGE.get()), CENTRIFUGE);
        regs.addRecipeCatalyst(new ItemStack(GalririaItems.MIXER.get()), MIXER);
        regs.addRecipeCatalyst(new ItemStack(GalririaItems.DNA_ANALYSER.get()), ANALYSER);
        regs.addRecipeCatalyst(new ItemStack(GalririaItems.STARK_WORKBENCH.get()), WORKBENCH);
    }

    @Override
    @SuppressWarnings("removal")
    public void registerItemSubtypes(ISubtypeRegistration reg) {
        // Items whose ItemStack is a different thing per data value. Without these
        // JEI shows one entry for all possible lanterns, symbiotes, and so on.
        reg.registerSubtypeInterpreter(GalririaItems.LANTERN_RING.get(), paired(
                s -> orEmpty(s.get(GalririaDataComponents.LANTERN_COLOR.get()))));
        // The battery is keyed by lantern colour, just as the ring is, so each colour is a
        // separate entry.
        reg.registerSubtypeInterpreter(GalririaItems.POWER_BATTERY.get(), paired(
                s -> orEmpty(s.get(GalririaDataComponents.LANTERN_COLOR.get()))));
        reg.registerSubtypeInterpreter(GalririaItems.SYMBIOTE_CONTAINER.get(), paired(s -> {
            // A missing colour becomes "" through orEmpty, so a stack with no colour still gets a
            // key.
            String col = orEmpty(s.get(GalririaDataComponents.SYMBIOTE_COLOR.get()));
            // Boolean.TRUE.equals treats an absent flag the same as false, with no null check
            // needed.
            boolean arachnid = Boolean.TRUE.equals(s.get(GalririaDataComponents.SYMBIOTE_ARACHNID.get()));
            // A colour value c with the flag set gives c_arachnid. Without a colour it gives just
            // "_arachnid".
            return col + (arachnid ? "_arachnid" : "");
        }));
        // Every owned hammer collapses to the single key "bound", whoever the owner is, so JEI
        // shows one bound entry and one unbound entry.
        reg.registerSubtypeInterpreter(GalririaItems.MJOLNIR.get(), paired(
                s -> s.has(GalririaDataComponents.THOR_OWNER.get()) ? "bound" : ""));
    }

    /**
     * Adapts one key function to both JEI subtype methods, so the current and legacy lookups
     * always agree for the same stack.
     */
    private static ISubtypeInterpreter<ItemStack> paired(
            Function<ItemStack, String> key) {
        return new ISubtypeInterpreter<>() {
            @Override
            public Object getSubtypeData(ItemStack stack, UidContext ctx) {
                return key.apply(stack);
            }

            @Override
            public String getLegacyStringSubtypeInfo(ItemStack stack, UidContext ctx) {
                return key.apply(stack);
            }
        };
    }

    /**
     * Maps an absent component to "". Stacks without the value then share one subtype, and the
     * interpreter never returns null.
     */
    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    @Override
    public void registerRecipes(IRecipeRegistration reg) {
        // Each list is registered under the type whose category lays it out. The order of
        // registration does not matter here.
        reg.addRecipes(CENTRIFUGE, MachineRecipes.centrifuge());
        reg.addRecipes(MIXER, MachineRecipes.mixer());
        reg.addRecipes(ANALYSER, MachineRecipes.analyser());

        // The workbench builds come from SuitBuild's own list.
        reg.addRecipes(WORKBENCH, SuitBuild.ALL);

        // Info pages for items that JEI would otherwise show as a bare item name.
        var described = List.of(
                GalririaItems.CENTRIFUGE, GalririaItems.MIXER, GalririaItems.DNA_ANALYSER,
                GalririaItems.QUIRK_CHAMBER, GalririaItems.XGENE_CHAMBER, GalririaItems.PARTICLE_ACCELERATOR,
                GalririaItems.LANTERN_RING, GalririaItems.POWER_BATTERY, GalririaItems.SYMBIOTE_CONTAINER,
                GalririaItems.SYMBIOTE_METEOR, GalririaItems.MJOLNIR, GalririaItems.CONTRACT, GalririaItems.KRYPTONITE_SHARD,
                GalririaItems.HEART_SHAPED_HERB, GalririaItems.GAMMA_BOMB,
                GalririaItems.GENETIC_STABILITY_SCANNER,
                GalririaItems.RAW_URU, GalririaItems.URU_INGOT, GalririaItems.URU_ORE, GalririaItems.STORMBREAKER);
        // Each item needs a lang key jei.galriria.info.<registry path>. The uru_ingot item, for
        // example, uses jei.galriria.info.uru_ingot.
        for (var holder : described) {
            // The lang key is derived from the registry path, so renaming an item's registry name
            // also needs a matching lang key.
            Item item = holder.get();
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            reg.addIngredientInfo(item,
                    Component.translatable("jei.galriria.info." + id.getPath()));
        }
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration reg) {
        // Each machine screen's title strip opens that machine's own category.
        reg.addGuiContainerHandler(CentrifugeScreen.class, new PanelBounds<>(CENTRIFUGE));
        reg.addGuiContainerHandler(MixerScreen.class, new PanelBounds<>(MIXER));
        reg.addGuiContainerHandler(DnaAnalyserScreen.class, new PanelBounds<>(ANALYSER));
        reg.addGuiContainerHandler(StarkWorkbenchScreen.class, new PanelBounds<>(WORKBENCH));
        // No recipe pages of their own; their title strip links to crafting.
        reg.addGuiContainerHandler(GeneticChamberScreen.class, new PanelBounds<>(null));
        reg.addGuiContainerHandler(CoalGeneratorScreen.class, new PanelBounds<>(null));
        reg.addGuiContainerHandler(ChargerScreen.class, new PanelBounds<>(null));
    }

    /**
     * Reserves the screen's area so JEI keeps clear of it, and makes the title
     * strip open the machine's recipe page.
     */
    private static class PanelBounds<T extends AbstractContainerScreen<?>>
            implements IGuiContainerHandler<T> {
        /**
         * This holds the recipe page to open, or null for the crafting fallback.
         */
        private final RecipeType<?> page;
        PanelBounds(RecipeType<?> page) { this.page = page; }

        @Override
        public List<Rect2i> getGuiExtraAreas(T screen) {
            // The whole screen rectangle, in absolute screen coordinates, is reported as an extra
            // area, so JEI keeps its side overlays out of it.
            return List.of(new Rect2i(
                    screen.getGuiLeft(), screen.getGuiTop(), screen.getXSize(), screen.getYSize()));
        }

        @Override
        public Collection<IGuiClickableArea>
        getGuiClickableAreas(T screen, double mouseX, double mouseY) {
            // The workbench strip has a fixed width of 90. Other screens span their width minus
            // 10, so a 176-wide screen gets a strip from x 5 to 171, 12 pixels tall from y 3,
            // measured from the screen's top-left corner.
            int width = screen instanceof StarkWorkbenchScreen
                    ? 90 : screen.getXSize() - 10;
            return List.of(IGuiClickableArea.createBasic(
                    5, 3, width, 12, page == null ? RecipeTypes.CRAFTING : page));
        }
    }
}
