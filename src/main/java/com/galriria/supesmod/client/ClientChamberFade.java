package com.galriria.supesmod.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/** The chamber fade-to-black, drawn over the whole screen. It darkens over the first half of the
 *  hold and clears over the second. */
public final class ClientChamberFade {
    private ClientChamberFade() {}

    /**
     * Long.MIN_VALUE means no fade is running; render draws nothing.
     */
    private static long startedAt = Long.MIN_VALUE;
    private static int length;

    /** Begin a fade lasting {@code holdTicks} ticks. */
    public static void start(int holdTicks) {
        ClientLevel level = Minecraft.getInstance().level;
        // Without a level, the fade starts at time 0. Render returns early until a level exists.
        startedAt = level == null ? 0L : level.getGameTime();
        // Never below 1, so the half used for dividing in render is never zero.
        length = Math.max(1, holdTicks);
    }

    public static void register(RegisterGuiLayersEvent event) {
        event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath("galriria", "chamber_fade"),
                ClientChamberFade::render);
    }

    private static void render(GuiGraphics g, DeltaTracker delta) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || startedAt == Long.MIN_VALUE) return;
        // Adding the partial tick makes the fade change every frame, not only on ticks.
        float age = (level.getGameTime() - startedAt) + delta.getGameTimeDeltaPartialTick(false);
        // Once age leaves 0..length, the fade ends itself by resetting the start. A negative age
        // (game time behind the start) ends it too.
        if (age < 0f || age > length) {
            startedAt = Long.MIN_VALUE;
            return;
        }
        float half = length / 2f;
        // Example with length 40: age 10 gives 0.5, age 20 gives 1, and age 30 gives 0.5 again.
        float intensity = age <= half ? age / half : (length - age) / half; // fade in, then out
        int alpha = Math.round(Math.max(0f, Math.min(1f, intensity)) * 255f);
        // With RGB 0, the colour is black at the computed alpha.
        if (alpha > 0) g.fill(0, 0, g.guiWidth(), g.guiHeight(), alpha << 24); // black
    }

    /** Drop the fade immediately. */
    public static void clear() {
        startedAt = Long.MIN_VALUE;
    }
}
