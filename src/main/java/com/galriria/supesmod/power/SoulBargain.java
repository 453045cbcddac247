package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Soul bargain at a Vormir altar: offer one of your powers or a nearby life.
 **/
public final class SoulBargain {

    private SoulBargain() {}

    /** An offering: a power id, an entity id and its label. */
    public record Offer(String powerId, int entityId, String label) {}

    /** Opens the bargain screen with the offerable powers and lives, if at an altar. */
    public static void open(ServerPlayer player) {
        // Nothing is offered away from an altar.
        if (!Vormir.atAltar(player)) {
            player.displayClientMessage(Component.translatable("vormir.galriria.not_at_altar"), true);
            return;
        }
        List<String> powers = Vormir.offerablePowers(player);
        List<Integer> lifeIds = new ArrayList<>();
        List<String> lifeNames = new ArrayList<>();
        // Ids and names are added in step, so index i of both lists is the same life.
        for (LivingEntity life : Vormir.offerableLives(player)) {
            lifeIds.add(life.getId());
            lifeNames.add(life.getDisplayName().getString());
        }
        // The screen opens even when there is nothing to offer.
        if (powers.isEmpty() && lifeIds.isEmpty()) {
            GalririaNetwork.openSoulBargain(player, powers, lifeIds, lifeNames);
            return;
        }
        GalririaNetwork.openSoulBargain(player, powers, lifeIds, lifeNames);
    }

    /** Pays with the chosen power or life. */
    public static void choose(ServerPlayer player, String powerId, int entityId) {
        // Both ids are passed on as given; this method checks neither.
        Vormir.pay(player, powerId, entityId);
    }
}
