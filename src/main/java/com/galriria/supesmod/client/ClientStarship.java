package com.galriria.supesmod.client;

import com.galriria.supesmod.client.fx.SpaceRenderer;
import com.galriria.supesmod.network.StarshipLaunchC2S;
import com.galriria.supesmod.power.ActionFx;
import com.galriria.supesmod.power.CosmicRays;
import com.galriria.supesmod.power.SpaceTravel;
import com.galriria.supesmod.power.StarshipEntity;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/** The spacecraft's client side: piloting, the launch countdown, the camera and the HUD.
 *  Flight runs on the client, where the riding input is. */
public final class ClientStarship {

    public static final KeyMapping BOOST = new KeyMapping(
            "key.galriria.starship_boost", GLFW.GLFW_KEY_LEFT_ALT, "key.categories.galriria");

    /** Ticks before another launch request may be sent. */
    private static int launchAsked;

    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(BOOST);
    }

    public static void install() {
        // Hands the ship its flight routine, which runs client-side while a pilot rides.
        StarshipEntity.clientControl = ClientStarship::control;
    }

    private static boolean inSpace(Player p) {
        return p.level().dimension().equals(SpaceTravel.SPACE);
    }

    /** The player's position offset by the space renderer's current origin. */
    private static Vec3 real(Player p) {
        return p.position().add(SpaceRenderer.originNow());
    }

    // --- Flight ---

    private static void control(StarshipEntity ship, Player pilot) {
        Minecraft mc = Minecraft.getInstance();
        // A launch value of 0 or more means the countdown is running; below 0 means none.
        if (ship.launch() >= 0) {
            return; // cutscene owns the ship now
        }

        // Only the local player has movement input; any other pilot gives no forward push.
        float forward = pilot instanceof LocalPlayer lp ? lp.input.forwardImpulse : 0;
        boolean up = mc.options.keyJump.isDown();
        boolean down = mc.options.keySprint.isDown();
        boolean boost = BOOST.isDown();

        // This cooldown counts down only while this method runs, that is, while piloting.
        if (launchAsked > 0) {
            launchAsked--;
        }

        if (!inSpace(pilot)) {
            // Outside space: on the ground the ship stays still, in the air it falls.
            Vec3 v = ship.onGround() ? Vec3.ZERO
                    : new Vec3(0, Math.max(-1.5, ship.getDeltaMovement().y - 0.08), 0);
            ship.setDeltaMovement(v);
            if (!ship.onGround()) {
                ship.move(MoverType.SELF, v);
            }
            // Throttle stays at 0 outside space.
            ship.throttle = 0;
            // Holding jump on the ground asks the server to launch, at most every 20 ticks.
            if (up && ship.onGround() && launchAsked == 0) {
                launchAsked = 20;
                PacketDistributor.sendToServer(new StarshipLaunchC2S());
            }
            return;
        }

        // --- In space ---
        // The pilot's view sets the goal heading; the ship turns toward it at most
        // 8 degrees a tick. A set course takes over the heading instead.
        float wantYaw = pilot.getYRot();
        float wantPitch = Mth.clamp(pilot.getXRot(), -85, 85);
        Vec3 course = SpaceRenderer.course(pilot);
        if (course != null) {
            // Yaw 0 faces +z, hence atan2(-x, z); asin needs course.y within -1..1, as for a unit
            // vector.
            wantYaw = (float) Math.toDegrees(Math.atan2(-course.x, course.z));
            wantPitch = (float) Math.toDegrees(-Math.asin(course.y));
            // A set course keeps the throttle open.
            forward = Math.max(forward, 1.0f);
        }
        // wrapDegrees takes the short way: from 350 toward 10 gives +20, clamped to +8.
        float turn = Mth.clamp(Mth.wrapDegrees(wantYaw - ship.getYRot()), -8, 8);
        ship.setYRot(ship.getYRot() + turn);
        ship.setXRot(ship.getXRot() + Mth.clamp(wantPitch - ship.getXRot(), -8, 8));

        float max = boost ? 5.0f : 3.0f;
        if (forward > 0) {
            // From rest, 0.12 a tick reaches 3.0 in 25 ticks, and 5.0 with boost in about 42.
            ship.throttle = Math.min(max, ship.throttle + 0.12f);
        } else if (forward < 0) {
            // Reverse brakes the throttle down to 0; it never goes negative.
            ship.throttle = Math.max(0, ship.throttle - 0.25f);
        } else {
            ship.throttle *= 0.985f; // coasting bleeds it a little
        }

        // Without fuel the throttle is capped.
        if (ship.fuel() <= 0) {
            ship.throttle = Math.min(ship.throttle, 0.4f);
        }

        // Throttle is the speed in blocks per tick along the ship's heading.
        Vec3 v = Vec3.directionFromRotation(ship.getXRot(), ship.getYRot()).scale(ship.throttle);
        // Jump and sprint move straight up and down, whatever the heading.
        if (up) {
            v = v.add(0, 0.6, 0);
        }
        if (down) {
            v = v.add(0, -0.6, 0);
        }
        // The storm shakes anything flying through it.
        if (CosmicRays.storm(pilot.level().getGameTime())
                .distanceTo(real(pilot)) < 260.0) {
            // Shakes by up to 0.2 blocks sideways and 0.15 vertically each tick.
            v = v.add((pilot.getRandom().nextDouble() - 0.5) * 0.4,
                    (pilot.getRandom().nextDouble() - 0.5) * 0.3,
                    (pilot.getRandom().nextDouble() - 0.5) * 0.4);
        }

        ship.setDeltaMovement(v);
        ship.move(MoverType.SELF, v);
    }

    // --- Presentation ---

    @SubscribeEvent
    public void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !(mc.player.getVehicle() instanceof StarshipEntity ship)
                || ship.launch() < 0) {
            return;
        }
        ClientCinematic.play(6, 0);
        int t = ship.launch();
        // At t 0, 20 and 40 this shows 3, 2 and 1; liftoff shows at 60.
        if (t < 60 && t % 20 == 0) {
            mc.gui.setOverlayMessage(Component.literal(String.valueOf(3 - t / 20)), false);
        } else if (t == 60) {
            mc.gui.setOverlayMessage(
                    Component.translatable("entity.galriria.starship.liftoff"), false);
        }
    }

    @SubscribeEvent
    public void onCameraDistance(CalculateDetachedCameraDistanceEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getVehicle() instanceof StarshipEntity) {
            // Only pushes the camera out, to at least 24 blocks; a longer distance stays.
            event.setDistance(Math.max(event.getDistance(), 24));
        }
    }

    /** Players riding the ship are not drawn. */
    @SubscribeEvent
    public void onRenderCrew(RenderPlayerEvent.Pre event) {
        if (event.getEntity().getVehicle() instanceof StarshipEntity) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();

        // Cosmic ray radiation, in space or on the ground: a pulsing violet overlay
        // while inside, and a dose bar.
        ClientActionFx.Fx rad = ClientActionFx.get(mc.player.getId(), ActionFx.RADIATION);
        // other packs two values: 1000 or more means inside the storm, and the remainder over 100
        // is the dose, so 1250 is inside with dose 2.5.
        boolean inside = rad != null && rad.other() >= 1000;
        float dose = rad == null ? 0 : (rad.other() % 1000) / 100f;
        if (inside) {
            float pulse = 0.5f + 0.5f * Mth.sin(
                    (mc.level.getGameTime() + event.getPartialTick().getGameTimeDeltaPartialTick(false)) * 0.15f);
            int a = (int) ((0.18f + 0.15f * pulse + 0.25f * dose) * 255f);
            g.fill(0, 0, w, h, (a << 24) | 0x6A2AD8);
        }

        if (!(mc.player.getVehicle() instanceof StarshipEntity ship)) {
            if (rad != null) {
                bar(g, mc, w / 2 - 60, h - 70, 120, "space.galriria.hud.radiation", dose, 0xFFB070FF);
            }
            return;
        }
        int x = w / 2 - 70;
        int y = h - 92;
        // The panel grows by 10 pixels to fit the radiation bar.
        g.fill(x - 4, y - 4, x + 144, y + (rad != null ? 50 : 40), 0x90101820);

        // Only the pilot sees the throttle.
        boolean pilot = ship.getFirstPassenger() == mc.player;
        if (pilot) {
            bar(g, mc, x, y, 140, "space.galriria.hud.throttle",
                    ship.throttle / 5.0f, 0xFF4FC3FF);
        } else {
            g.drawString(mc.font, Component.translatable("space.galriria.hud.crew"),
                    x, y, 0xFFB0C8DA, false);
        }
        bar(g, mc, x, y + 10, 140, "space.galriria.hud.fuel",
                ship.fuel() / 1000.0f, 0xFFFFB040);
        bar(g, mc, x, y + 20, 140, "space.galriria.hud.hull",
                1 - ship.damage() / 100.0f,
                ship.flyable() ? 0xFF60E060 : 0xFFE04040);
        // Blocks per tick to blocks per second.
        double speed = ship.getDeltaMovement().length() * 20;
        String spd = Component.translatable("space.galriria.hud.speed", (int) speed).getString();
        g.drawString(mc.font, spd, x, y + 30, 0xFFE0E8F0, false);

        if (rad != null) {
            bar(g, mc, x, y + 40, 140, "space.galriria.hud.radiation", dose, 0xFFB070FF);
        }

        // In space, within 10 km of the cosmic ray storm: the turn to make to face it
        // and how far away it is.
        if (inSpace(mc.player)) {
            Vec3 to = CosmicRays.storm(mc.level.getGameTime()).subtract(real(mc.player));
            double d = to.length();
            if (d < 10_000) {
                double yawTo = Math.toDegrees(Math.atan2(-to.x, to.z));
                double turn = Mth.wrapDegrees(yawTo - mc.player.getYRot());
                // Within 8 degrees shows a straight arrow; a positive turn shows the right arrow.
                String way = Math.abs(turn) < 8 ? "▲"
                        : turn > 0 ? "▶ " + (int) Math.abs(turn) + "°"
                        : "◀ " + (int) Math.abs(turn) + "°";
                String s = Component.translatable("space.galriria.hud.storm",
                        d >= 1000 ? String.format("%.1f km", d / 1000) : (int) d + " m", way).getString();
                g.drawString(mc.font, s, x + 70 - mc.font.width(s) / 2, y - 14, 0xFFC890FF, true);
            }
        }
    }

    private static void bar(GuiGraphics g, Minecraft mc, int x, int y, int w,
                            String key, float fill, int colour) {
        String label = Component.translatable(key).getString();
        g.drawString(mc.font, label, x, y, 0xFFE0E8F0, false);
        // The first 48 pixels hold the label; the bar takes the rest.
        int bx = x + 48, bw = w - 48;
        g.fill(bx, y + 1, bx + bw, y + 7, 0xFF20262C);
        // The clamp keeps out-of-range values at an empty or full bar.
        g.fill(bx, y + 1, bx + Math.round(bw * Mth.clamp(fill, 0, 1)), y + 7, colour);
    }
}
