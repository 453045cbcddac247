/*
 * fire is the server half of the point launch: it checks the player again, turns the view into a
 * new velocity and pushes that velocity to the client. The horizontal part is SPEED along the
 * flattened view, and the vertical part is LIFT plus any upward look scaled by SPEED.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * Point launch: a fresh jump just after a web zip ends and the player lands throws them up and
 * forward along their view. The client spends the launch window; the server aims and launches.
 * Like the slingshot, it needs an owned power with the WEB_ZIP ability.
 */
public final class PointLaunch {

    private PointLaunch() {}

    /** Forward speed along the flat view direction, and the lift added on top. */
    private static final double SPEED = 1.6;
    private static final double LIFT = 0.9;

    public static void fire(ServerPlayer player) {
        // Checked again here: the client's window alone does not prove the ability.
        if (!player.isAlive() || !Slingshot.able(player)) return;
        // A unit vector along the player's view.
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0, look.z);
        // Looking straight up or down leaves no horizontal part, so the launch goes along +Z.
        flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : flat.normalize();
        // Looking up adds to the lift; looking down takes nothing away.
        double rise = LIFT + Math.max(0, look.y) * SPEED;
        // Example: looking 30 degrees up gives look.y 0.5, so rise is 0.9 + 0.8 = 1.7, with 1.6
        // horizontal. The old velocity is replaced, not added to.
        player.setDeltaMovement(flat.x * SPEED, rise, flat.z * SPEED);
        // Flags the velocity change so the server's own movement sync treats it as an impulse.
        player.hasImpulse = true;
        // Cleared so that a fall begun before the launch does not count toward fall damage.
        player.fallDistance = 0;
        // The client moves its own player, so the new velocity must be sent to it directly.
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
        player.level().playSound(null, player.blockPosition(), SoundEvents.CROSSBOW_SHOOT,
                SoundSource.PLAYERS, 0.7F, 1.9F);
        // Sent after the velocity and the sound, through GalririaNetwork.
        GalririaNetwork.broadcastPointLaunch(player);
    }
}
