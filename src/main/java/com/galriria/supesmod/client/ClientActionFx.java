package com.galriria.supesmod.client;

import com.galriria.supesmod.client.fx.SpaceRenderer;
import com.galriria.supesmod.network.ActionFxS2C;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.world.phys.Vec3;

/** Live positional FX keyed by (entity, kind). */
public final class ClientActionFx {
    private ClientActionFx() {}

    /**
     * @param ticks    lifetime in game ticks from {@code start}
     * @param a        first position (interpretation is per-kind; see the renderers)
     * @param b        second position (interpretation is per-kind; see the renderers)
     * @param other    extra small int (e.g. target entity id)
     */
    public record Fx(int entityId, int kind, long start, int ticks, Vec3 a, Vec3 b, int other) {
        /**
         * Clamped to 1 and guarded against zero ticks. With ticks 40 and age 10, progress is 0.25.
         */
        public float progress(float partial) { return Math.min(1f, age(partial) / Math.max(1, ticks)); }
        /**
         * Never negative, even if start is ahead of the level clock.
         */
        public float age(float partial) { return Math.max(0f, (now() - start) + partial); }
    }

    /**
     * Concurrent map, since get and all prune entries in place while callers may be iterating.
     */
    private static final Map<Long, Fx> ALL = new ConcurrentHashMap<>();

    private static long key(int entityId, int kind) {
        // Entity id in the upper 32 bits, kind in the lower 32 bits. key(5, 133) = 5 * 2^32 + 133 =
        // 21474836613.
        return ((long) entityId << 32) | (kind & 0xFFFFFFFFL);
    }

    private static long now() {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded the clock reads 0.
        return mc.level == null ? 0 : mc.level.getGameTime();
    }

    /** Apply one S2C message. A non-positive duration removes the effect. */
    public static void put(ActionFxS2C message) {
        // Kind 44 closes the death screen for the local player; it is not stored.
        if (message.kind() == 44) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && mc.player.getId() == message.entityId()
                    && mc.screen instanceof DeathScreen) {
                mc.setScreen(null);
            }
            return;
        }
        // Kind 236 only records `other` in SpaceRenderer.SEEN; it is not stored.
        if (message.kind() == 236) {
            SpaceRenderer.SEEN.add(message.other());
            return;
        }
        long key = key(message.entityId(), message.kind());
        if (message.ticks() <= 0) { ALL.remove(key); return; }
        Fx had = ALL.get(key);
        // Cinematics for the local player fire only when the effect starts fresh, not on
        // refreshes of one that is still live.
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's effects trigger cinematics.
        if (mc.player != null && message.entityId() == mc.player.getId()
                && (had == null || !live(had))) {
            switch (message.kind()) {
                case 239 -> ClientCinematic.play(message.ticks(), 0);
                case 61 -> ClientCinematic.play(40, 60);
                case 64 -> ClientCinematic.play(60, 90);
                case 73 -> ClientCinematic.play(30, 40);
                case 71 -> ClientCinematic.play(40, 70);
                case 56 -> ClientCinematic.play(40, 70);
                case 45 -> ClientCinematic.play(50, 80);
                case 83 -> ClientCinematic.play(50, 80);
                default -> {}
            }
        }
        // A held kind refreshed while live keeps its start time and extends its end.
        boolean carryOn = had != null && live(had) && held(message.kind());
        long start = carryOn ? had.start() : now();
        // The end moves to now plus the new duration. Start 100, now 130, message 20 gives ticks
        // 50, ending at 150.
        int ticks = carryOn ? (int) (now() - start) + message.ticks() : message.ticks();
        ALL.put(key, new Fx(message.entityId(), message.kind(), start, ticks,
                new Vec3(message.ax(), message.ay(), message.az()),
                new Vec3(message.bx(), message.by(), message.bz()), message.other()));
    }

    /** Kinds whose refreshes extend a live effect instead of restarting it. */
    private static boolean held(int kind) {
        return switch (kind) {
            case 3, 4, 5, 6, 7, 10, 11, 14, 19, 20, 21, 22, 23, 26, 31, 34, 37, 38,
                 41, 46, 47, 48, 57, 58, 59, 60, 62, 64, 65, 66, 69, 72, 75, 78, 88,
                 109, 116, 120, 122, 123, 124, 128, 133, 137, 139, 141, 142, 146, 148, 154, 155,
                 163, 164, 165, 170, 172, 176, 180,
                 182, 183, 185, 187, 190, 191, 192, 198, 199, 201, 202, 203, 204,
                 208, 209, 210, 213, 214, 219, 221, 227, 235, 237, 240, 241,
                 243, 244, 252, 254, 256, 257, 258, 261, 262, 264 -> true;
            default -> false;
        };
    }

    private static boolean live(Fx fx) {
        // Live from start up to but not including start + ticks.
        return now() - fx.start() < fx.ticks();
    }

    public static Fx get(int entityId, int kind) {
        Fx fx = ALL.get(key(entityId, kind));
        if (fx == null) return null;
        // Expired entries are removed lazily on lookup.
        if (!live(fx)) { ALL.remove(key(entityId, kind)); return null; }
        return fx;
    }

    public static boolean has(int entityId, int kind) {
        return get(entityId, kind) != null;
    }

    public static boolean any() {
        // Counts expired entries not yet pruned.
        return !ALL.isEmpty();
    }

    public static Collection<Fx> all() {
        // Returns the map's live view after pruning, so later puts show through it.
        ALL.values().removeIf(fx -> !live(fx));
        return ALL.values();
    }

    public static void clear() {
        ALL.clear();
    }
}
