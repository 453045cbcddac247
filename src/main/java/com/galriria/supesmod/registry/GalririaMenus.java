/*
 * Registers ten menu types in one deferred register for the galriria namespace, and register(bus)
 * attaches it to the mod bus so the entries are created during the registry event. Every type is
 * built with IMenuTypeExtension.create, whose factory receives a window id, the player inventory
 * and a network buffer. Each referenced menu constructor must therefore take that shape, and the
 * server can write extra data into the buffer when opening the menu.
 */
package com.galriria.supesmod.registry;

import com.galriria.supesmod.menu.CentrifugeMenu;
import com.galriria.supesmod.menu.ChargerMenu;
import com.galriria.supesmod.menu.CoalGeneratorMenu;
import com.galriria.supesmod.menu.DnaAnalyserMenu;
import com.galriria.supesmod.menu.GeneticChamberMenu;
import com.galriria.supesmod.menu.MixerMenu;
import com.galriria.supesmod.menu.StarkWorkbenchMenu;
import com.galriria.supesmod.menu.SuitCradleMenu;
import com.galriria.supesmod.menu.SuitStandMenu;
import com.galriria.supesmod.menu.SuitTailorMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class GalririaMenus {
    private GalririaMenus() {}

    /**
     * This is declared above all entries because static initialisers run in order and each entry
     * calls register on it.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "galriria");

    /**
     * The holder's first type argument is the registry element type and the second the exact menu
     * type, so callers get MenuType<StarkWorkbenchMenu> without a cast.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<StarkWorkbenchMenu>> STARK_WORKBENCH =
            MENUS.register("stark_workbench", () -> IMenuTypeExtension.create(StarkWorkbenchMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<SuitTailorMenu>> SUIT_TAILOR =
            MENUS.register("suit_tailor", () -> IMenuTypeExtension.create(SuitTailorMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<SuitCradleMenu>> SUIT_CRADLE =
            MENUS.register("suit_cradle", () -> IMenuTypeExtension.create(SuitCradleMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<SuitStandMenu>> SUIT_STAND =
            MENUS.register("suit_stand", () -> IMenuTypeExtension.create(SuitStandMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<CoalGeneratorMenu>> COAL_GENERATOR =
            MENUS.register("coal_generator", () -> IMenuTypeExtension.create(CoalGeneratorMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<ChargerMenu>> CHARGER =
            MENUS.register("charger", () -> IMenuTypeExtension.create(ChargerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<CentrifugeMenu>> CENTRIFUGE =
            MENUS.register("centrifuge", () -> IMenuTypeExtension.create(CentrifugeMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<MixerMenu>> MIXER =
            MENUS.register("mixer", () -> IMenuTypeExtension.create(MixerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<DnaAnalyserMenu>> DNA_ANALYSER =
            MENUS.register("dna_analyser", () -> IMenuTypeExtension.create(DnaAnalyserMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<GeneticChamberMenu>> GENETIC_CHAMBER =
            MENUS.register("genetic_chamber", () -> IMenuTypeExtension.create(GeneticChamberMenu::new));

    /**
     * Call this once during mod construction; each holder's get() fails until the menu registry
     * event has bound it.
     */
    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
