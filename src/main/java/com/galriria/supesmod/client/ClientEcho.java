package com.galriria.supesmod.client;

import com.galriria.supesmod.entity.SpeedforceEchoEntity;

import net.minecraft.world.entity.player.Player;

/**
 * Whether one of the player's own Speedforce echoes, in state 1, stands within reach of them.
 */
public final class ClientEcho {

    /** How far around the player's bounding box an echo is looked for. */
    private static final double REACH = 3.0;

    private ClientEcho() {}

    public static boolean touching(Player player) {
        if (player.level() == null) {
            return false;
        }
        // The bounding box grows by REACH on every side, so an echo up to 3 blocks beyond it is
        // found.
        for (SpeedforceEchoEntity echo : player.level()
                .getEntitiesOfClass(SpeedforceEchoEntity.class, player.getBoundingBox().inflate(REACH))) {
            // Only echoes owned by this player count.
            if (echo.state() == 1
                    && player.getUUID().equals(echo.ownerId())) {
                return true;
            }
        }
        return false;
    }
}
