package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * The builtin kinds a flier's quick slot can build, each named by a slot id.
 */
public enum ConstructKind {
    SWORD(   "sword",   false),
    PICKAXE( "pickaxe", false),
    AXE(     "axe",     false),
    SHOVEL(  "shovel",  false),
    HOE(     "hoe",     false),
    SHIELD(  "shield",  false),
    DRILL(   "drill",   true),
    FIST(    "fist",    true),
    TNT(     "tnt",     true);

    private final String id;
    private final boolean held;

    ConstructKind(String id, boolean held) {
        this.id = id;
        this.held = held;
    }

    /** The slot id of this kind. */
    public String id() {
        return id;
    }

    public boolean held() {
        return held;
    }

    /** True for the charging kinds, FIST and TNT. */
    public boolean charges() {
        // A subset of the held kinds: DRILL is held but does not charge.
        return this == FIST || this == TNT;
    }

    /**
     * The lantern item this kind stands for; empty for kinds without one.
     */
    public ItemStack item() {
        return switch (this) {
            // Each call builds a new stack, so callers may modify the result.
            case SWORD   -> new ItemStack(GalririaItems.LANTERN_SWORD.get());
            case PICKAXE -> new ItemStack(GalririaItems.LANTERN_PICKAXE.get());
            case AXE     -> new ItemStack(GalririaItems.LANTERN_AXE.get());
            case SHOVEL  -> new ItemStack(GalririaItems.LANTERN_SHOVEL.get());
            case HOE     -> new ItemStack(GalririaItems.LANTERN_HOE.get());
            case SHIELD  -> new ItemStack(GalririaItems.LANTERN_SHIELD.get());
            // DRILL, FIST and TNT fall here. A new kind also gets EMPTY unless added to this
            // switch.
            default      -> ItemStack.EMPTY;
        };
    }

    public static ConstructKind byId(String id) {
        // A linear scan over the kinds. Null is returned for any id that is not a builtin,
        // including "" and custom: ids, so callers must check.
        for (ConstructKind k : values()) if (k.id.equals(id)) return k;
        return null;
    }

    /** Prefix of slot ids that name a custom design. */
    public static final String CUSTOM = "custom:";

    public static boolean isCustom(String id) {
        return id != null && id.startsWith(CUSTOM);
    }

    /** The design index a slot id names, or -1 for a kind slot or a malformed id. */
    public static int customIndex(String id) {
        if (!isCustom(id)) return -1;
        try {
            // "custom:3" gives 3; "custom:" or "custom:x" fail to parse and give -1.
            return Integer.parseInt(id.substring(CUSTOM.length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The ids of every builtin kind, in declaration order. */
    public static List<String> catalogue() {
        List<String> out = new ArrayList<>();
        // fresh() fills the quick slots in this order.
        for (ConstructKind k : values()) out.add(k.id);
        return out;
    }
}
