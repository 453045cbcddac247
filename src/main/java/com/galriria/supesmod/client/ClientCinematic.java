package com.galriria.supesmod.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** A short client-side cutscene: switches to third-person view for a number of ticks and restores
 *  the previous camera mode afterwards. */
public final class ClientCinematic {
    /** Master switch — false makes the whole cutscene a no-op. */
    public static boolean enabled = true;

    private static int left, total;
    private static float sweep;
    private static CameraType before;

    public static void play(int ticks, float totalSweepDegrees) {
        Minecraft mc = Minecraft.getInstance();
        // When disabled or with no player, the camera is not touched and no countdown starts.
        if (!enabled || mc.player == null) return;
        // A play during a running cutscene keeps the mode saved by the first call, so the end
        // restores the view from before it all.
        if (left <= 0) { // capture the view mode ONCE at cutscene start
            before = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        }
        // A shorter request never cuts a running cutscene short.
        left = Math.max(left, ticks);
        total = Math.max(left, ticks);
        sweep = totalSweepDegrees;
    }

    /** Counts the cutscene down and restores the prior camera mode when it ends. */
    @SubscribeEvent
    public void onTick(ClientTickEvent.Post event) {
        if (left <= 0) return;
        if (--left <= 0) {
            Minecraft mc = Minecraft.getInstance();
            // The saved mode is restored only when the view differs from it.
            if (before != null && mc.options.getCameraType() != before) mc.options.setCameraType(before);
            // Cleared so the next cutscene captures the view mode afresh.
            before = null;
        }
    }

    @SubscribeEvent
    public void onAngles(ViewportEvent.ComputeCameraAngles event) {
        if (left <= 0 || total <= 0) return;
    }
}
