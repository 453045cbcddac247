package com.galriria.supesmod.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**Airborne orientation: when a player leaves a web zip in the air at speed, the body
 *  rolls in the direction of travel and the roll slowly dies out. Pure client state
 *  keyed by entity id, so it works for anyone on the server. */
public final class ClientSpiderAir {
    private ClientSpiderAir() {}

    /** @param angle degrees rolled so far
     *  @param rate degrees per tick; sign = direction of the roll
     *  @param ticks ticks remaining to keep rolling
     *  @param launch ticks of jump pose left after the flight */
    public record Air(float angle, float rate, int ticks, int launch) {}

    private static final Map<Integer, Air> AIR = new ConcurrentHashMap<>();
    private static final Set<Integer> WAS_ZIPPING = new HashSet<>();
    private static final Map<Integer, Boolean> WAS_GROUNDED = new ConcurrentHashMap<>();

    private static final int ROLL_TICKS = 34;
    private static final float ROLL_RATE = 26f;
    /** Per-tick decay: the flip bleeds its momentum and comes out flat. */
    private static final float ROLL_DECAY = 0.955f;
    private static final double ROLL_MIN_SPEED = 0.42;
    /** How long the jump pose lingers after a point launch, in ticks. launchPose
     *  returns the fraction of this that is left. */
    private static final int LAUNCH_POSE = 24;
    /** How many ticks after landing a point launch is still allowed. */
    public static final int LAND_WINDOW = 7;
    /** Ticks since the local player last zipped and since he last landed, capped at 999. */
    private static int sinceZip = 999;
    private static int sinceLand = 999;

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            AIR.clear();
            WAS_ZIPPING.clear();
            WAS_GROUNDED.clear();
            return;
        }
        Set<Integer> zipping = new HashSet<>(ClientWebZip.all().keySet());
        for (Integer id : WAS_ZIPPING) {
            // WAS_SLIMY is rebuilt only further down, so here it still holds the previous tick's
            // slimy set, the strand as it was when the zip ended.
            if (zipping.contains(id) || WAS_SLIMY.contains(id)) {
                continue; // still zipping, or a slimy strand: no air roll
            }
            Entity e = mc.level.getEntity(id);
            if (!(e instanceof Player p) || p.onGround()
                    || p.getDeltaMovement().length() < ROLL_MIN_SPEED) {
                continue;
            }
            // Rising faster than 0.15 blocks per tick gives a negative rate, the same sign a point
            // launch uses; otherwise the roll runs positive.
            float direction = p.getDeltaMovement().y > 0.15 ? -1 : 1;
            // Airborne for the full 34 ticks, the rate starts at 26 and decays by 0.955 over 33
            // steps, about 430 degrees in all: just over one turn.
            AIR.put(id, new Air(0, ROLL_RATE * direction, ROLL_TICKS, 0));
        }
        WAS_ZIPPING.clear();
        WAS_ZIPPING.addAll(zipping);
        WAS_SLIMY.clear();
        ClientWebZip.all().forEach((id, s) -> {
            if (s.slimy()) {
                WAS_SLIMY.add(id);
            }
        });
        // Iterates over a copy because the loop puts and removes entries in AIR.
        for (Integer id : new ArrayList<>(AIR.keySet())) {
            Air air = AIR.get(id);
            if (air == null) {
                continue;
            }
            Entity e = mc.level.getEntity(id);
            // An entity that is not a loaded player counts as grounded, so its roll ends on this
            // tick.
            boolean grounded = !(e instanceof Player p) || p.onGround();
            int left = air.ticks() - 1;
            int launch = Math.max(0, air.launch() - 1);
            if (!grounded && left > 0) {
                // Still airborne: keep spinning, a little slower each tick.
                float rate = air.rate() * ROLL_DECAY;
                AIR.put(id, new Air(air.angle() + rate, rate, left, launch));
            } else if (launch > 0) {
                // Roll over: hold the jump pose while it lasts.
                AIR.put(id, new Air(air.angle(), 0, 0, launch));
            } else {
                AIR.remove(id);
            }
        }
        // The launch window, tracked for the local player only.
        Player self = mc.player;
        if (self != null) {
            boolean zippingNow = ClientWebZip.all().containsKey(self.getId());
            if (zippingNow) {
                sinceZip = 0;
                // Parking the land counter at 999 while zipping means only a landing after the zip
                // can open the window.
                sinceLand = 999;
            } else {
                sinceZip = Math.min(999, sinceZip + 1);
                // An unseen player counts as grounded, so the first tick never registers as a
                // landing.
                boolean was = WAS_GROUNDED.getOrDefault(self.getId(), true);
                if (self.onGround() && !was) {
                    sinceLand = 0;
                } else {
                    sinceLand = Math.min(999, sinceLand + 1);
                }
            }
            WAS_GROUNDED.put(self.getId(), self.onGround());
        }
    }

    /** Entities whose zip strand was slimy last tick. */
    private static final Set<Integer> WAS_SLIMY = new HashSet<>();

    /** True shortly after a zip ended and the player has just landed. Spend it with
     *  spendPointLaunch so each launch fires once. */
    public static boolean canPointLaunch() {
        // The zip ended at most 22 ticks ago and the landing was at most 7 ticks ago.
        return sinceZip <= 22 && sinceLand <= LAND_WINDOW;
    }

    /** Closes the launch window so it fires only once. */
    public static void spendPointLaunch() {
        sinceZip = 999;
        sinceLand = 999;
    }

    /** A point launch: a faster backward roll, then the jump pose. */
    public static void pointLaunch(int entityId) {
        // A rate of -32.5 degrees per tick; the jump pose follows once the roll ends or the player
        // lands.
        AIR.put(entityId, new Air(0, -ROLL_RATE * 1.25f, ROLL_TICKS, LAUNCH_POSE));
    }

    /** The roll angle this player's body should carry at partialTick (0 when flat). */
    public static float roll(int entityId, float partialTick) {
        Air air = AIR.get(entityId);
        // Adds one partial step of the rate to smooth the angle between ticks.
        return air == null ? 0 : air.angle() + air.rate() * partialTick;
    }

    /** True while this player is mid-roll. */
    public static boolean rolling(int entityId) {
        Air air = AIR.get(entityId);
        // After the roll only the pose stage is left with rate 0, so this is false there.
        return air != null && air.ticks() > 0 && Math.abs(air.rate()) > 0.5f;
    }

    /** How strongly this player should hold the spider jump pose (fading out). */
    public static float launchPose(int entityId) {
        Air air = AIR.get(entityId);
        // For example, 12 launch ticks left gives 0.5.
        return air == null ? 0 : air.launch() / (float) LAUNCH_POSE;
    }

    public static void clear() {
        AIR.clear();
        WAS_ZIPPING.clear();
        WAS_GROUNDED.clear();
        // Unlike the no-level branch of tick, this also resets the launch window.
        sinceZip = 999;
        sinceLand = 999;
    }
}
