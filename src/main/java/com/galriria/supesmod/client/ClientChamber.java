package com.galriria.supesmod.client;

import com.galriria.supesmod.block.entity.ParticleAcceleratorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Client helpers for finding the particle-accelerator chamber a player occupies. */
public final class ClientChamber {
    private ClientChamber() {}

    /** The chamber the given player is currently in as its occupant, or {@code null} if they are
     *  not in one. Checks the player's own cell and the cell below it. */
    public static ParticleAcceleratorBlockEntity machine(Player player) {
        Level level = player.level();
        if (level == null) return null;
        BlockPos p = player.blockPosition();
        // The player's block position may be the chamber cell or the cell above it, so both are
        // tried. The first match wins.
        for (BlockPos cell : new BlockPos[] {p, p.below()}) {
            if (level.getBlockEntity(cell) instanceof ParticleAcceleratorBlockEntity m
                    && player.getUUID().equals(m.occupant())) {
                return m;
            }
        }
        return null;
    }

    /** Whether the given player is currently occupying a particle-accelerator chamber. */
    public static boolean inside(Player player) {
        return machine(player) != null;
    }
}
