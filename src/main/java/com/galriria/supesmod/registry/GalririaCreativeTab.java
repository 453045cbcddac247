/*
 * Registers four creative inventory tabs in the galriria namespace and fills each one from the
 * item holders in GalririaItems. The tabs are built lazily through one DeferredRegister, so none
 * of them exist until register() hands it the mod event bus during setup. Each tab names the one
 * before it, which fixes the chain that follows the vanilla Combat tab. Items that share one
 * registry entry but differ by a data component, such as colour variants and alternate suits, are
 * listed as separate ItemStacks with that component set; every other entry is a plain item.
 */
package com.galriria.supesmod.registry;

import com.galriria.supesmod.item.HeroSuit;
import com.galriria.supesmod.item.HeroSuitItem;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.item.SuitAlt;
import com.galriria.supesmod.power.LanternColor;
import com.galriria.supesmod.power.SymbioteColor;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Creative tabs: Galriria, Iron Suits, Hero Suits and Alt Suits, placed after the vanilla Combat tab. */
public final class GalririaCreativeTab {

    /**
     * Holds only static registrations and has no instance state, so it is never constructed.
     */
    private GalririaCreativeTab() {
    }

    /**
     * Tabs exist only after register() attaches this to the mod event bus. The "galriria" namespace
     * gives ids such as galriria:iron_suits.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "galriria");

    /**
     * The tabs form a chain: Combat, Galriria, Iron Suits, Hero Suits, Alt Suits. Each later tab
     * names the previous one in withTabsBefore, so reordering means editing those links. The icon
     * is built lazily, so the item only has to exist once the tab is shown.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> GALRIRIA_TAB = TABS.register("galriria",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.galriria"))
                    .withTabsBefore(CreativeModeTabs.COMBAT)
                    .icon(() -> GalririaItems.BASIC_INJECTION.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // Entries appear in the tab in the order they are accepted here, so moving
                        // a line moves that item on the inventory screen. Each holder is read
                        // inside this lambda, which runs when the tab contents are built, after
                        // items are registered.
                        output.accept(GalririaItems.STARK_WORKBENCH.get());
                        output.accept(GalririaItems.STARSHIP.get());
                        output.accept(GalririaItems.ARC_REACTOR_MK1.get());
                        output.accept(GalririaItems.ARC_REACTOR.get());
                        output.accept(GalririaItems.ARC_REACTOR_TRIANGLE.get());
                        output.accept(GalririaItems.HERO_CODEX.get());
                        output.accept(GalririaItems.UNSTABLE_PLASM.get());
                        output.accept(GalririaItems.UNSTABLE_ISOTOPE.get());
                        output.accept(GalririaItems.ATLANTEAN_EMBLEM.get());
                        output.accept(GalririaItems.ADAMANTIUM_INGOT.get());
                        output.accept(GalririaItems.PLAYING_CARD.get());
                        output.accept(GalririaItems.ADAMANTIUM_BLOCK.get());
                        output.accept(GalririaItems.ADAMANTIUM_TANK.get());
                        output.accept(GalririaItems.ATLANTEAN_TRIDENT.get());
                        output.accept(GalririaItems.COLANTOTTE_BRACELET.get());
                        output.accept(GalririaItems.EARPIECE.get());
                        output.accept(GalririaItems.COAL_GENERATOR.get());
                        output.accept(GalririaItems.CHARGER.get());
                        output.accept(GalririaItems.GENETIC_CHAMBER.get());
                        output.accept(GalririaItems.SUIT_STAND.get());
                        output.accept(GalririaItems.SUIT_CRADLE.get());
                        output.accept(GalririaItems.SUIT_TAILOR.get());
                        output.accept(GalririaItems.CENTRIFUGE.get());
                        output.accept(GalririaItems.MIXER.get());
                        output.accept(GalririaItems.DNA_ANALYSER.get());
                        output.accept(GalririaItems.QUIRK_CHAMBER.get());
                        output.accept(GalririaItems.XGENE_CHAMBER.get());
                        output.accept(GalririaItems.PARTICLE_ACCELERATOR.get());
                        output.accept(GalririaItems.DARK_MATTER_SAMPLE.get());
                        output.accept(GalririaItems.TESSERACT.get());
                        output.accept(GalririaItems.POWER_ORB.get());
                        output.accept(GalririaItems.SPACE_STONE.get());
                        output.accept(GalririaItems.POWER_STONE.get());
                        output.accept(GalririaItems.MIND_STONE.get());
                        output.accept(GalririaItems.REALITY_STONE.get());
                        output.accept(GalririaItems.SOUL_STONE.get());
                        output.accept(GalririaItems.TIME_STONE.get());
                        output.accept(GalririaItems.EYE_OF_AGAMOTTO.get());
                        output.accept(GalririaItems.VISOR.get());
                        output.accept(GalririaItems.STARK_GLASSES.get());
                        output.accept(GalririaItems.QUANTUM_SPLICER.get());
                        output.accept(GalririaItems.MATRIX_VIAL.get());
                        output.accept(GalririaItems.DARK_MATTER_SWORD.get());
                        output.accept(GalririaItems.JARVIS_CHIP.get());
                        output.accept(GalririaItems.ULTRON_CHIP.get());
                        output.accept(GalririaItems.FRIDAY_CHIP.get());
                        output.accept(GalririaItems.INFINITY_GAUNTLET.get());
                        output.accept(GalririaItems.SCEPTRE.get());
                        output.accept(GalririaItems.AETHER_SEAL.get());
                        output.accept(GalririaItems.AGAMOTTO_ALTAR.get());
                        output.accept(GalririaItems.GENETIC_STABILITY_SCANNER.get());
                        output.accept(GalririaItems.BASIC_INJECTION.get());
                        output.accept(GalririaItems.SUPER_SOLDIER_SERUM.get());
                        output.accept(GalririaItems.ENHANCED_SUPER_SOLDIER_SERUM.get());
                        output.accept(GalririaItems.HEART_SHAPED_HERB.get());
                        output.accept(GalririaItems.HEART_BREW.get());
                        output.accept(GalririaItems.BOTTLE_OF_COSMIC_ENERGY.get());
                        output.accept(GalririaItems.GAMMA_POTION.get());
                        output.accept(GalririaItems.GAMMA_BOMB.get());
                        output.accept(GalririaItems.SYMBIOTE_METEOR.get());
                        output.accept(GalririaItems.SYMBIOTE_CONTAINER.get());
                        // A bare container was accepted on the line above; this loop adds one more
                        // per SymbioteColor, each with SYMBIOTE_COLOR set to that colour's id.
                        // With three colours, for instance, the tab shows four containers in a
                        // row. Each stack differs from the others only by that component, and that
                        // difference is what keeps the tab output from treating them as the same
                        // stack added twice.
                        for (var color : SymbioteColor.values()) {
                            var stack = new net.minecraft.world.item.ItemStack(GalririaItems.SYMBIOTE_CONTAINER.get());
                            stack.set(GalririaDataComponents.SYMBIOTE_COLOR.get(), color.id());
                            output.accept(stack);
                        }
                        // Lantern rings appear only in coloured form, with no bare ring entry, so
                        // the tab holds exactly one ring per LanternColor, in the order of
                        // values().
                        for (var color : LanternColor.values()) {
                            var ring = new net.minecraft.world.item.ItemStack(GalririaItems.LANTERN_RING.get());
                            ring.set(GalririaDataComponents.LANTERN_COLOR.get(), color.id());
                            output.accept(ring);
                        }
                        // Power batteries take the same colour ids on the same LANTERN_COLOR
                        // component, so a ring and a battery of one colour carry equal values. The
                        // battery run follows the whole ring run in the same colour order.
                        for (var color : LanternColor.values()) {
                            var battery = new net.minecraft.world.item.ItemStack(GalririaItems.POWER_BATTERY.get());
                            battery.set(GalririaDataComponents.LANTERN_COLOR.get(), color.id());
                            output.accept(battery);
                        }
                        // After the coloured runs, the list goes back to plain items with no
                        // component set.
                        output.accept(GalririaItems.KRYPTONIAN_FOSSIL.get());
                        output.accept(GalririaItems.ANALYSED_KRYPTONIAN_DNA.get());
                        output.accept(GalririaItems.KRYPTONIAN_INJECTION.get());
                        output.accept(GalririaItems.VILTRUMITE_FOSSIL.get());
                        output.accept(GalririaItems.ANALYSED_VILTRUMITE_DNA.get());
                        output.accept(GalririaItems.VILTRUMITE_INJECTION.get());
                        output.accept(GalririaItems.HUMAN_BLOOD_VIAL.get());
                        output.accept(GalririaItems.PURE_VILTRUMITE_SERUM.get());
                        output.accept(GalririaItems.HYBRID_VILTRUMITE_SERUM.get());
                        output.accept(GalririaItems.KREE_ENERGY_CORE.get());
                        output.accept(GalririaItems.MJOLNIR_BLOCK.get());
                        output.accept(GalririaItems.MJOLNIR.get());
                        output.accept(GalririaItems.STORMBREAKER.get());
                        output.accept(GalririaItems.CONTRACT.get());
                        output.accept(GalririaItems.HELLFIRE_SWORD.get());
                        output.accept(GalririaItems.HELLFIRE_PICKAXE.get());
                        output.accept(GalririaItems.HELLFIRE_AXE.get());
                        output.accept(GalririaItems.HELLFIRE_SHOVEL.get());
                        output.accept(GalririaItems.HELLFIRE_HOE.get());
                        output.accept(GalririaItems.BLACK_PANTHER_NECKLACE.get());
                        output.accept(GalririaItems.VIBRANIUM_ORE.get());
                        output.accept(GalririaItems.RAW_VIBRANIUM.get());
                        output.accept(GalririaItems.VIBRANIUM_INGOT.get());
                        output.accept(GalririaItems.VIBRANIUM_BLOCK.get());
                        output.accept(GalririaItems.URU_ORE.get());
                        output.accept(GalririaItems.DEEPSLATE_URU_ORE.get());
                        output.accept(GalririaItems.RAW_URU.get());
                        output.accept(GalririaItems.URU_INGOT.get());
                        output.accept(GalririaItems.URU_BLOCK.get());
                        output.accept(GalririaItems.VIBRANIUM_SHIELD.get());
                        output.accept(GalririaItems.CAPTAIN_SHIELD.get());
                        output.accept(GalririaItems.STEALTH_SHIELD.get());
                        output.accept(GalririaItems.US_AGENT_SHIELD.get());
                        output.accept(GalririaItems.WEB_WINGS.get());
                        output.accept(GalririaItems.VIBRANIUM_SWORD.get());
                        output.accept(GalririaItems.VIBRANIUM_PICKAXE.get());
                        output.accept(GalririaItems.VIBRANIUM_AXE.get());
                        output.accept(GalririaItems.VIBRANIUM_SHOVEL.get());
                        output.accept(GalririaItems.VIBRANIUM_HOE.get());
                        output.accept(GalririaItems.KRYPTONITE_SHARD.get());
                        output.accept(GalririaItems.SPINAL_SYRINGE.get());
                        output.accept(GalririaItems.KRYPTONITE_BLOCK.get());
                        output.accept(GalririaItems.KRYPTONITE_ORE.get());
                        output.accept(GalririaItems.KRYPTONITE_SWORD.get());
                        output.accept(GalririaItems.KRYPTONITE_RING.get());
                        output.accept(GalririaItems.IRRADIATED_SPIDER_SPAWN_EGG.get());
                    })
                    .build());

    /**
     * The second tab in the chain follows the Galriria tab through that tab's key. The key is
     * fixed when the holder is created, so it can be read inside this supplier before the tab
     * object itself exists.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> IRON_SUITS = TABS.register("iron_suits",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.galriria.iron_suits"))
                    .withTabsBefore(GALRIRIA_TAB.getKey())
                    .icon(() -> GalririaItems.MARK_3_CHESTPLATE.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // Marks 1 to 5 are listed by hand, one mark at a time, as helmet,
                        // chestplate, leggings and boots, with MARK_5_CASE last. A new mark has to
                        // be added here explicitly.
                        output.accept(GalririaItems.MARK_1_HELMET.get());
                        output.accept(GalririaItems.MARK_1_CHESTPLATE.get());
                        output.accept(GalririaItems.MARK_1_LEGGINGS.get());
                        output.accept(GalririaItems.MARK_1_BOOTS.get());
                        output.accept(GalririaItems.MARK_2_HELMET.get());
                        output.accept(GalririaItems.MARK_2_CHESTPLATE.get());
                        output.accept(GalririaItems.MARK_2_LEGGINGS.get());
                        output.accept(GalririaItems.MARK_2_BOOTS.get());
                        output.accept(GalririaItems.MARK_3_HELMET.get());
                        output.accept(GalririaItems.MARK_3_CHESTPLATE.get());
                        output.accept(GalririaItems.MARK_3_LEGGINGS.get());
                        output.accept(GalririaItems.MARK_3_BOOTS.get());
                        output.accept(GalririaItems.MARK_4_HELMET.get());
                        output.accept(GalririaItems.MARK_4_CHESTPLATE.get());
                        output.accept(GalririaItems.MARK_4_LEGGINGS.get());
                        output.accept(GalririaItems.MARK_4_BOOTS.get());
                        output.accept(GalririaItems.MARK_5_HELMET.get());
                        output.accept(GalririaItems.MARK_5_CHESTPLATE.get());
                        output.accept(GalririaItems.MARK_5_LEGGINGS.get());
                        output.accept(GalririaItems.MARK_5_BOOTS.get());
                        output.accept(GalririaItems.MARK_5_CASE.get());
                        // The Iron Legion, each suit's pieces together.
                        for (var pieces : GalririaItems.LEGION.entrySet()) {
                            // Lex Luthor's suits go in the Hero Suits tab instead.
                            if (pieces.getKey().lex()) {
                                // A suit whose key reports lex() is skipped here because
                                // HERO_SUITS adds the LEX_LUTHOR entry itself. Without this skip
                                // those pieces would show in both tabs.
                                continue;
                            }
                            // Suits come out in the iteration order of LEGION's entries, and
                            // pieces in the order of each inner map's values(), so the tab layout
                            // follows those two maps.
                            for (var piece : pieces.getValue().values()) {
                                output.accept(piece.get());
                            }
                        }
                    })
                    .build());

    /**
     * The third tab in the chain, following Iron Suits. Its contents come from HeroSuit.values()
     * through piecesOf, so a new constant there shows up here with no edit to this class.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> HERO_SUITS = TABS.register("hero_suits",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.galriria.hero_suits"))
                    .withTabsBefore(IRON_SUITS.getKey())
                    .icon(() -> GalririaItems.CAPTAIN_AMERICA_CHESTPLATE.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // Heroes without a helmet skip their helmet piece.
                        for (var hero : HeroSuit.values()) {
                            for (var piece : piecesOf(hero)) {
                                // A piece is kept when the hero has a helmet or the piece is not a
                                // helmet. For a hero whose helmet() is false and whose pieces are
                                // a helmet, chestplate, leggings and boots, three entries are
                                // added; with helmet() true, all four are.
                                if (hero.helmet() || piece.get().getType() != ArmorItem.Type.HELMET) {
                                    output.accept(piece.get());
                                }
                            }
                        }
                        // Lex Luthor's Legion suit is listed here with the hero suits.
                        for (var piece : GalririaItems.LEGION.get(IronSuit.LEX_LUTHOR).values()) {
                            // This reads LEGION directly by the LEX_LUTHOR key and lists the same
                            // pieces that the Iron Suits tab skips through lex(). They come after
                            // every HeroSuit entry, in the inner map's iteration order.
                            output.accept(piece.get());
                        }
                    })
                    .build());

    /**
     * The last tab in the chain, following Hero Suits. Its icon comes from altIcon, a chestplate
     * carrying an alt id, rather than a plain default instance like the other tabs use.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> ALT_SUITS = TABS.register("alt_suits",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.galriria.alt_suits"))
                    .withTabsBefore(HERO_SUITS.getKey())
                    .icon(GalririaCreativeTab::altIcon)
                    .displayItems((params, output) -> {
                        // Each alt reuses its hero's pieces, with the SUIT_ALT component set.
                        for (var alt : SuitAlt.ALL) {
                            for (var piece : piecesOf(alt.hero())) {
                                // The helmet test reads the alt's own helmet() and not its hero's.
                                // An alt can therefore drop or keep the helmet regardless of the
                                // base suit: an alt with helmet() false lists three pieces even
                                // when its hero's suit lists four.
                                if (alt.helmet() || piece.get().getType() != ArmorItem.Type.HELMET) {
                                    // Each piece gets a new stack with SUIT_ALT set to alt.id().
                                    // The item is the same one Hero Suits lists bare, so this
                                    // component alone tells the two entries apart. The same
                                    // piecesOf order is used in both tabs.
                                    var stack = new net.minecraft.world.item.ItemStack(piece.get());
                                    stack.set(GalririaDataComponents.SUIT_ALT.get(), alt.id());
                                    output.accept(stack);
                                }
                            }
                        }
                    })
                    .build());

    /**
     * Delegates to GalririaItems so every tab lists a hero's pieces in the same order.
     */
    private static List<DeferredItem<HeroSuitItem>> piecesOf(HeroSuit hero) {
        // Every caller in this class goes through this one helper, so HERO_SUITS and ALT_SUITS
        // always see the same list for a given hero.
        return GalririaItems.piecesOf(hero);
    }

    /** The Spider-Man chestplate in the "spider_man_tobey" alt. */
    private static net.minecraft.world.item.ItemStack altIcon() {
        var stack = new net.minecraft.world.item.ItemStack(GalririaItems.SPIDER_MAN_CHESTPLATE.get());
        // The literal id must equal the id of an entry in SuitAlt.ALL for the icon to match one of
        // the stacks this tab lists.
        stack.set(GalririaDataComponents.SUIT_ALT.get(), "spider_man_tobey");
        return stack;
    }

    /**
     * Call this once with the mod event bus during mod construction. Every tab holder above
     * already exists by then, because the static fields were initialised in declaration order when
     * this class was first loaded, and the register adds them all when the registry event fires.
     */
    public static void register(IEventBus modEventBus) {
        TABS.register(modEventBus);
    }
}
