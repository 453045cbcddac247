/*
 * Keeps a per-player record of which power ids have been used, as true flags in a compound tag
 * attachment; mark and forget read the tag, change it and write it back with setData, while used
 * only reads it.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class PowerUse {
    private PowerUse() {}

    public static void mark(ServerPlayer player, String powerId) {
        if (powerId == null || powerId.isEmpty()) return;

        CompoundTag t = player.getData(GalririaAttachments.POWERS_USED.get());
        // An id already marked returns here, so repeat marks skip the write-back.
        if (t.getBoolean(powerId)) return;
        t.putBoolean(powerId, true);
        player.setData(GalririaAttachments.POWERS_USED.get(), t);
    }

    public static boolean used(ServerPlayer player, String powerId) {
        // An id never marked reads as false, since getBoolean gives false for a missing key.
        return player.getData(GalririaAttachments.POWERS_USED.get()).getBoolean(powerId);
    }

    public static void forget(ServerPlayer player, String powerId) {
        CompoundTag t = player.getData(GalririaAttachments.POWERS_USED.get());
        // Only an id present in the tag leads to a write-back, so unknown ids change nothing.
        if (t.contains(powerId)) {
            t.remove(powerId);
            player.setData(GalririaAttachments.POWERS_USED.get(), t);
        }
    }
}
