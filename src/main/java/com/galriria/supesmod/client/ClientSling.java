/*
 * Keeps two per-entity maps: DRAWN holds the current draw line while a sling is pulled, and
 * LAUNCHED holds a countdown for the release pose. set adds or removes draw entries, launched
 * moves an entity from the first map to the second, and tick ages the launch entries by one per
 * call and drops them when they run out.
 */
package com.galriria.supesmod.client;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * 弹弓拉弦与发射后姿势的 client 状态，按实体 id 保存。
 */
public final class ClientSling {
    private ClientSling() {}

    /** 拉弦中：左右两端点、线的颜色、是否黏液、蓄力。 */
    public record Drawn(Vec3 left, Vec3 right, int colour, boolean slimy, float charge) {}

    /** 发射后姿势的剩余刻数与蓄力。 */
    public record Launch(int ticks, float charge) {}

    private static final Map<Integer, Drawn> DRAWN = new ConcurrentHashMap<>();
    private static final Map<Integer, Launch> LAUNCHED = new ConcurrentHashMap<>();
    /**
     * The count is in calls to tick, not in real time.
     */
    private static final int POSE_TICKS = 26;

    public static void set(int entityId, boolean drawn, Vec3 left, Vec3 right, int colour, boolean slimy,
            float charge) {
        // When drawn is false the other arguments are ignored.
        if (!drawn) {
            DRAWN.remove(entityId);
            return;
        }
        DRAWN.put(entityId, new Drawn(left, right, colour, slimy, charge));
    }

    /** 松手：从拉弦切到发射姿势。 */
    public static void launched(int entityId, float charge) {
        DRAWN.remove(entityId);
        LAUNCHED.put(entityId, new Launch(POSE_TICKS, charge));
    }

    public static Drawn drawn(int entityId) {
        return DRAWN.get(entityId);
    }

    public static Launch launch(int entityId) {
        return LAUNCHED.get(entityId);
    }

    /**
     * Returns the live map itself, so its contents follow later set and launched calls.
     */
    public static Map<Integer, Drawn> all() {
        return DRAWN;
    }

    public static void tick() {
        // Looping over a copy of the keys lets entries be replaced or removed during the loop; the
        // null check covers an entry removed in between, for example by clear.
        for (Integer id : new ArrayList<>(LAUNCHED.keySet())) {
            Launch l = LAUNCHED.get(id);
            if (l == null) continue;
            // Starting from POSE_TICKS 26, an entry survives 25 calls and is removed on the 26th,
            // after which launch() returns null.
            if (l.ticks() <= 1) {
                LAUNCHED.remove(id);
            } else {
                LAUNCHED.put(id, new Launch(l.ticks() - 1, l.charge()));
            }
        }
    }

    public static void clear() {
        DRAWN.clear();
        LAUNCHED.clear();
    }
}
