package com.galriria.supesmod.power;

import com.galriria.supesmod.item.MjolnirItem;
import com.galriria.supesmod.item.StormbreakerItem;
import com.galriria.supesmod.item.ThorWeapon;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Two Thor hammers, one Call Hammer power.
 *
 * <p>Both weapons answer the one power. With one hammer bound it summons
 * that hammer; with both it calls the chosen ones, and a sneaking press
 * opens the choice screen instead.
 */
public final class ThorRecall {
    /** The bitmask a player's possession travels in. */
    public static final int MJOLNIR = 1;
    /**
     * Bit values; BOTH is 3. Bound weapons, the choice and the synced state all use this layout.
     */
    public static final int STORMBREAKER = 2;
    public static final int BOTH = MJOLNIR | STORMBREAKER;

    private ThorRecall() {
    }

    /**
     * Records a weapon as bound to the player.
     */
    public static void remember(ServerPlayer player, int kind) {
        int has = player.getData(GalririaAttachments.BOUND_THOR.get());
        // Writes only when a bit is missing, so remembering a kind already bound changes nothing.
        if ((has & kind) != kind) {
            player.setData(GalririaAttachments.BOUND_THOR.get(), has | kind);
        }
    }

    /** What the player is bound to summon. */
    public static int bound(ServerPlayer player) {
        // Bits above BOTH in the stored value are ignored.
        return player.getData(GalririaAttachments.BOUND_THOR.get()) & BOTH;
    }

    public static boolean hasBoth(ServerPlayer player) {
        return bound(player) == BOTH;
    }

    /**
     * Is this inventory carrying a hammer of this kind that will answer
     * the player's call ({@link ThorWeapon#callable})?
     */
    private static boolean carrying(ServerPlayer player, int kind) {
        String owner = player.getStringUUID();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            // Only stacks callable by this owner count; a hammer of the right kind that will not
            // answer is passed over.
            if (stack.isEmpty() || !ThorWeapon.callable(stack, owner)) {
                continue;
            }
            if (kindOf(stack) == kind) {
                return true;
            }
        }
        return false;
    }

    /** Which weapon a stack is — 0 for neither. */
    public static int kindOf(ItemStack stack) {
        if (MjolnirItem.isMjolnir(stack)) {
            return MJOLNIR;
        }
        if (StormbreakerItem.isStormbreaker(stack)) {
            return STORMBREAKER;
        }
        return 0;
    }

    /**
     * Is a bound hammer neither carried nor out in flight?
     */
    public static boolean anythingAway(ServerPlayer player) {
        int has = bound(player);
        for (int kind : new int[]{MJOLNIR, STORMBREAKER}) {
            // Away means bound, not carried in a callable form, and not in flight; one kind alone
            // is enough to make this true.
            if ((has & kind) != 0 && !carrying(player, kind) && !HammerThrow.out(player, kind)) {
                return true;
            }
        }
        return false;
    }

    public static int choice(ServerPlayer player) {
        int set = player.getData(GalririaAttachments.RECALL_CHOICE.get()) & BOTH;
        int has = bound(player);
        int kept = set & has;
        // A stored choice that matches nothing bound falls back to all that is bound: choice 2
        // with only Mjolnir bound (1) gives 1. Nothing bound gives 0.
        return kept == 0 ? has : kept;
    }

    public static void setChoice(ServerPlayer player, int mask) {
        player.setData(GalririaAttachments.RECALL_CHOICE.get(), mask & BOTH);
    }

    /** The last state streamed to each player, for change detection. */
    private static final Map<UUID, Integer> SENT =
            new ConcurrentHashMap<>();

    /**
     * Recomputes and, when it changed, streams the recall state to the
     * player.
     */
    public static void sync(ServerPlayer player) {
        int has = bound(player);
        boolean away = anythingAway(player);
        int choice = choice(player);
        // Bits 0-1 hold bound, bit 2 away, bits 3-4 choice; the fields must not overlap or a
        // change goes unsent. Both bound, away, choice 2: 3 | 4 | 16 = 23.
        int packed = has | (away ? 4 : 0) | (choice << 3);
        var id = player.getUUID();
        Integer last = SENT.get(id);
        if (last != null && last == packed) {
            return;
        }
        SENT.put(id, packed);
        GalririaNetwork.syncThorRecall(player, has, away, choice);
    }

    public static void forget(UUID player) {
        // The next sync for this player then always sends.
        SENT.remove(player);
    }

    /**
     * The power's execute. Plain press calls the chosen weapons (both hands
     * apart when both are chosen — Stormbreaker the main hand, Mjolnir the
     * off); a sneaking press opens the choice screen for a player bound to
     * both.
     */
    public static void call(ServerPlayer player) {
        // A sneaking press with only one hammer bound falls through to a plain call.
        if (player.isShiftKeyDown() && hasBoth(player)) {
            GalririaNetwork.openRecallChoice(player, choice(player));
            return;
        }
        int mask = choice(player);
        boolean any = false;
        boolean both = mask == BOTH;
        // Hands are assigned only when both are called; a single call passes null.
        InteractionHand stb = both ? InteractionHand.MAIN_HAND : null;
        InteractionHand mjo = both ? InteractionHand.OFF_HAND : null;
        if ((mask & STORMBREAKER) != 0) {
            // |= still evaluates each call, so a failed Stormbreaker call does not stop the
            // Mjolnir one.
            any |= PowerManager.callOne(player, STORMBREAKER, stb);
        }
        if ((mask & MJOLNIR) != 0) {
            any |= PowerManager.callOne(player, MJOLNIR, mjo);
        }
        if (!any) {
            player.displayClientMessage(
                    Component.translatable("power.galriria.call_hammer.not_found"),
                    true);
        }
    }
}
