package com.galriria.supesmod.client;

import com.galriria.supesmod.network.WolverineClimbC2S;
import com.galriria.supesmod.power.ActionFx;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.Wolverine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Bone Claws client cues:
 *
 * <ul>
 * <li>Climb — pressing against a climbable face with the claw toggles on climbs the wall; the
 * climbing state is sent to the server.</li>
 * <li><b>Rage</b> — while the rage action effect (122) is live, a red vignette pulses and
 * opening any container is refused client-side.</li>
 * </ul>
 */
public final class ClientWolverine {
    /** Server's verdict on whether the claws are adamantium. */
    private static boolean adamantium;
    /**
     * The last climbing state sent to the server; packets go only on change, plus a keep-alive.
     */
    private boolean climbing;

    public static void setAdamantium(boolean metal) { adamantium = metal; }

    /** The server's current verdict. */
    public static boolean adamantium() { return adamantium; }

    private static boolean raging(LocalPlayer p) {
        return p != null && ClientActionFx.has(p.getId(), ActionFx.WOL_RAGE);
    }

    @SubscribeEvent
    public void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Climb: bone claws with toggles 0 and 2 on, pushing into a climbable face.
        boolean now = p != null
                && ClientPowerState.getPower().filter(pw -> pw == Power.BONE_CLAWS).isPresent()
                && ClientPowerState.getToggle(0)
                && ClientPowerState.getToggle(2)
                && p.horizontalCollision
                && biteable(p);
        if (now) {
            // Shift holds position on the wall (zero vertical motion); otherwise climb upward.
            Vec3 v = p.getDeltaMovement();
            // This replaces vertical velocity each tick, cancelling gravity. Horizontal motion is
            // kept so pushing into the wall keeps horizontalCollision set.
            p.setDeltaMovement(v.x, p.isShiftKeyDown() ? 0.0 : 0.22, v.z);
            // Fall distance is cleared so letting go after a long climb doesn't land as one big
            // fall.
            p.fallDistance = 0;
            // A scrape sound every 6 ticks while climbing.
            if (p.tickCount % 6 == 0) {
                p.level().playLocalSound(p.getX(), p.getY(), p.getZ(), SoundEvents.TRIDENT_HIT,
                        SoundSource.PLAYERS, 0.25F, 1.8F, false);
            }
        }
        // Send only on a start/stop transition. While climbing, the state is resent every 5 ticks.
        // p is non-null whenever now is true.
        if (now != climbing) {
            climbing = now;
            if (p != null && mc.getConnection() != null) {
                PacketDistributor.sendToServer(new WolverineClimbC2S(now));
            }
        } else if (now && p.tickCount % 5 == 0) {
            PacketDistributor.sendToServer(new WolverineClimbC2S(true)); // keep-alive
        }
        // Closes a container already open when rage begins; onScreen blocks new ones.
        if (raging(p) && mc.screen instanceof AbstractContainerScreen) {
            p.closeContainer();
        }
    }

    /** Client-side bite test: a climbable block in front at foot or head height. */
    private static boolean biteable(LocalPlayer p) {
        // Checks the block straight ahead on the horizontal facing, at foot and head height.
        Direction facing = p.getDirection();
        for (int dy = 0; dy <= 1; dy++) {
            BlockPos at = p.blockPosition().above(dy).relative(facing);
            // The server's adamantium verdict is passed so this test agrees with the server's
            // climbable rule.
            if (Wolverine.climbable(p.level().getBlockState(at), adamantium)) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public void onScreen(ScreenEvent.Opening event) {
        if (raging(Minecraft.getInstance().player)
                && event.getNewScreen() instanceof AbstractContainerScreen) {
            // Only container screens are refused; other screens still open during rage.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!raging(mc.player)) {
            return;
        }
        // Dim red rage sheen with darker gradients at the top and bottom edges.
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        // Slow red pulse so the sheen breathes.
        float pulse = 0.5F + 0.5F * (float) Math.sin((mc.player.tickCount + event.getPartialTick().getGameTimeDeltaPartialTick(false)) * 0.25);
        // pulse is in [0,1] with a period of about 25 ticks (2π/0.25), so alpha swings 60 to 90.
        int a = (int) (60 + 30 * pulse);
        g.fill(0, 0, w, h, (a << 24) | 0x8a0000);
        // Edge bands are a tenth of the width, at least 8 px; 480 wide gives 48. Edge alpha is the
        // sheen's plus 60, capped at 255.
        int edge = Math.max(8, w / 10);
        int ea = Math.min(255, a + 60);
        // Opaque at the screen edge fading inward; the bottom band is the mirror.
        g.fillGradient(0, 0, w, edge, (ea << 24) | 0x400000, 0x00400000);
        g.fillGradient(0, h - edge, w, h, 0x00400000, (ea << 24) | 0x400000);
    }
}
