package com.galriria.supesmod.item;

import com.galriria.supesmod.power.SuitDial;
import com.galriria.supesmod.registry.GalririaDataComponents;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The Iron Man suits, one per Mark, plus Lex Luthor's suit. Each carries its
 * total armour, attack bonus and toughness, and the per-Mark rules that hang
 * off its number.
 */
public enum IronSuit {
    /**
     * Arguments are id, total armour, bonus attack and total toughness. Ids must stay "mark_N",
     * because number() parses the part after the underscore.
     */
    MARK_1("mark_1", 8.0, 4.0, 0.25),
    MARK_2("mark_2", 11.0, 6.0, 0.3),
    MARK_3("mark_3", 15.0, 9.0, 0.4),
    MARK_4("mark_4", 17.0, 11.0, 0.45),
    MARK_5("mark_5", 12.0, 7.0, 0.3),
    MARK_6("mark_6", 18.1, 10.9, 0.5),
    MARK_7("mark_7", 18.3, 11.1, 0.51),
    MARK_8("mark_8", 18.4, 11.2, 0.51),
    MARK_9("mark_9", 18.6, 11.3, 0.52),
    MARK_10("mark_10", 18.8, 11.5, 0.53),
    MARK_11("mark_11", 17.0, 11.7, 0.54),
    MARK_12("mark_12", 19.2, 11.8, 0.55),
    MARK_13("mark_13", 19.3, 11.9, 0.55),
    MARK_14("mark_14", 19.5, 12.1, 0.56),
    MARK_15("mark_15", 17.7, 12.2, 0.57),
    MARK_16("mark_16", 17.9, 12.4, 0.58),
    MARK_17("mark_17", 20.1, 12.6, 0.59),
    MARK_18("mark_18", 18.2, 12.7, 0.59),
    MARK_19("mark_19", 20.4, 12.8, 0.6),
    MARK_20("mark_20", 18.6, 13.0, 0.61),
    MARK_21("mark_21", 20.8, 13.2, 0.62),
    MARK_22("mark_22", 21.0, 13.3, 0.63),
    MARK_23("mark_23", 21.1, 13.4, 0.63),
    MARK_24("mark_24", 26.3, 19.6, 0.64),
    MARK_25("mark_25", 26.5, 19.8, 0.65),
    MARK_26("mark_26", 21.7, 13.9, 0.66),
    MARK_27("mark_27", 21.9, 14.1, 0.67),
    MARK_28("mark_28", 22.0, 14.2, 0.67),
    MARK_29("mark_29", 22.2, 14.3, 0.68),
    MARK_30("mark_30", 22.4, 14.5, 0.69),
    MARK_31("mark_31", 22.6, 14.6, 0.7),
    MARK_32("mark_32", 22.8, 14.8, 0.71),
    MARK_33("mark_33", 22.9, 14.9, 0.71),
    MARK_34("mark_34", 23.1, 15.1, 0.72),
    MARK_35("mark_35", 23.3, 15.2, 0.73),
    MARK_36("mark_36", 23.5, 15.4, 0.74),
    MARK_37("mark_37", 23.7, 15.6, 0.75),
    MARK_38("mark_38", 28.8, 21.7, 0.75),
    MARK_39("mark_39", 24.0, 15.8, 0.76),
    MARK_40("mark_40", 24.2, 16.0, 0.77),
    MARK_41("mark_41", 24.4, 16.1, 0.78),
    MARK_42("mark_42", 24.6, 16.3, 0.79),
    MARK_43("mark_43", 24.7, 16.4, 0.79),
    MARK_44("mark_44", 29.9, 22.6, 0.8),
    MARK_45("mark_45", 25.1, 16.8, 0.81),
    MARK_46("mark_46", 25.3, 16.9, 0.82),
    MARK_47("mark_47", 25.5, 17.1, 0.83),
    MARK_48("mark_48", 30.0, 23.2, 0.83),
    LEX_LUTHOR("lex_luthor", 26.0, 16.0, 0.8);

    private final String id;
    /** total armour points across the suit, split evenly per piece */
    private final double armour;
    /** bonus attack damage */
    private final double attack;
    /** total armour toughness across the suit, split per piece like armour */
    private final double toughness;

    IronSuit(String id, double armour, double attack, double toughness) {
        this.id = id;
        this.armour = armour;
        this.attack = attack;
        this.toughness = toughness;
    }

    public String nameKey() {
        return "suit.galriria." + id;
    }

    public String id() {
        return id;
    }

    /**
     * For example, Mark 1's 8.0 total gives 2.0 per piece.
     */
    public double armourPerPiece() {
        return armour / 4.0;
    }

    public double attackBonus() {
        return attack;
    }

    /**
     * Damage multiplier for the suit's weapons. Marks 1-3 deal 1.0, Mark 4 1.2,
     * Mark 5 0.75 and Lex 1.4; from Mark 6 on, each Mark adds 0.02 to a 1.2
     * base, with Marks 32, 33 and 45 boosted by 1.3x and Mark 22 by 1.25x.
     */
    public double damageScale() {
        // Specific suits are matched before default, so the formula covers only Marks 6-48. Mark 6
        // gives 1.2; Mark 32 gives 1.2 + 0.02 × 26 = 1.72, × 1.3 = 2.236; Mark 22 gives 1.52 ×
        // 1.25 = 1.9.
        return switch (this) {
            case MARK_5 -> 0.75;
            case LEX_LUTHOR -> 1.4;
            case MARK_1, MARK_2, MARK_3 -> 1.0;
            case MARK_4 -> 1.2;
            default -> {
                int m = number();
                double v = 1.2 + 0.02 * (m - 6);
                if (m == 32 || m == 33 || m == 45) v *= 1.3;
                if (m == 22) v *= 1.25;
                yield v;
            }
        };
    }

    /** Mark 3 and later have the weapon dial. */
    public boolean dialled() {
        // Lex counts as 100, so he has the dial too.
        return number() >= 3;
    }

    /** The ordnance a suit mounts; Marks 5 and 23 carry no rocket. */
    public List<SuitDial.Ordnance> ordnance() {
        if (this == MARK_5 || this == MARK_23) {
            return List.of(SuitDial.Ordnance.DUAL_REPULSOR, SuitDial.Ordnance.FLARES);
        }
        return List.of(
                SuitDial.Ordnance.DUAL_REPULSOR,
                SuitDial.Ordnance.FLARES,
                SuitDial.Ordnance.ROCKET);
    }

    public int number() {
        // 100 is above every Mark, so every "number() >= n" check (dial, new element, space)
        // includes Lex. callable() has to exclude him by name.
        if (this == LEX_LUTHOR) return 100;     // Lex has no Mark number
        // "mark_12" gives 12. A non-Lex id without a numeric suffix would throw
        // NumberFormatException.
        return Integer.parseInt(id.substring(id.indexOf('_') + 1));
    }

    public boolean lex() {
        return this == LEX_LUTHOR;
    }

    /** The suit with the given {@link #number()}, or {@code null} if none matches. */
    public static IronSuit byNumber(int mark) {
        // byNumber(100) returns LEX_LUTHOR. Each call scans and re-parses every id.
        for (IronSuit s : values()) {
            if (s.number() == mark) return s;
        }
        return null;
    }

    /** Marks 8-41. */
    public boolean legion() {
        // Lex's 100 falls outside this range, so Lex is never in the legion.
        return number() >= 8 && number() <= 41;
    }

    /** Mark 8 and later can be called, except Marks 44 and 48 and Lex. */
    public boolean callable() {
        return number() >= 8 && number() != 44 && number() != 48 && !lex();
    }

    /** Marks 42 and 43. */
    public boolean piecewise() {
        return number() == 42 || number() == 43;
    }

    /** Mark 6 and later run on the new element reactor. */
    public boolean newElement() {
        return number() >= 6;
    }

    /** Energy drain multiplier; lower means a more efficient suit. */
    public double drainFactor() {
        // Lex's 100 falls through to 1.0.
        return switch (number()) {
            case 30 -> 0.25;
            case 32, 33 -> 0.2;
            case 45 -> 0.15;
            case 6, 7 -> 0.85;
            default -> 1.0;
        };
    }

    /** Flight drain multiplier; Mark 20 flies at half cost. */
    public double flightDrain() {
        return number() == 20 ? 0.5 : 1.0;
    }

    /** Unibeam cost multiplier; Marks 17 and 18 fire at half cost. */
    public double unibeamCost() {
        return (number() == 17 || number() == 18) ? 0.5 : 1.0;
    }

    /**
     * Number of options on the given dial: the ordnance dial offers what the
     * suit mounts, and the unibeam power dial has 4 options except on Mark 18.
     */
    public int dialOptions(com.galriria.supesmod.power.SuitDial mode) {
        if (mode == com.galriria.supesmod.power.SuitDial.ORDNANCE) {
            // Two options for Marks 5 and 23, three for every other suit.
            return ordnance().size();
        }
        // Only Mark 18 keeps the dial's own option count.
        if (mode == com.galriria.supesmod.power.SuitDial.UNIBEAM_POWER && number() != 18) {
            return 4;
        }
        return mode.options();
    }

    /** Per-suit flight speed multiplier, depending on height and sprinting for some Marks. */
    public double flightFactor(double y, boolean sprinting) {
        // Lex's 100 falls through to 1.0.
        return switch (number()) {
            case 7 -> 1.15;
            case 9 -> 1.08;
            case 10 -> y > 200 ? 1.35 : 1.0;    // faster above y = 200
            case 13 -> sprinting ? 1.25 : 1.0;  // faster only while sprinting
            case 21 -> 1.3;
            case 24, 38, 44, 48 -> 0.75;
            case 31 -> 1.5;
            case 39 -> 1.7;
            default -> 1.0;
        };
    }

    /** Mark 31 reaches flight speed instantly. */
    public boolean instantFlight() {
        return number() == 31;
    }

    /** Mark 39 and later can operate in space. */
    public boolean spaceworthy() {
        return number() >= 39;
    }

    public double toughnessPerPiece() {
        return toughness / 4.0;
    }

    /**
     * The suit a living entity wears: chestplate, leggings and boots must all be
     * pieces of the SAME suit, and any owner-bound piece must belong to the
     * wearer. Anything less returns {@code null}.
     */
    public static IronSuit worn(LivingEntity player) {
        if (player == null) return null;
        IronSuit suit = null;
        // The helmet is not required here; helmeted() adds that check.
        for (EquipmentSlot slot : new EquipmentSlot[] {
                EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
        }) {
            ItemStack stack = player.getItemBySlot(slot);
            // An empty or foreign item in any of the three slots ends the search at once.
            if (!(stack.getItem() instanceof IronSuitItem piece)) return null;
            // a piece bound to another player's UUID doesn't fit; empty means unbound
            String owner = stack.get(GalririaDataComponents.SUIT_OWNER.get());
            // The owner check applies only to players; other living entities can wear bound
            // pieces. The owner is compared against the UUID's string form.
            if (owner != null && !owner.isEmpty()
                    && player instanceof Player pl
                    && !owner.equals(pl.getUUID().toString())) {
                return null;
            }
            // The first piece fixes the suit, and each later piece must match it.
            if (suit == null) {
                suit = piece.suit();
            } else if (suit != piece.suit()) {
                return null;
            }
        }
        return suit;
    }

    /** A suit is worn and the arc reactor is live. */
    public static boolean powered(net.minecraft.world.entity.LivingEntity player) {
        // anyWorn comes first, so ArcReactor.live is only consulted when a full suit is worn.
        return anyWorn(player) && ArcReactor.live(player);
    }

    /** Whether the entity wears a suit as defined by {@link #worn}. */
    public static boolean anyWorn(net.minecraft.world.entity.LivingEntity player) {
        return worn(player) != null;
    }

    /** A suit is worn together with a helmet of the same suit. */
    public static boolean helmeted(net.minecraft.world.entity.LivingEntity player) {
        IronSuit suit = worn(player);
        return suit != null
                && player.getItemBySlot(EquipmentSlot.HEAD).getItem()
                        instanceof IronSuitItem h
                && h.suit() == suit;
    }
}
