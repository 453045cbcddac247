package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Web slingshot: two strands anchor to blocks to the left and right of the view. Holding draws
 * the player back away from the anchors and builds charge; release launches toward them.
 * Requires an owned power with the WEB_ZIP ability, checked on begin, every tick and on release.
 */
public final class Slingshot {

    private Slingshot() {}

    /**
     * SPREAD is in degrees. Each strand aims this far to one side of the horizontal view
     * direction.
     */
    private static final float SPREAD = 38F;
    private static final double REACH = 28.0;
    /**
     * Ticks of holding until charge reaches 1. At the standard 20 ticks per second that is three
     * seconds.
     */
    public static final int FULL_DRAW = 60;
    private static final double MAX_DRAW_BACK = 6.0;
    private static final double LAUNCH = 11.9;
    private static final double LAUNCH_MIN = 2.4;
    private static final double LIFT = 1.66;
    private static final double DRAW_PULL = 0.055;

    public record Drawn(Vec3 left, Vec3 right, int colour, boolean slimy, int ticks, Vec3 from) {}

    /**
     * Keyed by player UUID. An entry exists only from a successful begin until release or cancel
     * removes it.
     */
    private static final Map<UUID, Drawn> DRAWN = new ConcurrentHashMap<>();

    public static boolean drawing(ServerPlayer player) {
        return DRAWN.containsKey(player.getUUID());
    }

    public static boolean able(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        for (String id : data.ownedPowerIds()) {
            Power power = Power.byId(id).orElse(null);
            if (power != null && PowerManager.effectiveAbilities(player, power)
                    .contains(PowerAbility.WEB_ZIP)) return true;
        }
        return false;
    }

    /** RMB pressed: anchor strands. No state is stored when either hand finds no surface. */
    public static void begin(ServerPlayer player) {
        // A second press while drawing is ignored, so the first anchors and the built charge are
        // kept.
        if (drawing(player) || !able(player)) return;
        Vec3 left = anchor(player, -SPREAD);
        Vec3 right = anchor(player, SPREAD);
        if (left == null || right == null) {
            // Nothing reachable webs up — say so instead of eating the click silently.
            player.displayClientMessage(Component.translatable("power.galriria.sling.nothing"), true);
            return;
        }
        String symColor = PowerManager.symbioteColor(player);
        // The symbiote colour is masked to 24 bits, dropping alpha, to match the plain default,
        // which carries none.
        int colour = symColor != null
                ? SymbioteColor.byId(symColor).map(SymbioteColor::displayColor).orElse(0xFFE8E8E8) & 0xFFFFFF
                : 0xE8E8F0; // classic white, slimy ones on suit colour
        // The start position is kept to bound how far the draw-back may carry the player.
        DRAWN.put(player.getUUID(), new Drawn(left, right, colour, symColor != null, 0, player.position()));
        GalririaNetwork.broadcastSling(player, left, right, colour, symColor != null, 0F);
        player.level().playSound(null, player.blockPosition(), SoundEvents.SPIDER_STEP, SoundSource.PLAYERS,
                0.7F, 0.8F);
    }

    /** Hold: draw back away from the anchors while within MAX_DRAW_BACK of the start; charge grows. */
    public static void tick(ServerPlayer player) {
        Drawn drawn = DRAWN.get(player.getUUID());
        if (drawn == null) return;
        if (!player.isAlive() || !able(player)) { cancel(player); return; }
        // Clamped so holding past FULL_DRAW neither raises charge above 1 nor grows the stored
        // count.
        int ticks = Math.min(FULL_DRAW, drawn.ticks() + 1);
        DRAWN.put(player.getUUID(), new Drawn(drawn.left(), drawn.right(), drawn.colour(), drawn.slimy(),
                ticks, drawn.from()));
        float charge = charge(ticks);
        Vec3 mid = drawn.left().add(drawn.right()).scale(0.5);
        // This is body mid-height, not the eye position.
        Vec3 eye = player.position().add(0, player.getBbHeight() * 0.5, 0);
        Vec3 back = eye.subtract(mid);
        // Distance is measured from where the draw began. Past MAX_DRAW_BACK the pull stops, but
        // charge keeps building.
        boolean room = player.position().distanceTo(drawn.from()) < MAX_DRAW_BACK;
        // Skips normalising a near-zero vector when the body sits on the strand midpoint.
        if (room && back.lengthSqr() > 1.0e-4) {
            // Pull grows with charge: 0.0275 per tick at half charge and 0.055 at full. Vertical
            // pull is cut to 35% so the draw stays mostly level.
            Vec3 pull = back.normalize().scale(DRAW_PULL * charge);
            player.setDeltaMovement(player.getDeltaMovement().add(pull.x, pull.y * 0.35, pull.z));
            player.hasImpulse = true;
            // The client moves its own player, so the new velocity must be sent to it directly.
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
        }
        // Reset every tick so a player hanging in the strands builds up no fall damage.
        player.fallDistance = 0;
        // Refresh the strands and charge for clients every tick.
        GalririaNetwork.broadcastSling(player, drawn.left(), drawn.right(), drawn.colour(), drawn.slimy(), charge);
        if (ticks % 4 == 0 && player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.CRIT,
                    player.getX(), player.getY() + 1.0, player.getZ(), 2, 0.3, 0.3, 0.3, 0.0);
        }
    }

    /** Release: drop the strands and launch toward the anchors. */
    public static void release(ServerPlayer player) {
        // Removed first so clients lose the strands even when the launch below is refused.
        Drawn drawn = DRAWN.remove(player.getUUID());
        if (drawn == null) return;
        GalririaNetwork.broadcastSling(player, null, null, 0, false, 0F);
        if (!player.isAlive() || !able(player)) return;
        float charge = charge(drawn.ticks());
        Vec3 mid = drawn.left().add(drawn.right()).scale(0.5);
        Vec3 eye = player.position().add(0, player.getBbHeight() * 0.5, 0);
        Vec3 toward = mid.subtract(eye);
        if (toward.lengthSqr() < 1.0e-4) toward = player.getLookAngle();
        toward = toward.normalize();
        // Launch horizontally toward the anchors, with lift added on top.
        Vec3 flat = new Vec3(toward.x, 0, toward.z);
        // Anchors straight above or below leave no horizontal part. Fall back to the look
        // direction, then to +Z.
        if (flat.lengthSqr() < 1.0e-4) {
            Vec3 look = player.getLookAngle();
            flat = new Vec3(look.x, 0, look.z);
            if (flat.lengthSqr() < 1.0e-4) flat = new Vec3(0, 0, 1);
        }
        flat = flat.normalize();
        // Ranges from 2.4 at no charge to 11.9 at full, the same figure as LAUNCH.
        double power = LAUNCH_MIN + 9.5 * charge;
        // Example, full charge with level anchors: 1.66 * 1.6 = 2.66. If toward.y is 0.5, add 0.5
        // * 11.9 * 0.65 = 3.87, giving 6.53. Downward anchors add nothing and take nothing away.
        double rise = LIFT * (0.6 + charge) + Math.max(0, toward.y) * power * 0.65;
        // Velocity is replaced, not added, so drift from the draw does not carry into the launch.
        player.setDeltaMovement(flat.x * power, rise, flat.z * power);
        player.hasImpulse = true;
        player.fallDistance = 0;
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
        player.level().playSound(null, player.blockPosition(), SoundEvents.CROSSBOW_SHOOT,
                SoundSource.PLAYERS, 0.8F, 1.6F);
        GalririaNetwork.broadcastSlingLaunch(player, charge);
    }

    public static void cancel(ServerPlayer player) {
        // Broadcasts only when a draw existed, so repeated calls send nothing extra.
        if (DRAWN.remove(player.getUUID()) != null) {
            GalririaNetwork.broadcastSling(player, null, null, 0, false, 0F);
        }
    }

    /** Charge curve: linear to full at FULL_DRAW. */
    public static float charge(int ticks) {
        // Example: 30 ticks gives 0.5. The lower clamp keeps negative input at 0.
        return Math.max(0F, Math.min(1F, ticks / (float) FULL_DRAW));
    }

    /** Raycast a strand at the given yaw offset from the view to the nearest block. */
    private static Vec3 anchor(ServerPlayer player, float yawOffset) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        if (flat.lengthSqr() < 1.0e-4) flat = new Vec3(0, 0, 1);
        flat = flat.normalize();
        double a = Math.toRadians(yawOffset);
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        // Rotates the horizontal view direction about the vertical axis by yawOffset. begin uses
        // -SPREAD and +SPREAD for the two strands.
        Vec3 wide = new Vec3(flat.x * cos - flat.z * sin, 0, flat.x * sin + flat.z * cos);
        // Try an upward ray first, then level, and only then a downward one, so walls and roofs
        // are preferred over the ground.
        double[] slopes = {0.3, 0.0, -0.75};
        for (double slope : slopes) {
            // The slope is added before normalising. 0.3 tilts about 17 degrees up and -0.75 about
            // 37 degrees down.
            Vec3 dir = new Vec3(wide.x, slope, wide.z).normalize();
            Vec3 eye = player.getEyePosition();
            // Only blocks with collision shapes stop the ray; fluids are passed through.
            BlockHitResult hit = player.level().clip(new ClipContext(eye, eye.add(dir.scale(REACH)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (hit.getType() == HitResult.Type.BLOCK) return hit.getLocation();
        }
        return null; // nothing to latch onto that way — no phantom strand to the sky
    }
}
