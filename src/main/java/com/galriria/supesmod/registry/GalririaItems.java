/*
 * Declares the mod's items and registers them through one NeoForge DeferredRegister under the
 * "galriria" namespace. Each public static field calls ITEMS while the class initialises, and that
 * call only records an id and a factory. The item objects are built later, once register has
 * attached ITEMS to the mod event bus and the item registry event fires. Armour comes in batches:
 * heroPiece and ironPiece make four-piece suits, a static block adds suits numbered 6 and up into
 * LEGION, and construct records tools in LANTERN_CONSTRUCTS. piecesOf, piece and isConstruct look
 * these items up again, and they resolve them only when the returned holders or suppliers are
 * read, which has to be after registration.
 */
package com.galriria.supesmod.registry;

import com.galriria.supesmod.item.HeroSuit;
import com.galriria.supesmod.item.HeroSuitItem;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.item.IronSuitItem;
import com.galriria.supesmod.power.Power;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Every item the mod adds. */
public final class GalririaItems {
    /**
     * The class holds only static members, so the private constructor keeps anyone from creating
     * an instance of it.
     */
    private GalririaItems() {
    }

    /**
     * This has to stay above every field that registers something. Static initialisers run top to
     * bottom, so if this came later, each heroPiece, ironPiece, construct and registerItem call
     * above it would see ITEMS as null and class initialisation would fail. The string is the
     * namespace, so a name such as "superman_boots" becomes the id galriria:superman_boots.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("galriria");

    // --- Captain America -------------------------------------------------
    public static final DeferredItem<HeroSuitItem> CAPTAIN_AMERICA_HELMET = heroPiece(
            "captain_america_helmet", GalririaArmorMaterials.CAPTAIN_AMERICA, ArmorItem.Type.HELMET,
            HeroSuit.CAPTAIN_AMERICA);
    /**
     * The four fields of a suit differ only in id and ArmorItem.Type. The material holder and the
     * HeroSuit constant have to match across the four pieces. piecesOf repeats these same fields
     * in helmet, chestplate, leggings, boots order, so a piece renamed or added here also has to
     * be changed in that method.
     */
    public static final DeferredItem<HeroSuitItem> CAPTAIN_AMERICA_CHESTPLATE = heroPiece(
            "captain_america_chestplate", GalririaArmorMaterials.CAPTAIN_AMERICA, ArmorItem.Type.CHESTPLATE,
            HeroSuit.CAPTAIN_AMERICA);
    public static final DeferredItem<HeroSuitItem> CAPTAIN_AMERICA_LEGGINGS = heroPiece(
            "captain_america_leggings", GalririaArmorMaterials.CAPTAIN_AMERICA, ArmorItem.Type.LEGGINGS,
            HeroSuit.CAPTAIN_AMERICA);
    public static final DeferredItem<HeroSuitItem> CAPTAIN_AMERICA_BOOTS = heroPiece(
            "captain_america_boots", GalririaArmorMaterials.CAPTAIN_AMERICA, ArmorItem.Type.BOOTS,
            HeroSuit.CAPTAIN_AMERICA);

    // --- Spider-Man ------------------------------------------------------
    public static final DeferredItem<HeroSuitItem> SPIDER_MAN_HELMET = heroPiece(
            "spider_man_helmet", GalririaArmorMaterials.SPIDER_MAN, ArmorItem.Type.HELMET, HeroSuit.SPIDER_MAN);
    /**
     * Each heroPiece call runs right away while the class initialises, but it only queues a
     * factory. The HeroSuitItem itself is built when the registry event fires. Reading
     * SPIDER_MAN_CHESTPLATE.get() before then cannot return an item.
     */
    public static final DeferredItem<HeroSuitItem> SPIDER_MAN_CHESTPLATE = heroPiece(
            "spider_man_chestplate", GalririaArmorMaterials.SPIDER_MAN, ArmorItem.Type.CHESTPLATE,
            HeroSuit.SPIDER_MAN);
    public static final DeferredItem<HeroSuitItem> SPIDER_MAN_LEGGINGS = heroPiece(
            "spider_man_leggings", GalririaArmorMaterials.SPIDER_MAN, ArmorItem.Type.LEGGINGS,
            HeroSuit.SPIDER_MAN);
    public static final DeferredItem<HeroSuitItem> SPIDER_MAN_BOOTS = heroPiece(
            "spider_man_boots", GalririaArmorMaterials.SPIDER_MAN, ArmorItem.Type.BOOTS,
            HeroSuit.SPIDER_MAN);

    // --- Superman --------------------------------------------------------
    public static final DeferredItem<HeroSuitItem> SUPERMAN_HELMET = heroPiece(
            "superman_helmet", GalririaArmorMaterials.SUPERMAN, ArmorItem.Type.HELMET, HeroSuit.SUPERMAN);
    /**
     * The names passed to heroPiece become resource-location paths. They have to stay lowercase
     * with underscores, because an uppercase letter or a space would be rejected when the id is
     * built.
     */
    public static final DeferredItem<HeroSuitItem> SUPERMAN_CHESTPLATE = heroPiece(
            "superman_chestplate", GalririaArmorMaterials.SUPERMAN, ArmorItem.Type.CHESTPLATE, HeroSuit.SUPERMAN);
    public static final DeferredItem<HeroSuitItem> SUPERMAN_LEGGINGS = heroPiece(
            "superman_leggings", GalririaArmorMaterials.SUPERMAN, ArmorItem.Type.LEGGINGS, HeroSuit.SUPERMAN);
    public static final DeferredItem<HeroSuitItem> SUPERMAN_BOOTS = heroPiece(
            "superman_boots", GalririaArmorMaterials.SUPERMAN, ArmorItem.Type.BOOTS, HeroSuit.SUPERMAN);

    // --- Supergirl -------------------------------------------------------
    public static final DeferredItem<HeroSuitItem> SUPERGIRL_HELMET = heroPiece(
            "supergirl_helmet", GalririaArmorMaterials.SUPERGIRL, ArmorItem.Type.HELMET, HeroSuit.SUPERGIRL);
    public static final DeferredItem<HeroSuitItem> SUPERGIRL_CHESTPLATE = heroPiece(
            "supergirl_chestplate", GalririaArmorMaterials.SUPERGIRL, ArmorItem.Type.CHESTPLATE, HeroSuit.SUPERGIRL);
    public static final DeferredItem<HeroSuitItem> SUPERGIRL_LEGGINGS = heroPiece(
            "supergirl_leggings", GalririaArmorMaterials.SUPERGIRL, ArmorItem.Type.LEGGINGS, HeroSuit.SUPERGIRL);
    public static final DeferredItem<HeroSuitItem> SUPERGIRL_BOOTS = heroPiece(
            "supergirl_boots", GalririaArmorMaterials.SUPERGIRL, ArmorItem.Type.BOOTS, HeroSuit.SUPERGIRL);

    // --- Fantastic Four --------------------------------------------------
    public static final DeferredItem<HeroSuitItem> FANTASTIC_FOUR_HELMET = heroPiece(
            "fantastic_four_helmet", GalririaArmorMaterials.FANTASTIC_FOUR, ArmorItem.Type.HELMET, HeroSuit.FANTASTIC_FOUR);
    /**
     * The FANTASTIC_FOUR pieces follow the same pattern. The material holder comes from
     * GalririaArmorMaterials and is passed along untouched, so the armour values of this suit live
     * there, not here.
     */
    public static final DeferredItem<HeroSuitItem> FANTASTIC_FOUR_CHESTPLATE = heroPiece(
            "fantastic_four_chestplate", GalririaArmorMaterials.FANTASTIC_FOUR, ArmorItem.Type.CHESTPLATE, HeroSuit.FANTASTIC_FOUR);
    public static final DeferredItem<HeroSuitItem> FANTASTIC_FOUR_LEGGINGS = heroPiece(
            "fantastic_four_leggings", GalririaArmorMaterials.FANTASTIC_FOUR, ArmorItem.Type.LEGGINGS, HeroSuit.FANTASTIC_FOUR);
    public static final DeferredItem<HeroSuitItem> FANTASTIC_FOUR_BOOTS = heroPiece(
            "fantastic_four_boots", GalririaArmorMaterials.FANTASTIC_FOUR, ArmorItem.Type.BOOTS, HeroSuit.FANTASTIC_FOUR);

    // --- Invincible ------------------------------------------------------
    public static final DeferredItem<HeroSuitItem> INVINCIBLE_HELMET = heroPiece(
            "invincible_helmet", GalririaArmorMaterials.INVINCIBLE, ArmorItem.Type.HELMET, HeroSuit.INVINCIBLE);
    public static final DeferredItem<HeroSuitItem> INVINCIBLE_CHESTPLATE = heroPiece(
            "invincible_chestplate", GalririaArmorMaterials.INVINCIBLE, ArmorItem.Type.CHESTPLATE, HeroSuit.INVINCIBLE);
    public static final DeferredItem<HeroSuitItem> INVINCIBLE_LEGGINGS = heroPiece(
            "invincible_leggings", GalririaArmorMaterials.INVINCIBLE, ArmorItem.Type.LEGGINGS, HeroSuit.INVINCIBLE);
    public static final DeferredItem<HeroSuitItem> INVINCIBLE_BOOTS = heroPiece(
            "invincible_boots", GalririaArmorMaterials.INVINCIBLE, ArmorItem.Type.BOOTS, HeroSuit.INVINCIBLE);

    // --- Wolverine -------------------------------------------------------
    public static final DeferredItem<HeroSuitItem> WOLVERINE_HELMET = heroPiece(
            "wolverine_helmet", GalririaArmorMaterials.WOLVERINE, ArmorItem.Type.HELMET, HeroSuit.WOLVERINE);
    public static final DeferredItem<HeroSuitItem> WOLVERINE_CHESTPLATE = heroPiece(
            "wolverine_chestplate", GalririaArmorMaterials.WOLVERINE, ArmorItem.Type.CHESTPLATE, HeroSuit.WOLVERINE);
    public static final DeferredItem<HeroSuitItem> WOLVERINE_LEGGINGS = heroPiece(
            "wolverine_leggings", GalririaArmorMaterials.WOLVERINE, ArmorItem.Type.LEGGINGS, HeroSuit.WOLVERINE);
    public static final DeferredItem<HeroSuitItem> WOLVERINE_BOOTS = heroPiece(
            "wolverine_boots", GalririaArmorMaterials.WOLVERINE, ArmorItem.Type.BOOTS, HeroSuit.WOLVERINE);

    // --- Batman ----------------------------------------------------------
    public static final DeferredItem<HeroSuitItem> BATMAN_HELMET = heroPiece(
            "batman_helmet", GalririaArmorMaterials.BATMAN, ArmorItem.Type.HELMET, HeroSuit.BATMAN);
    public static final DeferredItem<HeroSuitItem> BATMAN_CHESTPLATE = heroPiece(
            "batman_chestplate", GalririaArmorMaterials.BATMAN, ArmorItem.Type.CHESTPLATE, HeroSuit.BATMAN);
    public static final DeferredItem<HeroSuitItem> BATMAN_LEGGINGS = heroPiece(
            "batman_leggings", GalririaArmorMaterials.BATMAN, ArmorItem.Type.LEGGINGS, HeroSuit.BATMAN);
    public static final DeferredItem<HeroSuitItem> BATMAN_BOOTS = heroPiece(
            "batman_boots", GalririaArmorMaterials.BATMAN, ArmorItem.Type.BOOTS, HeroSuit.BATMAN);

    // --- Batman Beyond ---------------------------------------------------
    public static final DeferredItem<HeroSuitItem> BATMAN_BEYOND_HELMET = heroPiece(
            "batman_beyond_helmet", GalririaArmorMaterials.BATMAN_BEYOND, ArmorItem.Type.HELMET,
            HeroSuit.BATMAN_BEYOND);
    /**
     * The id strings of a suit share one prefix followed by the slot word. Keeping the
     * helmet/chestplate/leggings/boots suffixes the same across every suit keeps the ids
     * predictable.
     */
    public static final DeferredItem<HeroSuitItem> BATMAN_BEYOND_CHESTPLATE = heroPiece(
            "batman_beyond_chestplate", GalririaArmorMaterials.BATMAN_BEYOND, ArmorItem.Type.CHESTPLATE,
            HeroSuit.BATMAN_BEYOND);
    public static final DeferredItem<HeroSuitItem> BATMAN_BEYOND_LEGGINGS = heroPiece(
            "batman_beyond_leggings", GalririaArmorMaterials.BATMAN_BEYOND, ArmorItem.Type.LEGGINGS,
            HeroSuit.BATMAN_BEYOND);
    public static final DeferredItem<HeroSuitItem> BATMAN_BEYOND_BOOTS = heroPiece(
            "batman_beyond_boots", GalririaArmorMaterials.BATMAN_BEYOND, ArmorItem.Type.BOOTS,
            HeroSuit.BATMAN_BEYOND);

    /**
     * Shared factory for hero armour. It takes the id, the material holder, the slot and the
     * HeroSuit tag, and returns the DeferredItem that the field keeps.
     */
    private static DeferredItem<HeroSuitItem> heroPiece(String name,
            Holder<ArmorMaterial> material,
            ArmorItem.Type type, HeroSuit hero) {
        // The lambda captures material, type and hero, so each call gives a separate factory bound
        // to one piece. The factory runs only at registration, and it receives the Item.Properties
        // built here with stacksTo(1). Unlike ironPiece, these properties do not add
        // fireResistant, so hero pieces burn in fire and lava as normal items do.
        return ITEMS.registerItem(name,
                props -> new HeroSuitItem(material, type, hero, props),
                new Item.Properties().stacksTo(1));
    }

    /** The four pieces of a hero suit, helmet first. */
    public static List<DeferredItem<HeroSuitItem>> piecesOf(HeroSuit hero) {
        // The switch expression has no default, so it has to name every HeroSuit constant: a new
        // constant will not compile until it gets a case here. Each call builds a new immutable
        // List.of holding the four holders, for example BATMAN gives BATMAN_HELMET at index 0 and
        // BATMAN_BOOTS at index 3.
        return switch (hero) {
            case CAPTAIN_AMERICA -> List.of(CAPTAIN_AMERICA_HELMET, CAPTAIN_AMERICA_CHESTPLATE,
                    CAPTAIN_AMERICA_LEGGINGS, CAPTAIN_AMERICA_BOOTS);
            case SPIDER_MAN -> List.of(SPIDER_MAN_HELMET, SPIDER_MAN_CHESTPLATE,
                    SPIDER_MAN_LEGGINGS, SPIDER_MAN_BOOTS);
            case SUPERMAN -> List.of(SUPERMAN_HELMET, SUPERMAN_CHESTPLATE,
                    SUPERMAN_LEGGINGS, SUPERMAN_BOOTS);
            case SUPERGIRL -> List.of(SUPERGIRL_HELMET, SUPERGIRL_CHESTPLATE,
                    SUPERGIRL_LEGGINGS, SUPERGIRL_BOOTS);
            case FANTASTIC_FOUR -> List.of(FANTASTIC_FOUR_HELMET, FANTASTIC_FOUR_CHESTPLATE,
                    FANTASTIC_FOUR_LEGGINGS, FANTASTIC_FOUR_BOOTS);
            case INVINCIBLE -> List.of(INVINCIBLE_HELMET, INVINCIBLE_CHESTPLATE,
                    INVINCIBLE_LEGGINGS, INVINCIBLE_BOOTS);
            case WOLVERINE -> List.of(WOLVERINE_HELMET, WOLVERINE_CHESTPLATE,
                    WOLVERINE_LEGGINGS, WOLVERINE_BOOTS);
            case BATMAN -> List.of(BATMAN_HELMET, BATMAN_CHESTPLATE,
                    BATMAN_LEGGINGS, BATMAN_BOOTS);
            case BATMAN_BEYOND -> List.of(BATMAN_BEYOND_HELMET, BATMAN_BEYOND_CHESTPLATE,
                    BATMAN_BEYOND_LEGGINGS, BATMAN_BEYOND_BOOTS);
        };
    }

    // --- Iron Man: Marks I-V ---------------------------------------------
    public static final DeferredItem<IronSuitItem> MARK_1_HELMET = ironPiece(
            "mark_1_helmet", GalririaArmorMaterials.MARK_1, ArmorItem.Type.HELMET, com.galriria.supesmod.item.IronSuit.MARK_1);
    public static final DeferredItem<IronSuitItem> MARK_1_CHESTPLATE = ironPiece(
            "mark_1_chestplate", GalririaArmorMaterials.MARK_1, ArmorItem.Type.CHESTPLATE, com.galriria.supesmod.item.IronSuit.MARK_1);
    public static final DeferredItem<IronSuitItem> MARK_1_LEGGINGS = ironPiece(
            "mark_1_leggings", GalririaArmorMaterials.MARK_1, ArmorItem.Type.LEGGINGS, com.galriria.supesmod.item.IronSuit.MARK_1);
    public static final DeferredItem<IronSuitItem> MARK_1_BOOTS = ironPiece(
            "mark_1_boots", GalririaArmorMaterials.MARK_1, ArmorItem.Type.BOOTS, com.galriria.supesmod.item.IronSuit.MARK_1);
    public static final DeferredItem<IronSuitItem> MARK_2_HELMET = ironPiece(
            "mark_2_helmet", GalririaArmorMaterials.MARK_2, ArmorItem.Type.HELMET, com.galriria.supesmod.item.IronSuit.MARK_2);
    public static final DeferredItem<IronSuitItem> MARK_2_CHESTPLATE = ironPiece(
            "mark_2_chestplate", GalririaArmorMaterials.MARK_2, ArmorItem.Type.CHESTPLATE, com.galriria.supesmod.item.IronSuit.MARK_2);
    public static final DeferredItem<IronSuitItem> MARK_2_LEGGINGS = ironPiece(
            "mark_2_leggings", GalririaArmorMaterials.MARK_2, ArmorItem.Type.LEGGINGS, com.galriria.supesmod.item.IronSuit.MARK_2);
    public static final DeferredItem<IronSuitItem> MARK_2_BOOTS = ironPiece(
            "mark_2_boots", GalririaArmorMaterials.MARK_2, ArmorItem.Type.BOOTS, com.galriria.supesmod.item.IronSuit.MARK_2);
    public static final DeferredItem<IronSuitItem> MARK_4_HELMET = ironPiece(
            "mark_4_helmet", GalririaArmorMaterials.MARK_4, ArmorItem.Type.HELMET, com.galriria.supesmod.item.IronSuit.MARK_4);
    public static final DeferredItem<IronSuitItem> MARK_4_CHESTPLATE = ironPiece(
            "mark_4_chestplate", GalririaArmorMaterials.MARK_4, ArmorItem.Type.CHESTPLATE, com.galriria.supesmod.item.IronSuit.MARK_4);
    public static final DeferredItem<IronSuitItem> MARK_4_LEGGINGS = ironPiece(
            "mark_4_leggings", GalririaArmorMaterials.MARK_4, ArmorItem.Type.LEGGINGS, com.galriria.supesmod.item.IronSuit.MARK_4);
    public static final DeferredItem<IronSuitItem> MARK_4_BOOTS = ironPiece(
            "mark_4_boots", GalririaArmorMaterials.MARK_4, ArmorItem.Type.BOOTS, com.galriria.supesmod.item.IronSuit.MARK_4);
    public static final DeferredItem<IronSuitItem> MARK_5_HELMET = ironPiece(
            "mark_5_helmet", GalririaArmorMaterials.MARK_5, ArmorItem.Type.HELMET, com.galriria.supesmod.item.IronSuit.MARK_5);
    public static final DeferredItem<IronSuitItem> MARK_5_CHESTPLATE = ironPiece(
            "mark_5_chestplate", GalririaArmorMaterials.MARK_5, ArmorItem.Type.CHESTPLATE, com.galriria.supesmod.item.IronSuit.MARK_5);
    public static final DeferredItem<IronSuitItem> MARK_5_LEGGINGS = ironPiece(
            "mark_5_leggings", GalririaArmorMaterials.MARK_5, ArmorItem.Type.LEGGINGS, com.galriria.supesmod.item.IronSuit.MARK_5);
    public static final DeferredItem<IronSuitItem> MARK_5_BOOTS = ironPiece(
            "mark_5_boots", GalririaArmorMaterials.MARK_5, ArmorItem.Type.BOOTS, com.galriria.supesmod.item.IronSuit.MARK_5);
    /**
     * The field is typed as plain Item, so callers need a cast to reach anything specific to
     * MarkFiveCaseItem. MarkFiveCaseItem::new works as the factory because registerItem passes the
     * Item.Properties it gets as the single constructor argument. piece never returns this case,
     * since it only hands out armour.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> MARK_5_CASE = ITEMS.registerItem(
            "mark_5_case", com.galriria.supesmod.item.MarkFiveCaseItem::new,
            new Item.Properties().stacksTo(1).fireResistant());

    /**
     * MARK_3's four pieces are registered after the case item but use the same ironPiece factory,
     * so they get the same fire resistance and single-item stacks as the other marks.
     */
    public static final DeferredItem<IronSuitItem> MARK_3_HELMET = ironPiece(
            "mark_3_helmet", GalririaArmorMaterials.MARK_3, ArmorItem.Type.HELMET, com.galriria.supesmod.item.IronSuit.MARK_3);
    public static final DeferredItem<IronSuitItem> MARK_3_CHESTPLATE = ironPiece(
            "mark_3_chestplate", GalririaArmorMaterials.MARK_3, ArmorItem.Type.CHESTPLATE, com.galriria.supesmod.item.IronSuit.MARK_3);
    public static final DeferredItem<IronSuitItem> MARK_3_LEGGINGS = ironPiece(
            "mark_3_leggings", GalririaArmorMaterials.MARK_3, ArmorItem.Type.LEGGINGS, com.galriria.supesmod.item.IronSuit.MARK_3);
    public static final DeferredItem<IronSuitItem> MARK_3_BOOTS = ironPiece(
            "mark_3_boots", GalririaArmorMaterials.MARK_3, ArmorItem.Type.BOOTS, com.galriria.supesmod.item.IronSuit.MARK_3);

    /**
     * registerSimpleBlockItem takes the id path from the block holder and wraps the block in a
     * plain BlockItem with default properties. GalririaBlocks.STARK_WORKBENCH therefore has to be
     * a registered block holder, or no item id can be built from it.
     */
    public static final DeferredItem<BlockItem> STARK_WORKBENCH =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.STARK_WORKBENCH);

    /**
     * All three reactors share ArcReactorItem and differ only in the integer passed to its
     * constructor and, for the triangle, in fire resistance. The integers step up 20_000 × 6 =
     * 120_000 and then 120_000 × 4 = 480_000. No stacksTo is called here, so any stack limit has
     * to come from ArcReactorItem itself.
     */
    public static final DeferredItem<com.galriria.supesmod.item.ArcReactorItem> ARC_REACTOR_MK1 = ITEMS.registerItem(
            "arc_reactor_mk1", props -> new com.galriria.supesmod.item.ArcReactorItem(props, 20_000),
            new Item.Properties());

    /**
     * Same factory shape as ARC_REACTOR_MK1. The lambda closes over the literal, so every
     * arc_reactor item built from it carries 120_000.
     */
    public static final DeferredItem<com.galriria.supesmod.item.ArcReactorItem> ARC_REACTOR = ITEMS.registerItem(
            "arc_reactor", props -> new com.galriria.supesmod.item.ArcReactorItem(props, 120_000),
            new Item.Properties());

    /**
     * fireResistant is the only property beyond the defaults, so this reactor variant survives
     * fire and lava as a dropped item, while the other two do not.
     */
    public static final DeferredItem<com.galriria.supesmod.item.ArcReactorItem> ARC_REACTOR_TRIANGLE = ITEMS.registerItem(
            "arc_reactor_triangle", props -> new com.galriria.supesmod.item.ArcReactorItem(props, 480_000),
            new Item.Properties().fireResistant());

    /**
     * The DeferredItem is typed as Item, not EarpieceItem. Code that needs the subclass has to
     * cast the result of get().
     */
    public static final DeferredItem<net.minecraft.world.item.Item> EARPIECE = ITEMS.registerItem(
            "earpiece", com.galriria.supesmod.item.EarpieceItem::new,
            new Item.Properties().stacksTo(1));

    /**
     * BraceletItem::new gets stacksTo(1) properties. Like EARPIECE, the field exposes only the
     * Item type.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> COLANTOTTE_BRACELET = ITEMS.registerItem(
            "colantotte_bracelet", com.galriria.supesmod.item.BraceletItem::new,
            new Item.Properties().stacksTo(1));

    // Suits numbered 6 and up are registered in a loop, one map of pieces per suit.
    public static final java.util.Map<com.galriria.supesmod.item.IronSuit,
            java.util.Map<ArmorItem.Type, DeferredItem<IronSuitItem>>> LEGION =
            new java.util.EnumMap<>(com.galriria.supesmod.item.IronSuit.class);
    static {
        // names and types run in parallel: index i gives both the id suffix and the slot. Index 0
        // has to stay helmet, because the lex() check below skips the helmet by checking i == 0.
        String[] names = { "helmet", "chestplate", "leggings", "boots" };
        ArmorItem.Type[] types = { ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE,
                ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS };
        // values() goes through the IronSuit constants in declaration order, and each one numbered
        // 6 or more gets exactly one pieces map. LEGION is an EnumMap, so reading it back also
        // follows that enum order.
        for (com.galriria.supesmod.item.IronSuit made : com.galriria.supesmod.item.IronSuit.values()) {
            // Marks numbered below 6 are skipped because they already have fields declared above,
            // and piece reads those fields for any suit under 6.
            if (made.number() < 6) continue;
            // A new EnumMap is made for each suit, so the suits never share a map. It holds at
            // most one holder per ArmorItem.Type.
            java.util.Map<ArmorItem.Type, DeferredItem<IronSuitItem>> pieces =
                    new java.util.EnumMap<>(ArmorItem.Type.class);
            for (int i = 0; i < types.length; i++) {
                // For a lex() suit this leaves the map with three entries and no HELMET key. piece
                // then turns that missing key into Items.AIR.
                if (made.lex() && i == 0) continue; // Lex's suits have no helmet
                // types[i] is copied into a local so the lambda below can capture an effectively
                // final value, since i changes every pass and cannot be captured. made is the
                // enhanced-for variable and is fresh on each pass, so it can be captured as it is.
                ArmorItem.Type type = types[i];
                // GalririaArmorMaterials.LEGION.get(made) is looked up inside the factory, at
                // registration time, not while this loop runs. The id joins the suit id and the
                // suffix: if made.id() returned "mark_7", pass i = 1 would register
                // "mark_7_chestplate". These pieces get the same fireResistant, stacksTo(1)
                // properties as ironPiece uses.
                pieces.put(type, ITEMS.registerItem(made.id() + "_" + names[i],
                        props -> new IronSuitItem(GalririaArmorMaterials.LEGION.get(made), type, made, props),
                        new Item.Properties().fireResistant().stacksTo(1)));
            }
            // The map is stored only after its inner loop ends. From then on, piece can count on a
            // LEGION entry for every suit numbered 6 or more.
            LEGION.put(made, pieces);
        }
    }

    /**
     * The Iron Man counterpart of heroPiece. It differs only in the item class and in adding
     * fireResistant to the properties.
     */
    private static DeferredItem<IronSuitItem> ironPiece(String name,
            Holder<ArmorMaterial> material,
            ArmorItem.Type type, com.galriria.supesmod.item.IronSuit suit) {
        // Each call builds its own Item.Properties, so the fireResistant and stacksTo settings are
        // never shared or changed between pieces.
        return ITEMS.registerItem(name, props -> new IronSuitItem(material, type, suit, props),
                new Item.Properties().fireResistant().stacksTo(1));
    }

    /** One piece of an Iron Man suit; AIR when the suit has no such piece. */
    public static Supplier<Item> piece(IronSuit suit, ArmorItem.Type type) {
        // Suits numbered 6 and up live only in LEGION, not in named fields, so they are resolved
        // through the map. This uses the same threshold as the static block, so both sides agree
        // on which table holds a suit.
        if (suit.number() >= 6) {
            // The outer get is never null for these suits, because the static block added a map
            // for each constant with number() of 6 or more. Only the inner get can miss, when the
            // suit skipped that slot.
            DeferredItem<IronSuitItem> made = LEGION.get(suit).get(type);
            if (made == null) {
                // Returning a supplier of Items.AIR, not null, lets callers treat a missing slot
                // like an empty one. For example, a lex() suit asked for HELMET gives AIR.
                return () -> Items.AIR;
            }
            // A method reference delays the lookup until the supplier is called, so piece can be
            // called early. The supplier must not be called until items are registered.
            return made::get;
        }
        // The slot becomes an index: HELMET 0, CHESTPLATE 1, LEGGINGS 2, and any other type 3. For
        // example, LEGGINGS gives 2, which picks MARK_n_LEGGINGS from the list below.
        int at = type == ArmorItem.Type.HELMET ? 0
                : type == ArmorItem.Type.CHESTPLATE ? 1 : type == ArmorItem.Type.LEGGINGS ? 2 : 3;
        // The default arm covers MARK_4 and any other constant under 6 not named here, and those
        // get the Mark 4 pieces. A new list is built on each call.
        List<DeferredItem<IronSuitItem>> four = switch (suit) {
            case MARK_1 -> List.of(MARK_1_HELMET, MARK_1_CHESTPLATE, MARK_1_LEGGINGS, MARK_1_BOOTS);
            case MARK_2 -> List.of(MARK_2_HELMET, MARK_2_CHESTPLATE, MARK_2_LEGGINGS, MARK_2_BOOTS);
            case MARK_3 -> List.of(MARK_3_HELMET, MARK_3_CHESTPLATE, MARK_3_LEGGINGS, MARK_3_BOOTS);
            case MARK_5 -> List.of(MARK_5_HELMET, MARK_5_CHESTPLATE, MARK_5_LEGGINGS, MARK_5_BOOTS);
            default -> List.of(MARK_4_HELMET, MARK_4_CHESTPLATE, MARK_4_LEGGINGS, MARK_4_BOOTS);
        };
        // at is always 0 to 3 and each list has four entries, so get(at) cannot go out of bounds.
        DeferredItem<IronSuitItem> made = four.get(at);
        return made::get;
    }

    // --- Block items -----------------------------------------------------
    public static final DeferredItem<BlockItem> COAL_GENERATOR =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.COAL_GENERATOR);
    /**
     * Like STARK_WORKBENCH, each block item below takes its id path from its GalririaBlocks holder
     * and uses default properties. A block renamed there renames its item too.
     */
    public static final DeferredItem<BlockItem> CHARGER =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.CHARGER);
    public static final DeferredItem<BlockItem> CENTRIFUGE =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.CENTRIFUGE);
    public static final DeferredItem<BlockItem> MIXER =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.MIXER);
    public static final DeferredItem<BlockItem> DNA_ANALYSER =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.DNA_ANALYSER);
    public static final DeferredItem<BlockItem> HEART_SHAPED_HERB =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.HEART_SHAPED_HERB);
    public static final DeferredItem<BlockItem> GAMMA_BOMB =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.GAMMA_BOMB);

    /**
     * SYMBIOTE_METEOR is registered the same way. An item form exists only for blocks listed here.
     */
    public static final DeferredItem<BlockItem> SYMBIOTE_METEOR =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.SYMBIOTE_METEOR);

    /**
     * The chamber, tailor, cradle, stand and accelerator items below follow the same one-line
     * pattern and add no properties.
     */
    public static final DeferredItem<BlockItem> QUIRK_CHAMBER =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.QUIRK_CHAMBER);
    public static final DeferredItem<BlockItem> SUIT_TAILOR =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.SUIT_TAILOR);
    public static final DeferredItem<BlockItem> SUIT_CRADLE =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.SUIT_CRADLE);
    public static final DeferredItem<BlockItem> SUIT_STAND =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.SUIT_STAND);
    public static final DeferredItem<BlockItem> GENETIC_CHAMBER =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.GENETIC_CHAMBER);
    public static final DeferredItem<BlockItem> XGENE_CHAMBER =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.XGENE_CHAMBER);
    public static final DeferredItem<BlockItem> PARTICLE_ACCELERATOR =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.PARTICLE_ACCELERATOR);

    /**
     * Unlike most special items here, the container stacks to 16 rather than 1.
     */
    public static final DeferredItem<com.galriria.supesmod.item.SymbioteContainerItem> SYMBIOTE_CONTAINER =
            ITEMS.registerItem("symbiote_container", com.galriria.supesmod.item.SymbioteContainerItem::new,
                    new Item.Properties().stacksTo(16));

    /**
     * LanternRingItem gets single-item stacks. The construct tools further down are separate
     * items, tracked in LANTERN_CONSTRUCTS.
     */
    public static final DeferredItem<com.galriria.supesmod.item.LanternRingItem> LANTERN_RING =
            ITEMS.registerItem("lantern_ring", com.galriria.supesmod.item.LanternRingItem::new,
                    new Item.Properties().stacksTo(1));

    /**
     * Single-stack item built by PowerBatteryItem's properties constructor.
     */
    public static final DeferredItem<com.galriria.supesmod.item.PowerBatteryItem> POWER_BATTERY =
            ITEMS.registerItem("power_battery", com.galriria.supesmod.item.PowerBatteryItem::new,
                    new Item.Properties().stacksTo(1));

    // --- Lantern constructs ----------------------------------------------
    private static final net.minecraft.world.item.Tier T =
            net.minecraft.world.item.Tiers.IRON;

    /**
     * The list has to be declared above the first construct call: each construct adds to it while
     * the class initialises, and an uninitialised list would be null there. It ends up holding the
     * six construct holders in declaration order.
     */
    public static final java.util.List<DeferredItem<? extends net.minecraft.world.item.Item>>
            LANTERN_CONSTRUCTS = new java.util.ArrayList<>();

    /**
     * Registers like registerItem, and also records the holder so isConstruct can recognise the
     * item. A construct item made with plain ITEMS.registerItem would not be recognised.
     */
    private static <I extends net.minecraft.world.item.Item> DeferredItem<I> construct(String name,
            java.util.function.Function<Item.Properties, I> factory, Item.Properties props) {
        DeferredItem<I> item = ITEMS.registerItem(name, factory, props);
        LANTERN_CONSTRUCTS.add(item);
        return item;
    }

    /**
     * Linear scan over the six constructs. Each c.get() resolves a registered item, so this may
     * only be called after registration. An empty stack holds AIR, which matches none of them, so
     * it returns false.
     */
    public static boolean isConstruct(net.minecraft.world.item.ItemStack stack) {
        for (DeferredItem<? extends net.minecraft.world.item.Item> c : LANTERN_CONSTRUCTS) {
            if (stack.is(c.get())) return true;
        }
        return false;
    }

    /**
     * createAttributes adds the tier bonus to the damage argument. Iron's bonus of 2 gives a
     * modifier of 3 + 2 = 5, so with the base of 1 a hit deals 6. Speed is 4 − 2.4 = 1.6 swings a
     * second.
     */
    public static final DeferredItem<net.minecraft.world.item.SwordItem> LANTERN_SWORD =
            construct("lantern_sword", p -> new net.minecraft.world.item.SwordItem(T, p),
                    new Item.Properties().attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(T, 3, -2.4f)));
    /**
     * Damage modifier 1 + 2 = 3, so 4 per hit. Speed 4 − 2.8 = 1.2.
     */
    public static final DeferredItem<net.minecraft.world.item.PickaxeItem> LANTERN_PICKAXE =
            construct("lantern_pickaxe", p -> new net.minecraft.world.item.PickaxeItem(T, p),
                    new Item.Properties().attributes(
                            net.minecraft.world.item.PickaxeItem.createAttributes(T, 1f, -2.8f)));
    /**
     * Damage 6 + 2 = 8, so 9 per hit. Speed 4 − 3.1 = 0.9.
     */
    public static final DeferredItem<net.minecraft.world.item.AxeItem> LANTERN_AXE =
            construct("lantern_axe", p -> new net.minecraft.world.item.AxeItem(T, p),
                    new Item.Properties().attributes(
                            net.minecraft.world.item.AxeItem.createAttributes(T, 6f, -3.1f)));
    /**
     * Damage 1.5 + 2 = 3.5, so 4.5 per hit. Speed 4 − 3 = 1.
     */
    public static final DeferredItem<net.minecraft.world.item.ShovelItem> LANTERN_SHOVEL =
            construct("lantern_shovel", p -> new net.minecraft.world.item.ShovelItem(T, p),
                    new Item.Properties().attributes(
                            net.minecraft.world.item.ShovelItem.createAttributes(T, 1.5f, -3f)));
    /**
     * Damage −2 + 2 = 0, so the base 1 per hit. Speed 4 − 1 = 3.
     */
    public static final DeferredItem<net.minecraft.world.item.HoeItem> LANTERN_HOE =
            construct("lantern_hoe", p -> new net.minecraft.world.item.HoeItem(T, p),
                    new Item.Properties().attributes(
                            net.minecraft.world.item.HoeItem.createAttributes(T, -2f, -1f)));
    /**
     * The shield has no tier, so only a durability of 336 is set, the same as the vanilla shield.
     * Because it goes through construct, isConstruct also returns true for it.
     */
    public static final DeferredItem<net.minecraft.world.item.ShieldItem> LANTERN_SHIELD =
            construct("lantern_shield", net.minecraft.world.item.ShieldItem::new,
                    new Item.Properties().durability(336));

    // --- Hellfire tools --------------------------------------------------
    private static final net.minecraft.world.item.Tier HF =
            net.minecraft.world.item.Tiers.IRON;
    /**
     * HF is also Tiers.IRON, so the numbers match the lantern set apart from the arguments. Here 4
     * + 2 = 6, so 7 per hit at speed 1.6. All hellfire tools also add stacksTo(1) and
     * fireResistant.
     */
    public static final DeferredItem<net.minecraft.world.item.SwordItem> HELLFIRE_SWORD =
            ITEMS.registerItem("hellfire_sword", p -> new net.minecraft.world.item.SwordItem(HF, p),
                    new Item.Properties().stacksTo(1).fireResistant().attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(HF, 4, -2.4f)));
    /**
     * Damage 1.5 + 2 = 3.5, so 4.5 per hit. Speed 1.2.
     */
    public static final DeferredItem<net.minecraft.world.item.PickaxeItem> HELLFIRE_PICKAXE =
            ITEMS.registerItem("hellfire_pickaxe", p -> new net.minecraft.world.item.PickaxeItem(HF, p),
                    new Item.Properties().stacksTo(1).fireResistant().attributes(
                            net.minecraft.world.item.PickaxeItem.createAttributes(HF, 1.5f, -2.8f)));
    /**
     * Damage 6.5 + 2 = 8.5, so 9.5 per hit. Speed 0.9.
     */
    public static final DeferredItem<net.minecraft.world.item.AxeItem> HELLFIRE_AXE =
            ITEMS.registerItem("hellfire_axe", p -> new net.minecraft.world.item.AxeItem(HF, p),
                    new Item.Properties().stacksTo(1).fireResistant().attributes(
                            net.minecraft.world.item.AxeItem.createAttributes(HF, 6.5f, -3.1f)));
    /**
     * The same damage and speed arguments as LANTERN_SHOVEL: 4.5 per hit at speed 1.
     */
    public static final DeferredItem<net.minecraft.world.item.ShovelItem> HELLFIRE_SHOVEL =
            ITEMS.registerItem("hellfire_shovel", p -> new net.minecraft.world.item.ShovelItem(HF, p),
                    new Item.Properties().stacksTo(1).fireResistant().attributes(
                            net.minecraft.world.item.ShovelItem.createAttributes(HF, 1.5f, -3f)));
    /**
     * The same as LANTERN_HOE: 1 per hit at speed 3. The item is fire resistant.
     */
    public static final DeferredItem<net.minecraft.world.item.HoeItem> HELLFIRE_HOE =
            ITEMS.registerItem("hellfire_hoe", p -> new net.minecraft.world.item.HoeItem(HF, p),
                    new Item.Properties().stacksTo(1).fireResistant().attributes(
                            net.minecraft.world.item.HoeItem.createAttributes(HF, -2f, -1f)));

    /**
     * registerSimpleItem builds a plain Item, so this fossil has no behaviour of its own beyond
     * its properties.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> KRYPTONIAN_FOSSIL =
            ITEMS.registerSimpleItem("kryptonian_fossil", new Item.Properties());
    public static final DeferredItem<net.minecraft.world.item.Item> ANALYSED_KRYPTONIAN_DNA =
            ITEMS.registerSimpleItem("analysed_kryptonian_dna", new Item.Properties());
    /**
     * PowerGrantItem is given the Power it grants and a third argument. This item passes null
     * there, while HEART_BREW passes Items.BOWL.
     */
    public static final DeferredItem<com.galriria.supesmod.item.PowerGrantItem> KRYPTONIAN_INJECTION =
            ITEMS.registerItem("kryptonian_injection",
                    props -> new com.galriria.supesmod.item.PowerGrantItem(props, Power.KRYPTONIAN, null),
                    new Item.Properties().stacksTo(1));
    /**
     * CodexItem built with single-item stacks.
     */
    public static final DeferredItem<com.galriria.supesmod.item.CodexItem> HERO_CODEX =
            ITEMS.registerItem("hero_codex", com.galriria.supesmod.item.CodexItem::new,
                    new Item.Properties().stacksTo(1));
    public static final DeferredItem<net.minecraft.world.item.Item> VILTRUMITE_FOSSIL =
            ITEMS.registerSimpleItem("viltrumite_fossil", new Item.Properties());
    public static final DeferredItem<net.minecraft.world.item.Item> ANALYSED_VILTRUMITE_DNA =
            ITEMS.registerSimpleItem("analysed_viltrumite_dna", new Item.Properties());
    /**
     * Like KRYPTONIAN_INJECTION, but with Power.VILTRUMITE.
     */
    public static final DeferredItem<com.galriria.supesmod.item.PowerGrantItem> VILTRUMITE_INJECTION =
            ITEMS.registerItem("viltrumite_injection",
                    props -> new com.galriria.supesmod.item.PowerGrantItem(props, Power.VILTRUMITE, null),
                    new Item.Properties().stacksTo(1));
    /**
     * Uses the four-argument PowerGrantItem constructor. The trailing string "pure" is the only
     * thing that separates it from VILTRUMITE_INJECTION.
     */
    public static final DeferredItem<com.galriria.supesmod.item.PowerGrantItem> PURE_VILTRUMITE_SERUM =
            ITEMS.registerItem("pure_viltrumite_serum",
                    props -> new com.galriria.supesmod.item.PowerGrantItem(props, Power.VILTRUMITE, null, "pure"),
                    new Item.Properties().stacksTo(1));
    /**
     * Same as PURE_VILTRUMITE_SERUM, but with "hybrid" as the trailing string.
     */
    public static final DeferredItem<com.galriria.supesmod.item.PowerGrantItem> HYBRID_VILTRUMITE_SERUM =
            ITEMS.registerItem("hybrid_viltrumite_serum",
                    props -> new com.galriria.supesmod.item.PowerGrantItem(props, Power.VILTRUMITE, null, "hybrid"),
                    new Item.Properties().stacksTo(1));

    /**
     * A plain item that stacks to 16.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> HUMAN_BLOOD_VIAL =
            ITEMS.registerSimpleItem("human_blood_vial", new Item.Properties().stacksTo(16));
    /**
     * SpinalSyringeItem keeps the default properties, since no stacksTo is called here.
     */
    public static final DeferredItem<com.galriria.supesmod.item.SpinalSyringeItem> SPINAL_SYRINGE =
            ITEMS.registerItem("spinal_syringe", com.galriria.supesmod.item.SpinalSyringeItem::new,
                    new Item.Properties());
    public static final DeferredItem<net.minecraft.world.item.Item> KRYPTONITE_SHARD =
            ITEMS.registerSimpleItem("kryptonite_shard", new Item.Properties());
    /**
     * Tiers.DIAMOND adds a bonus of 3, so 3 + 3 = 6 and, with the base of 1, 7 per hit at speed
     * 1.6. The same tier goes both to the SwordItem and to createAttributes, and the two must
     * agree.
     */
    public static final DeferredItem<net.minecraft.world.item.SwordItem> KRYPTONITE_SWORD =
            ITEMS.registerItem("kryptonite_sword",
                    p -> new net.minecraft.world.item.SwordItem(
                            net.minecraft.world.item.Tiers.DIAMOND, p),
                    new Item.Properties().attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(
                                    net.minecraft.world.item.Tiers.DIAMOND, 3, -2.4f)));

    /**
     * KryptoniteRingItem with single-item stacks.
     */
    public static final DeferredItem<com.galriria.supesmod.item.KryptoniteRingItem> KRYPTONITE_RING =
            ITEMS.registerItem("kryptonite_ring", com.galriria.supesmod.item.KryptoniteRingItem::new,
                    new Item.Properties().stacksTo(1));
    /**
     * Ore and storage block items reuse their blocks' id paths like the other simple block items.
     */
    public static final DeferredItem<BlockItem> KRYPTONITE_ORE =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.KRYPTONITE_ORE);
    public static final DeferredItem<BlockItem> KRYPTONITE_BLOCK =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.KRYPTONITE_BLOCK);

    /**
     * The isotope is a plain item capped at one per stack.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> UNSTABLE_ISOTOPE =
            ITEMS.registerSimpleItem("unstable_isotope", new Item.Properties().stacksTo(1));

    // --- Atlantean gear --------------------------------------------------
    public static final DeferredItem<com.galriria.supesmod.item.AtlanteanEmblemItem>
            ATLANTEAN_EMBLEM = ITEMS.registerItem("atlantean_emblem",
            com.galriria.supesmod.item.AtlanteanEmblemItem::new,
            new Item.Properties().stacksTo(1).rarity(net.minecraft.world.item.Rarity.EPIC));
    /**
     * durability(2500) also limits the stack to one. The TOOL component comes from the vanilla
     * trident's createToolProperties, and the attributes come from
     * AtlanteanTridentItem.createAttributes, which is called once while this class initialises.
     */
    public static final DeferredItem<com.galriria.supesmod.item.AtlanteanTridentItem>
            ATLANTEAN_TRIDENT = ITEMS.registerItem("atlantean_trident",
            com.galriria.supesmod.item.AtlanteanTridentItem::new, new Item.Properties()
                    .durability(2500)
                    .rarity(net.minecraft.world.item.Rarity.EPIC)
                    .attributes(com.galriria.supesmod.item.AtlanteanTridentItem.createAttributes())
                    .component(net.minecraft.core.component.DataComponents.TOOL,
                            net.minecraft.world.item.TridentItem.createToolProperties()));
    /**
     * Default properties, so UNSTABLE_PLASM's item is not fire resistant.
     */
    public static final DeferredItem<BlockItem> UNSTABLE_PLASM =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.UNSTABLE_PLASM);

    /**
     * Simple block item for KREE_ENERGY_CORE.
     */
    public static final DeferredItem<BlockItem> KREE_ENERGY_CORE =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.KREE_ENERGY_CORE);

    /**
     * Necklace built with default properties, since no stack limit is set here.
     */
    public static final DeferredItem<com.galriria.supesmod.item.BlackPantherNecklaceItem>
            BLACK_PANTHER_NECKLACE = ITEMS.registerItem("black_panther_necklace",
            com.galriria.supesmod.item.BlackPantherNecklaceItem::new, new Item.Properties());

    /**
     * The Tier comes from VibraniumTier.INSTANCE. It has to be declared above the vibranium tools,
     * which read it while the class initialises.
     */
    private static final net.minecraft.world.item.Tier VB =
            com.galriria.supesmod.item.VibraniumTier.INSTANCE;

    /**
     * Plain item, the raw form for the vibranium set.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> RAW_VIBRANIUM =
            ITEMS.registerSimpleItem("raw_vibranium", new Item.Properties());
    /**
     * The overload without properties gives default Item.Properties.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> PLAYING_CARD =
            ITEMS.registerSimpleItem("playing_card");
    /**
     * The fire-resistant ingot has a fire-resistant block to match, set through the overload below
     * that takes properties.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> ADAMANTIUM_INGOT =
            ITEMS.registerSimpleItem("adamantium_ingot", new Item.Properties().fireResistant());
    /**
     * Passes its own Item.Properties so the block item is fire resistant, which the one-argument
     * overload would not give.
     */
    public static final DeferredItem<BlockItem> ADAMANTIUM_BLOCK =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.ADAMANTIUM_BLOCK,
                    new Item.Properties().fireResistant());
    /**
     * The tank uses the plain overload and so is not fire resistant.
     */
    public static final DeferredItem<BlockItem> ADAMANTIUM_TANK =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.ADAMANTIUM_TANK);
    /**
     * Vibranium ingot, ore and block follow the same simple patterns as the adamantium ones.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> VIBRANIUM_INGOT =
            ITEMS.registerSimpleItem("vibranium_ingot", new Item.Properties());
    public static final DeferredItem<BlockItem> VIBRANIUM_ORE =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.VIBRANIUM_ORE);
    public static final DeferredItem<BlockItem> VIBRANIUM_BLOCK =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.VIBRANIUM_BLOCK);
    /**
     * Raw uru, ingot, two ores and a block, each with default properties.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> RAW_URU =
            ITEMS.registerSimpleItem("raw_uru", new Item.Properties());
    public static final DeferredItem<net.minecraft.world.item.Item> URU_INGOT =
            ITEMS.registerSimpleItem("uru_ingot", new Item.Properties());
    public static final DeferredItem<BlockItem> URU_ORE =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.URU_ORE);
    public static final DeferredItem<BlockItem> DEEPSLATE_URU_ORE =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.DEEPSLATE_URU_ORE);
    public static final DeferredItem<BlockItem> URU_BLOCK =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.URU_BLOCK);
    /**
     * All four vibranium shields share VibraniumShieldItem. They differ only in id and rarity,
     * RARE here and EPIC for the three named shields.
     */
    public static final DeferredItem<com.galriria.supesmod.item.VibraniumShieldItem>
            VIBRANIUM_SHIELD = ITEMS.registerItem("vibranium_shield",
            com.galriria.supesmod.item.VibraniumShieldItem::new,
            new Item.Properties().stacksTo(1).fireResistant()
                    .rarity(net.minecraft.world.item.Rarity.RARE));

    // --- Named shields ---------------------------------------------------
    public static final DeferredItem<com.galriria.supesmod.item.VibraniumShieldItem>
            CAPTAIN_SHIELD = ITEMS.registerItem("captain_shield",
            com.galriria.supesmod.item.VibraniumShieldItem::new,
            new Item.Properties().stacksTo(1).fireResistant()
                    .rarity(net.minecraft.world.item.Rarity.EPIC));
    /**
     * Same class and properties as CAPTAIN_SHIELD. Only the id sets it apart.
     */
    public static final DeferredItem<com.galriria.supesmod.item.VibraniumShieldItem>
            STEALTH_SHIELD = ITEMS.registerItem("stealth_shield",
            com.galriria.supesmod.item.VibraniumShieldItem::new,
            new Item.Properties().stacksTo(1).fireResistant()
                    .rarity(net.minecraft.world.item.Rarity.EPIC));
    /**
     * Same class and properties as CAPTAIN_SHIELD, registered under its own id.
     */
    public static final DeferredItem<com.galriria.supesmod.item.VibraniumShieldItem>
            US_AGENT_SHIELD = ITEMS.registerItem("us_agent_shield",
            com.galriria.supesmod.item.VibraniumShieldItem::new,
            new Item.Properties().stacksTo(1).fireResistant()
                    .rarity(net.minecraft.world.item.Rarity.EPIC));
    /**
     * WebWingsItem with single-item stacks.
     */
    public static final DeferredItem<com.galriria.supesmod.item.WebWingsItem> WEB_WINGS =
            ITEMS.registerItem("web_wings", com.galriria.supesmod.item.WebWingsItem::new,
                    new Item.Properties().stacksTo(1));
    /**
     * VB's attack bonus is defined in VibraniumTier, so the final damage is 3 + that bonus + 1.
     * Speed is 4 − 2.4 = 1.6.
     */
    public static final DeferredItem<net.minecraft.world.item.SwordItem> VIBRANIUM_SWORD =
            ITEMS.registerItem("vibranium_sword",
                    p -> new net.minecraft.world.item.SwordItem(VB, p),
                    new Item.Properties().attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(VB, 3, -2.4f)));
    /**
     * Damage is 1 + VB's bonus + 1. Speed 4 − 2.8 = 1.2.
     */
    public static final DeferredItem<net.minecraft.world.item.PickaxeItem> VIBRANIUM_PICKAXE =
            ITEMS.registerItem("vibranium_pickaxe",
                    p -> new net.minecraft.world.item.PickaxeItem(VB, p),
                    new Item.Properties().attributes(
                            net.minecraft.world.item.PickaxeItem.createAttributes(VB, 1f, -2.8f)));
    /**
     * Damage is 5 + VB's bonus + 1. Speed 4 − 3 = 1.
     */
    public static final DeferredItem<net.minecraft.world.item.AxeItem> VIBRANIUM_AXE =
            ITEMS.registerItem("vibranium_axe",
                    p -> new net.minecraft.world.item.AxeItem(VB, p),
                    new Item.Properties().attributes(
                            net.minecraft.world.item.AxeItem.createAttributes(VB, 5f, -3f)));
    /**
     * Damage is 1.5 + VB's bonus + 1. Speed 4 − 3 = 1.
     */
    public static final DeferredItem<net.minecraft.world.item.ShovelItem> VIBRANIUM_SHOVEL =
            ITEMS.registerItem("vibranium_shovel",
                    p -> new net.minecraft.world.item.ShovelItem(VB, p),
                    new Item.Properties().attributes(
                            net.minecraft.world.item.ShovelItem.createAttributes(VB, 1.5f, -3f)));
    /**
     * Speed 4 + 0 = 4. The damage argument of −4 lowers the modifier below VB's bonus.
     */
    public static final DeferredItem<net.minecraft.world.item.HoeItem> VIBRANIUM_HOE =
            ITEMS.registerItem("vibranium_hoe",
                    p -> new net.minecraft.world.item.HoeItem(VB, p),
                    new Item.Properties().attributes(
                            net.minecraft.world.item.HoeItem.createAttributes(VB, -4f, 0f)));

    /**
     * The block is fetched inside the factory, not while the class initialises, because
     * GalririaBlocks.MJOLNIR is bound only once blocks are registered, and blocks register before
     * items. Using registerItem gives the item its own id, "mjolnir_block", rather than the
     * block's id.
     */
    public static final DeferredItem<BlockItem> MJOLNIR_BLOCK =
            ITEMS.registerItem("mjolnir_block",
                    p -> new BlockItem(GalririaBlocks.MJOLNIR.get(), p),
                    new Item.Properties());

    /**
     * ContractItem with single-item stacks and RARE rarity.
     */
    public static final DeferredItem<com.galriria.supesmod.item.ContractItem> CONTRACT =
            ITEMS.registerItem("contract",
                    com.galriria.supesmod.item.ContractItem::new,
                    new Item.Properties().stacksTo(1)
                            .rarity(net.minecraft.world.item.Rarity.RARE));

    /**
     * The modifiers are set by hand, not through a Tier. Both use the vanilla base ids and
     * ADD_VALUE in the main hand only: 1 + 7 = 8 damage per hit, and 4 − 2.8 = 1.2 swings a
     * second. STORMBREAKER below uses the same shape with 1 + 12 = 13 damage and 4 − 3 = 1 speed.
     */
    public static final DeferredItem<com.galriria.supesmod.item.MjolnirItem> MJOLNIR =
            ITEMS.registerItem("mjolnir",
                    com.galriria.supesmod.item.MjolnirItem::new,
                    new Item.Properties()
                            .stacksTo(1)
                            .fireResistant()
                            .rarity(net.minecraft.world.item.Rarity.EPIC)
                            .attributes(net.minecraft.world.item.component.ItemAttributeModifiers.builder()
                                    .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE,
                                            new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                                                    net.minecraft.world.item.Item.BASE_ATTACK_DAMAGE_ID, 7.0D,
                                                    net.minecraft.world.entity.ai.attributes.AttributeModifier
                                                            .Operation.ADD_VALUE),
                                            net.minecraft.world.entity.EquipmentSlotGroup.MAINHAND)
                                    .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED,
                                            new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                                                    net.minecraft.world.item.Item.BASE_ATTACK_SPEED_ID, -2.8D,
                                                    net.minecraft.world.entity.ai.attributes.AttributeModifier
                                                            .Operation.ADD_VALUE),
                                            net.minecraft.world.entity.EquipmentSlotGroup.MAINHAND)
                                    .build()));

    // --- Thor: Stormbreaker ----------------------------------------------
    public static final DeferredItem<com.galriria.supesmod.item.StormbreakerItem> STORMBREAKER =
            ITEMS.registerItem("stormbreaker", com.galriria.supesmod.item.StormbreakerItem::new,
                    new Item.Properties()
                            .stacksTo(1)
                            .fireResistant()
                            .rarity(net.minecraft.world.item.Rarity.EPIC)
                            .attributes(net.minecraft.world.item.component.ItemAttributeModifiers.builder()
                                    .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE,
                                            new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                                                    net.minecraft.world.item.Item.BASE_ATTACK_DAMAGE_ID, 12.0D,
                                                    net.minecraft.world.entity.ai.attributes.AttributeModifier
                                                            .Operation.ADD_VALUE),
                                            net.minecraft.world.entity.EquipmentSlotGroup.MAINHAND)
                                    .add(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED,
                                            new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                                                    net.minecraft.world.item.Item.BASE_ATTACK_SPEED_ID, -3.0D,
                                                    net.minecraft.world.entity.ai.attributes.AttributeModifier
                                                            .Operation.ADD_VALUE),
                                            net.minecraft.world.entity.EquipmentSlotGroup.MAINHAND)
                                    .build()));

    /**
     * GeneticScannerItem with default properties.
     */
    public static final DeferredItem<com.galriria.supesmod.item.GeneticScannerItem> GENETIC_STABILITY_SCANNER =
            ITEMS.registerItem("genetic_stability_scanner", com.galriria.supesmod.item.GeneticScannerItem::new,
                    new Item.Properties());

    /**
     * The basic injection stacks to 16, unlike the single-use serums that follow.
     */
    public static final DeferredItem<com.galriria.supesmod.item.BasicInjectionItem> BASIC_INJECTION =
            ITEMS.registerItem("basic_injection", com.galriria.supesmod.item.BasicInjectionItem::new,
                    new Item.Properties().stacksTo(16));
    /**
     * Grants Power.SUPER_SOLDIER, with null as the third argument.
     */
    public static final DeferredItem<com.galriria.supesmod.item.PowerGrantItem> SUPER_SOLDIER_SERUM =
            ITEMS.registerItem("super_soldier_serum",
                    props -> new com.galriria.supesmod.item.PowerGrantItem(props, Power.SUPER_SOLDIER, null),
                    new Item.Properties().stacksTo(1));
    /**
     * The only PowerGrantItem here given Items.BOWL as the third argument, where the others pass
     * null.
     */
    public static final DeferredItem<com.galriria.supesmod.item.PowerGrantItem> HEART_BREW =
            ITEMS.registerItem("heart_brew",
                    props -> new com.galriria.supesmod.item.PowerGrantItem(props, Power.HEART_HERB,
                            net.minecraft.world.item.Items.BOWL),
                    new Item.Properties().stacksTo(1));
    /**
     * Despite the field name, this grants Power.SENTRY, not SUPER_SOLDIER. It is marked EPIC.
     */
    public static final DeferredItem<com.galriria.supesmod.item.PowerGrantItem> ENHANCED_SUPER_SOLDIER_SERUM =
            ITEMS.registerItem("enhanced_super_soldier_serum",
                    props -> new com.galriria.supesmod.item.PowerGrantItem(props, Power.SENTRY, null),
                    new Item.Properties().stacksTo(1).rarity(net.minecraft.world.item.Rarity.EPIC));

    /**
     * BottleOfCosmicEnergyItem stacks to 16.
     */
    public static final DeferredItem<com.galriria.supesmod.item.BottleOfCosmicEnergyItem> BOTTLE_OF_COSMIC_ENERGY =
            ITEMS.registerItem("bottle_of_cosmic_energy", com.galriria.supesmod.item.BottleOfCosmicEnergyItem::new,
                    new Item.Properties().stacksTo(16));

    /**
     * GammaPotionItem stacks to 16.
     */
    public static final DeferredItem<com.galriria.supesmod.item.GammaPotionItem> GAMMA_POTION =
            ITEMS.registerItem("gamma_potion", com.galriria.supesmod.item.GammaPotionItem::new,
                    new Item.Properties().stacksTo(16));

    /**
     * Item::new as the factory does the same as registerSimpleItem, but with explicit properties:
     * 16 per stack and RARE.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> DARK_MATTER_SAMPLE =
            ITEMS.registerItem("dark_matter_sample", net.minecraft.world.item.Item::new,
                    new Item.Properties().stacksTo(16).rarity(net.minecraft.world.item.Rarity.RARE));

    /**
     * DeferredSpawnEggItem takes the entity holder itself, not a resolved EntityType, so it can be
     * built before the entity lookup is ready. The two hex ints are the egg's base and spot
     * colours.
     */
    public static final DeferredItem<net.neoforged.neoforge.common.DeferredSpawnEggItem>
            IRRADIATED_SPIDER_SPAWN_EGG = ITEMS.registerItem("irradiated_spider_spawn_egg",
                    props -> new net.neoforged.neoforge.common.DeferredSpawnEggItem(
                            GalririaEntities.IRRADIATED_SPIDER, 0x3B4A24, 0x8CE04A, props),
                    new Item.Properties());

    // --- The six Infinity Stones -----------------------------------------
    public static final DeferredItem<net.minecraft.world.item.Item> SPACE_STONE =
            ITEMS.registerItem("space_stone", net.minecraft.world.item.Item::new, stoneProps());
    /**
     * The six stones are plain Items with no behaviour class. Each gets a new Item.Properties from
     * stoneProps, so they never share one builder.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> POWER_STONE =
            ITEMS.registerItem("power_stone", net.minecraft.world.item.Item::new, stoneProps());
    public static final DeferredItem<net.minecraft.world.item.Item> MIND_STONE =
            ITEMS.registerItem("mind_stone", net.minecraft.world.item.Item::new, stoneProps());
    public static final DeferredItem<net.minecraft.world.item.Item> REALITY_STONE =
            ITEMS.registerItem("reality_stone", net.minecraft.world.item.Item::new, stoneProps());
    public static final DeferredItem<net.minecraft.world.item.Item> SOUL_STONE =
            ITEMS.registerItem("soul_stone", net.minecraft.world.item.Item::new, stoneProps());
    public static final DeferredItem<net.minecraft.world.item.Item> TIME_STONE =
            ITEMS.registerItem("time_stone", net.minecraft.world.item.Item::new, stoneProps());

    /**
     * The field is typed as Item, so a cast is needed to reach EyeOfAgamottoItem.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> EYE_OF_AGAMOTTO =
            ITEMS.registerItem("eye_of_agamotto",
                    com.galriria.supesmod.item.EyeOfAgamottoItem::new,
                    new Item.Properties().stacksTo(1).fireResistant());

    /**
     * VisorItem, fire resistant and single stack.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> VISOR =
            ITEMS.registerItem("visor", com.galriria.supesmod.item.VisorItem::new,
                    new Item.Properties().stacksTo(1).fireResistant());

    /**
     * The Netherite tier bonus of 4 gives 3 + 4 + 1 = 8 per hit at speed 1.6. The tier is used
     * only for these attributes, because DarkMatterSwordItem is built from the properties alone.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> DARK_MATTER_SWORD =
            ITEMS.registerItem("dark_matter_sword", com.galriria.supesmod.item.DarkMatterSwordItem::new,
                    new Item.Properties().stacksTo(1).fireResistant()
                            .attributes(net.minecraft.world.item.SwordItem.createAttributes(
                                    net.minecraft.world.item.Tiers.NETHERITE, 3, -2.4f)));

    /**
     * MatrixVialItem stacks to 16.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> MATRIX_VIAL =
            ITEMS.registerItem("matrix_vial", com.galriria.supesmod.item.MatrixVialItem::new,
                    new Item.Properties().stacksTo(16));

    /**
     * QuantumSplicerItem, fire resistant and single stack.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> QUANTUM_SPLICER =
            ITEMS.registerItem("quantum_splicer", com.galriria.supesmod.item.QuantumSplicerItem::new,
                    new Item.Properties().stacksTo(1).fireResistant());

    /**
     * StarkGlassesItem with single-item stacks.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> STARK_GLASSES =
            ITEMS.registerItem("stark_glasses", com.galriria.supesmod.item.StarkGlassesItem::new,
                    new Item.Properties().stacksTo(1));

    /**
     * StarshipItem with single-item stacks.
     */
    public static final DeferredItem<com.galriria.supesmod.item.StarshipItem> STARSHIP =
            ITEMS.registerItem("starship", com.galriria.supesmod.item.StarshipItem::new,
                    new Item.Properties().stacksTo(1));
    /**
     * aiChip is declared further down, which is fine for a method. The call still needs ITEMS,
     * which was set earlier.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> JARVIS_CHIP =
            aiChip(com.galriria.supesmod.item.AiChip.JARVIS);
    public static final DeferredItem<net.minecraft.world.item.Item> ULTRON_CHIP =
            aiChip(com.galriria.supesmod.item.AiChip.ULTRON);
    public static final DeferredItem<net.minecraft.world.item.Item> FRIDAY_CHIP =
            aiChip(com.galriria.supesmod.item.AiChip.FRIDAY);

    /**
     * Registers one chip under the id from chip.itemId(). Two AiChip constants with the same
     * itemId would clash as a duplicate registration.
     */
    private static DeferredItem<net.minecraft.world.item.Item> aiChip(
            com.galriria.supesmod.item.AiChip chip) {
        // The lambda captures chip, so each registered item is tied to the chip constant it was
        // made for.
        return ITEMS.registerItem(chip.itemId(),
                props -> new com.galriria.supesmod.item.AiChipItem(chip, props),
                new Item.Properties().stacksTo(1));
    }
    /**
     * Simple block items for the seal and the altar.
     */
    public static final DeferredItem<BlockItem> AETHER_SEAL =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.AETHER_SEAL);
    public static final DeferredItem<BlockItem> AGAMOTTO_ALTAR =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.AGAMOTTO_ALTAR);

    /**
     * The gauntlet is fire resistant and single stack, and its field is typed as plain Item.
     */
    public static final DeferredItem<net.minecraft.world.item.Item> INFINITY_GAUNTLET =
            ITEMS.registerItem("infinity_gauntlet", com.galriria.supesmod.item.InfinityGauntletItem::new,
                    new Item.Properties().stacksTo(1).fireResistant());

    /**
     * SceptreItem with default properties.
     */
    public static final DeferredItem<com.galriria.supesmod.item.SceptreItem> SCEPTRE =
            ITEMS.registerItem("sceptre", com.galriria.supesmod.item.SceptreItem::new,
                    new Item.Properties());

    /**
     * Tesseract and power orb each use their block's id path.
     */
    public static final DeferredItem<BlockItem> TESSERACT =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.TESSERACT);

    public static final DeferredItem<BlockItem> POWER_ORB =
            ITEMS.registerSimpleBlockItem(GalririaBlocks.POWER_ORB);

    /**
     * Returns a new builder on each call, so the six stones get separate Item.Properties objects
     * with the same settings.
     */
    private static net.minecraft.world.item.Item.Properties stoneProps() {
        return new Item.Properties().stacksTo(1).fireResistant();
    }

    /**
     * Calling this static method first runs class initialisation, so every registerItem call above
     * has queued its entry before ITEMS is attached to the bus. Call it once, from the mod
     * constructor, before the registry event fires.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
