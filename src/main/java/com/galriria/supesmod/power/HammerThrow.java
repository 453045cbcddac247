package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.ThrownHammerEntity;
import com.galriria.supesmod.item.ThorWeapon;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Throwing a Thor weapon, and recalling it back.
 *
 * <p>Each player can have one thrown weapon out per kind. The out-weapon is tracked by entity id
 * (a {@link ConcurrentHashMap}) rather than re-scanning the level — once the entity is gone the
 * lookup just comes back empty.
 */
public final class HammerThrow {

    private HammerThrow() {}

    /** Each player's currently-thrown weapons — one per kind. kind → entity id. */
    private static final Map<UUID, Map<Integer, Integer>> OUT = new ConcurrentHashMap<>();

    /** Is any of this player's weapons currently out? */
    public static boolean out(Player player) {
        Map<Integer, Integer> mine = OUT.get(player.getUUID());
        return mine != null && !mine.isEmpty();
    }

    /** Is this particular weapon kind out? */
    public static boolean out(Player player, int kind) {
        Map<Integer, Integer> mine = OUT.get(player.getUUID());
        return mine != null && mine.containsKey(kind);
    }

    /** Stop tracking one thrown weapon kind of this owner. */
    public static void forget(UUID owner, int kind) {
        Map<Integer, Integer> mine = OUT.get(owner);
        if (mine != null) {
            mine.remove(kind);
            if (mine.isEmpty()) OUT.remove(owner);
        }
    }

    /**
     * Drops every kind tracked for this owner at once. Any weapons still in the world are left
     * alone.
     */
    public static void forget(UUID owner) {
        OUT.remove(owner);
    }

    /** Wipe every player's tracked weapons. */
    public static void forget() {
        OUT.clear();
    }

    /** Throws whichever weapon is in hand. */
    public static void throwWeapon(ServerPlayer player) {
        throwHammer(player);
    }

    /**
     * Throw whichever weapon is in hand — only that one leaves it.
     */
    public static void throwHammer(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        if (!ThorWeapon.is(held)) return;

        int kind = ThorRecall.kindOf(held);
        if (out(player, kind)) {
            // Already out and still in the world — can't throw the same kind again.
            if (find(player, kind) != null) return;
            forget(player.getUUID(), kind); // it went away somehow — forget it
        }

        // The entity is built from the held stack before the hand is emptied.
        ThrownHammerEntity hammer = new ThrownHammerEntity(player.level(), player, held);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.level().addFreshEntity(hammer);
        // The id is recorded only after the entity has been added to the level.
        OUT.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>()).put(kind, hammer.getId());

        player.level().playSound(null, player.blockPosition(), SoundEvents.TRIDENT_THROW.value(),
                SoundSource.PLAYERS, 1.0F, 0.7F);
    }

    /** Recall every one of this player's thrown weapons. */
    public static void recall(ServerPlayer player) {
        Map<Integer, Integer> mine = OUT.get(player.getUUID());
        if (mine == null) return;
        // Loops over a copy of the kinds, so the set visited stays fixed even if the map changes
        // while recall runs.
        for (Integer kind : new ArrayList<>(mine.keySet())) {
            ThrownHammerEntity weapon = find(player, kind);
            if (weapon != null) weapon.recall();
        }
    }

    /** Is any of this player's thrown weapons still in the air, not yet called back? */
    public static boolean steering(ServerPlayer player) {
        Map<Integer, Integer> mine = OUT.get(player.getUUID());
        if (mine == null) return false;
        for (Integer kind : mine.keySet()) {
            ThrownHammerEntity weapon = find(player, kind);
            if (weapon != null && !weapon.returning()) return true;
        }
        return false;
    }

    /** Nudge every weapon still in flight. */
    public static void nudge(ServerPlayer player, int notches) {
        Map<Integer, Integer> mine = OUT.get(player.getUUID());
        if (mine == null) return;
        for (Integer kind : new ArrayList<>(mine.keySet())) {
            ThrownHammerEntity weapon = find(player, kind);
            if (weapon != null && !weapon.returning()) weapon.nudge(notches);
        }
    }

    /**
     * Returns null when the kind isn't tracked, when the player isn't in a ServerLevel, or when
     * the id resolves to nothing or to an entity that isn't a thrown hammer.
     */
    private static ThrownHammerEntity find(ServerPlayer player, int kind) {
        Map<Integer, Integer> mine = OUT.get(player.getUUID());
        Integer id = mine == null ? null : mine.get(kind);
        if (id == null || !(player.level() instanceof ServerLevel level)) return null;
        Entity e = level.getEntity(id);
        return e instanceof ThrownHammerEntity hammer ? hammer : null;
    }
}
