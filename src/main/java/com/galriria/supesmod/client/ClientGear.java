package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galriria.supesmod.network.SyncGearS2C;
import com.galriria.supesmod.power.ActionFx;
import com.galriria.supesmod.power.Gearshift;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerAbility;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Client view of the Gearshift boost: ground friction cap and climb assist for the local player,
 *  the ability list, the afterimage trail, and the {@code strain} HUD. State comes from the server. */
public final class ClientGear {
    /** Live boost flag, kept in step by {@code SyncGearS2C}. */
    private static boolean boosted;
    /** Gear 1..5 (5 = overdrive). */
    private static int gear = 1;
    /** 0..1; the HUD shows green below 50%, yellow to 86%, red above. */
    private static float strain;
    /** Bit 0 overclock; bits 0 and 1 mark the running toggles in the gear column. */
    private static int toggles;
    /** Crash lockout; the HUD shows "crashed" instead of the percentage. */
    private static boolean crashed;

    /**
     * All five fields are overwritten together from one packet, so the HUD never mixes two syncs.
     */
    public static void set(SyncGearS2C msg) {
        boosted = msg.boosted();
        gear = msg.gear();
        strain = msg.strain();
        toggles = msg.toggles();
        crashed = msg.crashed();
    }

    // ─── ability list: the SAME rule the server uses (Gearshift.list) ────────────────────────────

    /** Abilities for the current boost state. */
    public static List<PowerAbility> abilities() {
        // Uses the same rule as the server, so the client list matches what the server accepts.
        return Gearshift.list(boosted);
    }

    private static boolean overclock() {
        return (toggles & 1) != 0;
    }

    // ─── local movement ──────────────────────────────────────────────────────────────────────────

    /** Climb-assist ticks left; 0 = descending, -1 = idle. */
    private int climb = -1;

    /**
     * For the local Gearshift owner: caps ground friction at 0.6, and while boosted and overclocked (not
     * crashed) turns a jump into a 6-tick climb followed by a forced descent until landing.
     */
    @SubscribeEvent
    public void onTick(PlayerTickEvent.Pre event) {
        // Ticks of other players are ignored; a local player without Gearshift resets the climb,
        // so a stale climb never resumes.
        if (!(event.getEntity() instanceof LocalPlayer p) || p != Minecraft.getInstance().player) return;
        if (!ClientPowerState.owns(Power.GEARSHIFT)) {
            climb = -1;
            return;
        }
        Vec3 v = p.getDeltaMovement();
        if (p.onGround()) {
            // Friction is read from the block that affects movement, as vanilla does for walking.
            float friction = p.level().getBlockState(p.getBlockPosBelowThatAffectsMyMovement())
                    .getFriction(p.level(), p.blockPosition(), p);
            if (friction > 0.6f) {
                // Example: at friction 0.9, x and z are scaled by 0.6/0.9 ≈ 0.667, which makes the
                // surface behave like friction 0.6.
                p.setDeltaMovement(v.x * 0.6 / friction, v.y, v.z * 0.6 / friction);
                // Re-read so the climb logic works from the capped velocity.
                v = p.getDeltaMovement();
            }
        }
        if (boosted && overclock() && !crashed) {
            // Rising faster than 0.3 while airborne counts as a jump. A climb already in progress,
            // or its descent, is never restarted.
            if (climb < 0 && !p.onGround() && v.y > 0.3) climb = 6;
            if (climb > 0) {
                // Six ticks of forced 0.6 upward speed.
                p.setDeltaMovement(v.x, 0.6, v.z);
                climb--;
            } else if (climb == 0) {
                // Climb stays at 0 while airborne, forcing -0.6 each tick, and only landing
                // returns it to idle.
                if (p.onGround()) climb = -1;
                else p.setDeltaMovement(v.x, -0.6, v.z);
            }
            // Returning early keeps the climb counter. Leaving boost, overclock or entering a
            // crash resets it below.
            return;
        }
        climb = -1;
    }

    // ─── afterimage trail ────────────────────────────────────────────────────────────────────────

    private static final Map<Integer, Deque<Ghost>> TRAILS = new HashMap<>();

    /** One afterimage: where the player stood, which way they faced, when. */
    private record Ghost(Vec3 at, float yaw, long born) {}

    /** Afterimage silhouettes that fade out behind any player while action effect 185 is running. */
    @SubscribeEvent
    public void onRender(RenderLevelStageEvent event) {
        // Drawn once per frame after entities, so ghosts sort with the world.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        // One buffer per player, fed while the action effect is present.
        for (net.minecraft.world.entity.player.Player pl : mc.level.players()) {
            // Plain HashMap; it is only touched from this render callback.
            Deque<Ghost> trail = TRAILS.computeIfAbsent(pl.getId(), k -> new ArrayDeque<>());
            boolean on = ClientActionFx.get(pl.getId(), ActionFx.GS_PHANTOM) != null;
            // A new ghost every 3 ticks; each lives 18 ticks.
            if (on && (trail.isEmpty() || now - trail.peekFirst().born() >= 3)) {
                // Newest ghosts go at the head, so peekFirst is the newest and peekLast the
                // oldest.
                trail.addFirst(new Ghost(pl.position(), pl.yBodyRot, now));
            }
            while (!trail.isEmpty() && now - trail.peekLast().born() > 18) trail.removeLast();
        }
        // Drops trails that have emptied, including those of players no longer in the level.
        TRAILS.entrySet().removeIf(en -> en.getValue().isEmpty());
        if (TRAILS.isEmpty()) return;

        Vec3 cam = event.getCamera().getPosition();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (java.util.Map.Entry<Integer, Deque<Ghost>> entry : TRAILS.entrySet()) {
            // The player may have left since the ghost was recorded.
            if (!(mc.level.getEntity(entry.getKey()) instanceof AbstractClientPlayer wearer)) continue;
            if (!(mc.getEntityRenderDispatcher().getRenderer(wearer) instanceof PlayerRenderer renderer)) continue;
            PlayerModel<AbstractClientPlayer> model = renderer.getModel();
            // Translucent render type using the player's own skin, so the ghost can fade out.
            VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(wearer.getSkin().texture()));
            for (Ghost g : entry.getValue()) {
                // Partial tick smooths the fade. An age of 1 or more marks a ghost that is due for
                // removal.
                float age = (now - g.born() + partial) / 18f;
                if (age >= 1f) continue;
                // Skip ghosts that still sit on top of the live player.
                if (g.at().distanceToSqr(wearer.position()) < 0.5) continue;
                ps.pushPose();
                ps.translate(g.at().x - cam.x, g.at().y - cam.y, g.at().z - cam.z);
                ps.mulPose(Axis.YP.rotationDegrees(180F - g.yaw()));
                // Matches the axis flips, the 0.9375 player scale and the -1.501 offset applied by
                // the vanilla living-entity renderer, so the model stands on its feet.
                ps.scale(-0.9375f, -0.9375f, 0.9375f);
                ps.translate(0f, -1.501f, 0f);
                // Alpha fades from 110 to 0. For example, age 0.5 gives 55.
                int alpha = (int)(110f * (1f - age));
                // Full-bright light; the colour argument is an ARGB tint carrying the fade.
                model.renderToBuffer(ps, vc, 0xF000F0, OverlayTexture.NO_OVERLAY, (alpha << 24) | 0xA8C8FF);
                ps.popPose();
            }
        }
        // Flushes the batch so the ghosts are drawn this frame.
        buffers.endBatch();
    }

    // ─── HUD ──────────────────────────────────────────────────────────────────────────────────────

    /**
     * The rev-gauge, shown while boosted with Gearshift as the selected power: gear column on the right,
     * a strain bar above the hotbar, and from 50% strain a red vignette and heartbeat, faster past 86%.
     */
    public static void render(GuiGraphics g, Minecraft mc) {
        // Shown only while boosted and with Gearshift as the selected power.
        if (!boosted || ClientPowerState.getPower().map(p -> p == Power.GEARSHIFT).orElse(false) == false) return;
        int w = g.guiWidth(), h = g.guiHeight();
        long t = mc.level != null ? mc.level.getGameTime() : 0L;
        boolean yellow = strain >= 0.5f, red = strain >= 0.86f;

        // — the VIGNETTE: edges only, pulsing faster once red —
        if (yellow) {
            // Pulse runs between 0 and 1, roughly 2.4 times faster once red.
            float pulse = 0.5f + 0.5f * (float) Math.sin(t * (red ? 0.6f : 0.25f));
            int a = (int) ((red ? 90 : 45) * pulse);
            int band = 24;
            for (int i = 0; i < band; i++) {
                // Alpha falls linearly inward: the outer row gets a, and the innermost (i = 23)
                // gets a/24.
                int ca = (int) (a * (1f - (float) i / band));
                int c = (ca << 24) | 0xB01010;
                g.fill(i, 0, i + 1, h, c);
                g.fill(w - i - 1, 0, w - i, h, c);
                g.fill(0, i, w, i + 1, c);
                g.fill(0, h - i - 1, w, h - i, c);
            }
            // — the HEARTBEAT: the warden heartbeat, tempo rising with strain —
            if (t != heartbeatTick) {
                heartbeatTick = t;
                if (++heartbeat >= (red ? 10 : 20)) {
                    heartbeat = 0;
                    mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.WARDEN_HEARTBEAT, red ? 1.3f : 1.0f, 0.9f));
                }
            }
        } else heartbeat = 0;

        // — the STRAIN bar, just over the hotbar; it shakes from 50% strain —
        int barW = 140, x0 = w / 2 - barW / 2, y0 = h - 32 - 16;
        if (yellow) {
            // Seeding with game time keeps the shake steady within a tick and changes it each
            // tick.
            java.util.Random r = new java.util.Random(t * 31);
            int amp = red ? 3 : 1;
            // Offset lies in [-amp, amp]: ±1 pixel when yellow, ±3 when red.
            x0 += r.nextInt(amp * 2 + 1) - amp;
            y0 += r.nextInt(amp * 2 + 1) - amp;
        }
        // Once red, the lit segments blink off every other 3-tick span.
        boolean flashOff = red && (t / 3) % 2 == 0;
        g.fill(x0 - 2, y0 - 2, x0 + barW + 2, y0 + 8, 0xC0101010);
        // hue walks green → yellow → red across the fill; unfilled tail is the zone's dim shade
        int segs = 28, lit = Math.round(strain * segs);
        for (int i = 0; i < segs; i++) {
            float at = i / (float) segs;
            int zone = at < 0.5f ? 0xFF3FCF4A : (at < 0.86f ? 0xFFE8C030 : 0xFFE03028);
            int dim = (zone & 0xFFFFFF) | 0x40000000;
            // 140 px over 28 segments gives 5 px each, with the last pixel left as a gap.
            int sx = x0 + i * barW / segs, ex = x0 + (i + 1) * barW / segs - 1;
            g.fill(sx, y0, ex, y0 + 6, (i < lit && !flashOff) ? zone : dim);
        }
        // the needle marks the current strain
        int needle = x0 + Math.round(strain * barW);
        g.fill(needle - 1, y0 - 3, needle + 1, y0 + 9, 0xFFFFFFFF);
        String rpm = crashed ? Component.translatable("gui.galriria.gearshift.crashed").getString()
                : Math.round(strain * 100) + "%";
        g.drawString(mc.font, rpm, x0 + barW + 6, y0 - 1, red ? 0xFFFF5040 : yellow ? 0xFFFFD040 : 0xFFB0FFB0, true);
        g.drawString(mc.font, Component.translatable("gui.galriria.gearshift.strain"), x0 - mc.font.width(Component.translatable("gui.galriria.gearshift.strain")) - 6, y0 - 1, 0xFFC8A040, true);

        // — the GEAR column: 1-5, the engaged box highlighted, running toggles marked on gears 2 and 3 —
        int right = w - 4 - 22 - 30, bottom = h - 4;
        String[] names = {"1", "2", "3", "T", "OD"};
        for (int i = 0; i < 5; i++) {
            // Gear 1 sits at the top (bottom − 70) and overdrive at the bottom (bottom − 14).
            int gy = bottom - (5 - i) * 14;
            boolean sel = (gear == i + 1);
            // Toggle bit 0 marks gear 2 and bit 1 marks gear 3.
            boolean running = (i == 1 && (toggles & 1) != 0) || (i == 2 && (toggles & 2) != 0);
            g.fill(right - 26, gy, right, gy + 12, sel ? 0xE0C8A040 : 0xA0202020);
            if (running) g.fill(right - 26, gy, right - 23, gy + 12, 0xFF60FF60);
            String label = names[i];
            g.drawString(mc.font, label, right - 13 - mc.font.width(label) / 2, gy + 2,
                    sel ? 0xFF101010 : 0xFFC8A040, false);
        }
        String gearName = Component.translatable("power.galriria.gearshift.gear_" + gear).getString();
        // Same row formula as the boxes, so the name lines up with the engaged gear.
        g.drawString(mc.font, gearName, right - 26 - mc.font.width(gearName) - 4, bottom - (5 - gear + 1) * 14 + 2, 0xFFC8A040, true);
    }

    /**
     * Heartbeat game-tick counter, reset whenever strain drops below 50%.
     */
    private static int heartbeat;

    /** Game time of the last counted heartbeat tick. */
    private static long heartbeatTick;

}
