/*
 * Records, for each entity id, the client game tick of its last shot and which hand fired it.
 * armUp reports a raised arm until HOLD ticks have passed, removes the entry once it is older, and
 * clear empties the map.
 */
package com.galriria.supesmod.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

/**
 * 射击后短时间把对应那只手举起，过几刻落下。[UI] 举多久。
 */
public final class ClientRingShot {
    private ClientRingShot() {}

    /** 举手持续的游戏刻数，过后落下。 */
    public static final int HOLD = 7;

    private record Shot(long at, boolean mainHand) {}

    private static final Map<Integer, Shot> SHOTS = new ConcurrentHashMap<>();

    /**
     * Replaces any earlier shot for the same entity; with no client level loaded the shot is
     * dropped.
     */
    public static void fired(int entityId, boolean mainHand) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null) SHOTS.put(entityId, new Shot(mc.level.getGameTime(), mainHand));
    }

    /**
     * 这只手该不该高举：0 不举 / 1 主手 / -1 副手。用 client 的游戏刻判断新鲜度。
     */
    public static int armUp(int entityId) {
        Shot s = SHOTS.get(entityId);
        Minecraft mc = Minecraft.getInstance();
        if (s == null || mc.level == null) return 0;
        // A shot at tick 100 keeps the arm up through tick 107 (difference 7 is not above HOLD)
        // and drops it at tick 108.
        if (mc.level.getGameTime() - s.at() > HOLD) {
            SHOTS.remove(entityId);
            return 0;
        }
        return s.mainHand() ? 1 : -1;
    }

    public static void clear() {
        SHOTS.clear();
    }
}
