package com.galriria.supesmod.client;

import com.galriria.supesmod.network.ScanRequestC2S;
import com.galriria.supesmod.power.Power;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The search readout.
 *
 * <p>While search is the active power and the player is looking at something living, ask the server what it
 * reports and show the answer. A new target is asked at once, the same target again every {@link #REFRESH_TICKS}.
 */
public final class SearchReadout {

    /** How far the look ray reaches. */
    private static final double RANGE = 32;

    /** Re-ask this often against the same target, so the numbers move while they are being watched. */
    private static final int REFRESH_TICKS = 20;

    /**
     * The state is static so the static render() can read what the tick handler tracks.
     */
    private static int looking = -1;
    private static int sinceAsked;

    /**
     * The public instance constructor exists for event-bus registration. The handler itself is an
     * instance method.
     */
    public SearchReadout() {}

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null
                || ClientPowerState.getPower().filter(p -> p == Power.SEARCH).isEmpty()) {
            // Leaving search forgets the target, so coming back asks again at once.
            looking = -1;
            return;
        }

        LivingEntity target = lookingAt(mc);
        int id = target == null ? -1 : target.getId();
        // The counter runs on every tick with a target. At 20 ticks per second, a refresh happens
        // about once a second.
        sinceAsked++;

        if (id != looking) {
            looking = id;
            sinceAsked = 0;
            // The previous target's answer is dropped so it is never shown against the new one.
            ClientScan.clear();
            if (id >= 0) {
                PacketDistributor.sendToServer(new ScanRequestC2S(id));
            }
        } else if (id >= 0 && sinceAsked >= REFRESH_TICKS) {
            sinceAsked = 0;
            PacketDistributor.sendToServer(new ScanRequestC2S(id));
        }
    }

    /** Whatever the crosshair is on, if anything alive. Blocks end the ray the way they end every other one. */
    private static LivingEntity lookingAt(Minecraft mc) {
        Vec3 eye = mc.player.getEyePosition();
        Vec3 end = eye.add(mc.player.getLookAngle().scale(RANGE));
        var wall = mc.level.clip(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        if (wall.getType() != HitResult.Type.MISS) {
            // Ending the ray at the first block keeps entities behind walls from being picked.
            end = wall.getLocation();
        }

        // The box is widened by one block so entities whose bounds touch the ray are found.
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(mc.level, mc.player, eye, end,
                new AABB(eye, end).inflate(1.0),
                e -> e != mc.player && e.isPickable() && e.isAlive());

        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    public static void render(GuiGraphics graphics, Minecraft mc) {
        // Nothing is shown until an answer for the current target has arrived.
        if (looking < 0 || !ClientScan.has(looking) || mc.level == null) {
            return;
        }

        Entity target = mc.level.getEntity(looking);
        // The entity may have unloaded on the client since it was asked about.
        if (target == null) {
            return;
        }

        int x = 8;
        int y = 8;

        // Name first.
        graphics.drawString(mc.font, target.getDisplayName(), x, y, 0xFF7FE8FF, true);
        y += 11;

        float hp = ClientScan.health();
        Math.max(1, Math.round(hp * 10.0F) / 10);
        // Health is shown with one decimal place, and maximum health is shown as a whole number.
        graphics.drawString(mc.font, Component.translatable("power.galriria.search.health",
                String.format("%.1f", hp), String.format("%.0f", ClientScan.maxHealth())),
                x, y, 0xFFFF6B6B, true);
        y += 10;

        // Powers, by name.
        for (String id : ClientScan.powers()) {
            // Power ids that are not known are skipped.
            Power power = Power.byId(id).orElse(null);
            if (power == null) {
                continue;
            }
            graphics.drawString(mc.font, Component.translatable(power.nameKey()),
                    x, y, 0xFFFFFFFF, true);
            y += 10;
        }

        // Effects as "id|amplifier|ticks", shown with level and seconds left.
        for (String entry : ClientScan.effects()) {
            String[] parts = entry.split("\\|");
            // Malformed entries are skipped.
            if (parts.length != 3) {
                continue;
            }
            // Integer division truncates, so 130 ticks shows as 6s.
            int seconds = Integer.parseInt(parts[2]) / 20;
            Component line = Component.translatable(parts[0])
                    .append(Component.literal(" " + roman(Integer.parseInt(parts[1]) + 1)
                            + "  " + seconds + "s"));
            graphics.drawString(mc.font, line, x, y, 0xFFB0A0E0, true);
            y += 10;
        }
    }

    /** Roman numerals up to five, digits beyond. */
    private static String roman(int n) {
        return switch (n) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            // Zero and negative values are also shown as digits.
            default -> String.valueOf(n);
        };
    }
}
