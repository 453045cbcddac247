package com.galriria.supesmod.client;

import com.galriria.supesmod.client.fx.SpaceRenderer;
import com.galriria.supesmod.network.ActionFxS2C;
import com.galriria.supesmod.power.ActionFx;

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
        if (message.kind() == ActionFx.REVIVED) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && mc.player.getId() == message.entityId()
                    && mc.screen instanceof DeathScreen) {
                mc.setScreen(null);
            }
            return;
        }
        // Kind 236 only records `other` in SpaceRenderer.SEEN; it is not stored.
        if (message.kind() == ActionFx.DERELICT_SEEN) {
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
                case ActionFx.SHIP_CRASH -> ClientCinematic.play(message.ticks(), 0);
                case ActionFx.SUIT_WRAP -> ClientCinematic.play(40, 60);
                case ActionFx.SUIT_PIECES -> ClientCinematic.play(60, 90);
                case ActionFx.FL_LAUNCH -> ClientCinematic.play(30, 40);
                case ActionFx.KR_FLARE -> ClientCinematic.play(40, 70);
                case ActionFx.K_BINARY -> ClientCinematic.play(40, 70);
                case ActionFx.VOID_RISE -> ClientCinematic.play(50, 80);
                case ActionFx.SAND_WRATH -> ClientCinematic.play(50, 80);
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
            case ActionFx.SLING, ActionFx.GRAB, ActionFx.GLIDE, ActionFx.TRAMPOLINE,
                 ActionFx.CONSTRICT, ActionFx.BUBBLE, ActionFx.LIFT, ActionFx.NOVA_CHARGE,
                 ActionFx.CARRY, ActionFx.SHIELD, ActionFx.HUG, ActionFx.CHARGE, ActionFx.LEAP_AIR,
                 ActionFx.CLOAK, ActionFx.SUN, ActionFx.TENDRIL_GRAB, ActionFx.DARK_SPHERE,
                 ActionFx.COCOON, ActionFx.HUD_OFF, ActionFx.K_AURA, ActionFx.K_FISTS,
                 ActionFx.K_CHARGE, ActionFx.K_MISSILE, ActionFx.SUIT_OUT, ActionFx.REMOTE,
                 ActionFx.SUIT_PARTS, ActionFx.STARFISH, ActionFx.SUIT_PIECES, ActionFx.DRONE_AIM,
                 ActionFx.SUIT_LASER, ActionFx.KR_LIFT, ActionFx.FL_CHARGE, ActionFx.OSMO_COAT,
                 ActionFx.SAND_STATE, ActionFx.ATL_DECREE, ActionFx.SY_BULWARK, ActionFx.TH_AURA,
                 ActionFx.WOL_GUARD, ActionFx.WOL_RAGE, ActionFx.WOL_BOND, ActionFx.WOL_CLIMB,
                 ActionFx.MAG_SHIELD, ActionFx.WOL_METAL, ActionFx.TP_SHIELD, ActionFx.PSY_HOLD,
                 ActionFx.TK_AEGIS, ActionFx.TK_DOME, ActionFx.PHX_AURA, ActionFx.GB_CHARGE,
                 ActionFx.GB_OVERLOAD, ActionFx.RG_GRAB, ActionFx.CL_GUARD, ActionFx.CL_CHARGE,
                 ActionFx.CL_RAGDOLL, ActionFx.ST_STEER, ActionFx.EL_BEAM, ActionFx.EL_SHIELD,
                 ActionFx.BW_ZIP, ActionFx.BW_SPIN, ActionFx.FJ_AURA, ActionFx.GS_PHANTOM,
                 ActionFx.OFA_CAROLINA, ActionFx.OFA_SPIN, ActionFx.OFA_UNITED,
                 ActionFx.OFA_CHARGE, ActionFx.NIN_SPIN, ActionFx.NIN_BROKEN, ActionFx.AFO_HAND,
                 ActionFx.AFO_GRAB, ActionFx.AFO_KNEEL, ActionFx.EXP_DASH, ActionFx.EXP_AP,
                 ActionFx.EXP_SPIN, ActionFx.EXP_PIN, ActionFx.BC_BONES, ActionFx.BC_DEAD,
                 ActionFx.ENG_SPIN, ActionFx.ENG_REV, ActionFx.HC_TORRENT, ActionFx.HC_FROST,
                 ActionFx.BEYOND_FLY, ActionFx.CELL_REGEN, ActionFx.LEX_AXE, ActionFx.SHZ_BEAM,
                 ActionFx.SHZ_STORM, ActionFx.TITAN_HARDEN, ActionFx.TITAN_BERSERK,
                 ActionFx.TITAN_CHARGE, ActionFx.TITAN_SHED, ActionFx.TITAN_FORTRESS,
                 ActionFx.TITAN_STEAM, ActionFx.PURE_TITAN, ActionFx.TITAN_NAPE -> true;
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
