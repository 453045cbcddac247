/*
 * Runs a decaying camera shake. start sets the strength and duration, the tick handler counts the
 * remaining ticks down, and the camera handler adds out-of-phase sine offsets to pitch, yaw and
 * roll. The handlers are instance methods, so they only run once an instance is registered on the
 * event bus, while the state itself is static.
 */
package com.galriria.supesmod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * [UI] 屏幕震动：相机 pitch/yaw/roll 的抖动，幅度随剩余时间的平方衰减。
 */
public final class ClientShake {
    private static float strength;
    private static int left, total;

    /** 起一阵震动：新强度不低于当前衰减后的强度才覆盖。 */
    public static void start(float power, int ticks) {
        // 当前震动按剩余比例打折后的强度；新来的更弱就不覆盖
        float remaining = strength * (left / (float) Math.max(1, total));
        if (power >= remaining) {
            strength = power;
            left = ticks;
            total = ticks;
        }
    }

    @SubscribeEvent
    public void onTick(ClientTickEvent.Post e) {
        if (left > 0) left--;
    }

    @SubscribeEvent
    public void onCamera(ViewportEvent.ComputeCameraAngles e) {
        if (left <= 0 || Minecraft.getInstance().isPaused()) return;
        // Subtracting the partial tick makes the fade move smoothly between ticks: 10 of 20 ticks
        // left at half a tick gives 0.475.
        float remaining = (left - (float) e.getPartialTick()) / total;
        // On the first frame amount is 4.5 × strength, and by the halfway point it has dropped to
        // a quarter of that.
        float amount = strength * remaining * remaining * 4.5F; // 衰减：开头强、结尾弱
        // Game time drives the waves; without a level only the partial tick is used.
        double t = (Minecraft.getInstance().level == null
                ? 0 : Minecraft.getInstance().level.getGameTime())
                + e.getPartialTick();
        // 三轴错相位振荡：点头 + 转身 + 歪头
        e.setPitch(e.getPitch() + amount * Mth.sin((float) (t * 2.9)) * 0.8F);
        e.setYaw(e.getYaw() + amount * Mth.sin((float) (t * 3.7 + 1.3)) * 0.6F);
        e.setRoll(e.getRoll() + amount * Mth.sin((float) (t * 2.3 + 2.1)));
    }
}
