/*
 * Handles the client-side mind powers through event handlers and draws their effects with static
 * render helpers. Each client tick, the tick handler pins the local player's rotation while
 * MIND_LOCKED is active. While the player spectates another entity and owns TELEPATH, it sends
 * movement and look input to the server. It also spawns flames around entities carrying the
 * PHX_AURA action effect. Other handlers drop sounds while DEAFENED and turn left-click into a
 * throw packet while PSY_HOLD is on the player. The render helpers emit camera-facing quads into
 * glow buffers, with every position made relative to cam. The lock and attack fields live on the
 * instance, so they only carry across ticks on the instance that is registered.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.client.fx.FxGeometry;
import com.galriria.supesmod.client.fx.GalririaRenderTypes;
import com.galriria.supesmod.power.ActionFx;
import com.galriria.supesmod.registry.GalririaMobEffects;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Mind powers, client side. While Mind Lock is active the head rotation is
 * frozen; Deafened mutes all sounds.
 */
public final class ClientMind {
    /**
     * Soft texture for the round billboards: the hold glow, the aura and the glow under the
     * raptor.
     */
    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/soft_glow.png");
    /**
     * Plain texture for strips, so their colour comes from the vertex colour alone.
     */
    private static final ResourceLocation WHITE =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");
    private static final ResourceLocation RAPTOR =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/phoenix_raptor.png");

    /** Beam colour per beam kind. */
    private static final int[] BEAM = { 0xFF5FD2, 0xA070FF, 0xFF8A20 };

    /**
     * Captured when the lock begins and reapplied every tick, so mouse input during the lock
     * cannot move these angles.
     */
    private float lockedYaw;
    private float lockedPitch;
    private boolean locked;
    /** Previous attack-held state, for a single throw per click. */
    private boolean attackWas;

    /**
     * Runs after each client tick and does nothing until a local player exists.
     */
    @SubscribeEvent
    public void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return;
        if (p.hasEffect(GalririaMobEffects.MIND_LOCKED)) {
            // Reads the angles only on the first locked tick, so the view freezes where it was
            // when the effect arrived.
            if (!locked) {
                locked = true;
                lockedYaw = p.getYRot();
                lockedPitch = p.getXRot();
            }
            p.setYRot(lockedYaw);
            p.setXRot(lockedPitch);
            // Setting the previous-tick rotation as well leaves nothing to interpolate between
            // frames, so the view shows no drift inside a tick.
            p.yRotO = lockedYaw;
            p.xRotO = lockedPitch;
        } else {
            // Cleared so the next lock captures fresh angles.
            locked = false;
        }
        // While possessing a mob (spectating it through your own telepathy),
        // forward the held keys so the server can drive it like your body.
        net.minecraft.world.entity.Entity cam = mc.getCameraEntity();
        // Requires three things at once: the camera is on some entity other than the player, the
        // game mode is spectator, and the player owns TELEPATH.
        if (cam != null && cam != p
                && mc.gameMode != null && mc.gameMode.getPlayerMode() == net.minecraft.world.level.GameType.SPECTATOR
                && com.galriria.supesmod.client.ClientPowerState.owns(com.galriria.supesmod.power.Power.TELEPATH)) {
            // The throw flag sent below is true only on the tick the key goes down: holding it for
            // three ticks sends true, false, false.
            boolean attack = mc.options.keyAttack.isDown();
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.galriria.supesmod.network.PossessInputC2S(
                            p.input.forwardImpulse, p.input.leftImpulse,
                            p.input.jumping, attack && !attackWas,
                            p.getYRot(), p.getXRot()));
            attackWas = attack;
        }
        // Flames around entities carrying action effect 146.
        for (com.galriria.supesmod.client.ClientActionFx.Fx fx : com.galriria.supesmod.client.ClientActionFx.all()) {
            if (fx.kind() != ActionFx.PHX_AURA) continue;
            // A coin flip per entity each tick, so flames appear on about half the ticks.
            if (mc.level.random.nextInt(2) != 0) continue;
            net.minecraft.world.entity.Entity who = mc.level.getEntity(fx.entityId());
            if (who == null) continue;
            net.minecraft.util.RandomSource r = mc.level.random;
            // One particle in four is soul fire. Each spawns within ±0.35 of the centre
            // horizontally and anywhere up the body's height, and drifts up at 0.03.
            mc.level.addParticle(
                    r.nextInt(4) == 0
                            ? net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME
                            : net.minecraft.core.particles.ParticleTypes.FLAME,
                    who.getX() + (r.nextDouble() - 0.5) * 0.7,
                    who.getY() + r.nextDouble() * who.getBbHeight(),
                    who.getZ() + (r.nextDouble() - 0.5) * 0.7,
                    0, 0.03, 0);
        }
    }

    @SubscribeEvent
    public void onSound(PlaySoundEvent event) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null && p.hasEffect(GalririaMobEffects.DEAFENED)) {
            // A null sound stops the event's sound from playing.
            event.setSound(null);
        }
    }

    /** While holding an entity (action effect 139), left-click throws it instead of attacking. */
    @SubscribeEvent
    public void onAttack(net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Acts only on the attack key, and only while the local player carries the PSY_HOLD
        // effect.
        if (event.isAttack() && p != null
                && com.galriria.supesmod.client.ClientActionFx.has(p.getId(), ActionFx.PSY_HOLD)) {
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    com.galriria.supesmod.network.TkThrowC2S.INSTANCE);
            // Cancelling suppresses the normal attack, and the swing flag still plays the arm
            // swing.
            event.setCanceled(true);
            event.setSwingHand(true);
        }
    }

    // ------------------------------------------------------------ beams ---

    /** A telepathic beam: additive colour core with a soft halo. */
    public static void beam(Vec3 from, Vec3 to, int kind, float p, float time,
                            PoseStack ps, MultiBufferSource buffers, Vec3 cam) {
        // Clamps kind into the array bounds, so kind -1 uses colour 0 and kind 7 uses colour 2.
        int rgb = BEAM[Math.max(0, Math.min(BEAM.length - 1, kind))];
        // Opacity falls linearly as p rises; p = 0.25 gives 0.75.
        float a = 1f - p;
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(WHITE));
        // Gentle pulse so the beam doesn't read as a dead rod.
        float wobble = 1f + 0.15f * Mth.sin(time * 2f);
        // Three strips are stacked from wide and faint to narrow and opaque. The halo's width
        // moves between 0.238 and 0.322 with the wobble.
        strip(vc, ps.last(), cam, from, to, 0.28f * wobble, FxGeometry.argb(0.35f * a, rgb)); // halo
        strip(vc, ps.last(), cam, from, to, 0.12f, FxGeometry.argb(0.9f * a, rgb));           // core
        strip(vc, ps.last(), cam, from, to, 0.05f, FxGeometry.argb(a, 0xFFFFFF));             // hot centre
    }

    /** One camera-facing quad between two points, ARGB vertex colour. */
    private static void strip(VertexConsumer vc, PoseStack.Pose pose,
                              Vec3 cam, Vec3 a, Vec3 b, float width, int argb) {
        // Takes the vector from the camera to the segment midpoint. Its cross product with the
        // segment direction is perpendicular to both, so the quad turns toward the viewer.
        Vec3 view = a.add(b).scale(0.5).subtract(cam);
        Vec3 side = b.subtract(a).cross(view);
        // A zero-length segment, or one pointing straight at the camera, gives a near-zero cross
        // product that cannot be normalised, so nothing is drawn.
        if (side.lengthSqr() < 1.0E-8) return;
        // Width is the half-width, so the strip spans 2 × width in total.
        side = side.normalize().scale(width);
        // The corners go a+side, a−side, b−side, b+side, forming one loop. U runs across the strip
        // and V runs along it.
        FxGeometry.vertex(vc, pose, a.add(side).subtract(cam), 0, 0, argb);
        FxGeometry.vertex(vc, pose, a.subtract(side).subtract(cam), 1, 0, argb);
        FxGeometry.vertex(vc, pose, b.subtract(side).subtract(cam), 1, 1, argb);
        FxGeometry.vertex(vc, pose, b.add(side).subtract(cam), 0, 1, argb);
    }

    // ------------------------------------------------------------- hold ---

    /** Telekinetic hold: a pulsing glow around the held entity plus a line
     *  drawn from the caster's hand. */
    public static void hold(Entity who, Entity held, float time, PoseStack ps,
                            MultiBufferSource buffers, Vec3 cam, Camera camera, float partial) {
        if (held == null) return;
        // Aims at the held entity's mid-height, interpolated by the partial tick.
        Vec3 c = held.getPosition(partial).add(0, held.getBbHeight() * 0.5, 0);
        VertexConsumer glow = buffers.getBuffer(GalririaRenderTypes.glow(GLOW));
        // Pulse swings between 0.6 and 1.0.
        float pulse = 0.8f + 0.2f * Mth.sin(time * 0.4f);
        // The size uses the larger of width and height. A body 0.6 wide and 1.8 tall at pulse 1
        // gives 1.8 × 0.9 = 1.62.
        FxGeometry.billboard(glow, ps.last(), cam, camera, c,
                (float) (Math.max(held.getBbWidth(), held.getBbHeight()) * 0.9 * pulse),
                FxGeometry.argb(0.55f, 0xFF5FD2));
        // Line from the caster's hand to the held entity.
        VertexConsumer line = buffers.getBuffer(GalririaRenderTypes.glow(WHITE));
        // Starts at the point ClientGhostChain.hand returns for the caster.
        strip(line, ps.last(), cam, ClientGhostChain.hand(who, partial), c, 0.03f,
                FxGeometry.argb(0.5f, 0xFF8FE0));
    }

    // ------------------------------------------------------------ raptor ---

    /** The Raptor: a billboard that grows over the start-up phase and fades
     *  at the very end, over a hot glow. */
    public static void raptor(Vec3 at, double size, float p, float time, PoseStack ps,
                              MultiBufferSource buffers, Vec3 cam, Camera camera) {
        // Reaches full size at p = 0.25; p = 0.1 gives 0.4.
        float grow = p < 0.25f ? p / 0.25f : 1f;
        // Stays opaque until p = 0.6, then falls linearly to zero at 1; p = 0.8 gives 0.5.
        float fade = p < 0.6f ? 1f : 1f - (p - 0.6f) / 0.4f;
        VertexConsumer vc = buffers.getBuffer(GalririaRenderTypes.glow(RAPTOR));
        // Flap varies the size by ±6%.
        float flap = 1f + 0.06f * Mth.sin(time * 0.5f);
        // The centre rises by a quarter of the size as the billboard grows, so it lifts off the
        // point.
        FxGeometry.billboard(vc, ps.last(), cam, camera,
                at.add(0, size * 0.25 * grow, 0),
                (float) (size * 0.6 * grow * flap),
                FxGeometry.argb(0.95f * fade, 0xFFFFFF));
        // Soft glow underneath.
        VertexConsumer glow = buffers.getBuffer(GalririaRenderTypes.glow(GLOW));
        // The glow stays centred on the point itself, grows with grow, and has no flap.
        FxGeometry.billboard(glow, ps.last(), cam, camera, at,
                (float) (size * 0.8 * grow),
                FxGeometry.argb(0.45f * fade, 0xFF6A10));
    }

    // ------------------------------------------------------------- aura ---

    /** Soft pulsing glow around an entity. */
    public static void aura(Entity who, float time, PoseStack ps, MultiBufferSource buffers,
                            Vec3 cam, Camera camera, float partial) {
        VertexConsumer glow = buffers.getBuffer(GalririaRenderTypes.glow(GLOW));
        // Factor f swings between 0.7 and 1.0.
        float f = 0.85f + 0.15f * Mth.sin(time * 0.3f);
        // Centred at 55% of the body's height. A body 1.8 tall at f = 1 gets a size of 1.53.
        FxGeometry.billboard(glow, ps.last(), cam, camera,
                who.getPosition(partial).add(0, who.getBbHeight() * 0.55, 0),
                who.getBbHeight() * 0.85f * f,
                FxGeometry.argb(0.22f, 0xFF7A20));
    }
}
