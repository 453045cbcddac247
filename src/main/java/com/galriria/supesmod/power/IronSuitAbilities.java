package com.galriria.supesmod.power;

import com.galriria.supesmod.item.IronSuit;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Player;

/**
 * Which abilities each iron suit offers, and how they map onto HUD labels, icons and cooldown slots.
 */
public final class IronSuitAbilities {

    /**
     * Static helpers only; never instantiated.
     */
    private IronSuitAbilities() {}

    /** Mark I only has the flamethrower. */
    private static final List<PowerAbility> MARK_1 = List.of(PowerAbility.SUIT_FLAMETHROWER);

    /** Mark II: repulsors and the uni-beam. */
    private static final List<PowerAbility> MARK_2 = List.of(PowerAbility.REPULSOR, PowerAbility.UNIBEAM);

    private static final List<PowerAbility> MARK_3 = List.of(
            PowerAbility.REPULSOR, PowerAbility.SUIT_ORDNANCE, PowerAbility.UNIBEAM);
    private static final List<PowerAbility> MARK_4 = List.of(
            PowerAbility.REPULSOR, PowerAbility.SUIT_ORDNANCE, PowerAbility.UNIBEAM);
    private static final List<PowerAbility> MARK_5 = List.of(
            PowerAbility.REPULSOR, PowerAbility.SUIT_ORDNANCE, PowerAbility.UNIBEAM);

    private static final List<PowerAbility> LEX = List.of(
            PowerAbility.LEX_DROP, PowerAbility.LEX_BEAM, PowerAbility.LEX_AXE);

    /**
     * Ability lists for the later suits, built on first use: the Mark III kit, plus AB4 and AB5 when the
     * suit defines a move for those slots.
     */
    private static final Map<IronSuit, List<PowerAbility>> LATER = new EnumMap<>(IronSuit.class);

    /**
     * Built once per suit and cached as an unmodifiable list. Move slot 0 decides AB4 and slot 1
     * decides AB5, always appended after the Mark III kit in that order.
     */
    private static List<PowerAbility> later(IronSuit suit) {
        return LATER.computeIfAbsent(suit, made -> {
            List<PowerAbility> list = new ArrayList<>(MARK_3);
            if (SuitKit.move(made, 0) != null) list.add(PowerAbility.SUIT_AB4);
            if (SuitKit.move(made, 1) != null) list.add(PowerAbility.SUIT_AB5);
            return List.copyOf(list);
        });
    }

    /** The HUD label for an AB4/AB5 move the suit defines, or the ability's own name otherwise. */
    public static String nameKey(IronSuit suit, PowerAbility ability) {
        // Only AB4 and AB5 consult the suit's own move, so other abilities keep their standard
        // label on every suit.
        SuitKit.Move move = (ability == PowerAbility.SUIT_AB4 || ability == PowerAbility.SUIT_AB5)
                ? SuitKit.move(suit, ability) : null;
        return move == null ? ability.nameKey() : move.nameKey();
    }

    /** The icon for an AB4/AB5 move the suit defines, or the ability's own icon otherwise. */
    public static String iconPath(IronSuit suit, PowerAbility ability) {
        SuitKit.Move move = (ability == PowerAbility.SUIT_AB4 || ability == PowerAbility.SUIT_AB5)
                ? SuitKit.move(suit, ability) : null;
        return move == null ? ability.iconPath() : move.iconPath();
    }

    /**
     * The abilities the wearer can use now. Once the suit is separated, only those the remaining pieces
     * support are kept.
     */
    public static List<PowerAbility> forPlayer(Player player) {
        IronSuit suit = IronSuit.worn(player);
        // With no suit or an intact suit, the shared unmodifiable list comes back as is, so
        // callers must not modify the result.
        if (suit == null || !SuitKit.separated(player)) return forSuit(suit);
        List<PowerAbility> left = new ArrayList<>();
        for (PowerAbility a : forSuit(suit)) {
            // A repulsor needs at least one arm and the uni-beam and ordnance need the chest. AB4
            // is lost only when every piece is apart, and AB5 is always kept. Anything else, such
            // as the flamethrower or the Lex moves, is dropped.
            boolean kept = switch (a) {
                case REPULSOR -> SuitKit.arms(player) >= 1;
                case UNIBEAM, SUIT_ORDNANCE -> SuitKit.chest(player);
                case SUIT_AB4 -> !SuitKit.allApart(player);
                case SUIT_AB5 -> true;
                default -> false;
            };
            if (kept) left.add(a);
        }
        return left;
    }

    /** The abilities a suit offers; none without a suit. */
    public static List<PowerAbility> forSuit(IronSuit suit) {
        if (suit == null) return List.of();
        return switch (suit) {
            case MARK_1 -> MARK_1;
            case MARK_2 -> MARK_2;
            case MARK_3 -> MARK_3;
            case MARK_4 -> MARK_4;
            case MARK_5 -> MARK_5;
            case LEX_LUTHOR -> LEX;
            // Every suit past Mark V other than the Lex suit gets the cached later list.
            default -> later(suit);
        };
    }

    /** Suit abilities are live only while a suit is worn and the player has no other power. */
    public static boolean active(IronSuit suit, boolean hasAnyPower) {
        // Any other power switches suit abilities off even while a suit is worn.
        return suit != null && !hasAnyPower;
    }

    /**
     * The cooldown slot an ability is kept under. Slots are shared between suits, so the same ability
     * greys the same slot whichever suit is worn: 0 the repulsor, 1 the uni-beam, 2 the ordnance,
     * 4 the AB5 move, and 3 for everything else.
     */
    public static int cooldownSlot(PowerAbility ability) {
        // Lex abilities reuse slots 0 to 2 in their own order: drop 0, axe 1, beam 2. The
        // flamethrower and AB4 share slot 3.
        return switch (ability) {
            case REPULSOR -> 0;
            case UNIBEAM -> 1;
            case SUIT_ORDNANCE -> 2;
            case SUIT_AB5 -> 4;
            case LEX_DROP -> 0;
            case LEX_BEAM -> 2;
            case LEX_AXE -> 1;
            default -> 3;
        };
    }
}
