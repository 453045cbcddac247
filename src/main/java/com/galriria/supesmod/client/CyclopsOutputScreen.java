package com.galriria.supesmod.client;

import com.galriria.supesmod.network.SetOpticOutputC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Ring selector for the Cyclops output rate. Levels 1-5 are laid around
 * a circle; the level under the pointer is the one that will be set. Releasing
 * the key (or clicking) confirms and sends the packet.
 */
public class CyclopsOutputScreen extends Screen {

    /** Distance from centre to the levels. */
    private static final float RADIUS = 92f;
    /** Pointer inside this radius selects nothing. */
    private static final double DEAD_ZONE = 30.0;

    private static final int SLOT = 34;

    private static final int RING = 0xC0140404;
    private static final int EDGE = 0xFF5A1A18;
    private static final int TITLE = 0xFFFFE0DA;
    private static final int MUTED = 0xFF9A6A66;
    private static final int HOT = 0xFFFF3A28;
    private static final int CURRENT = 0xFF8A2018; // the level already set

    private final int current;
    private int hovered = -1;
    private double pointerX, pointerY;
    private boolean pointerSet;

    public CyclopsOutputScreen(int current) {
        super(Component.translatable("gui.galriria.optic_output"));
        // Clamping keeps an out-of-range level marking the nearest end slot instead of none.
        this.current = Math.max(1, Math.min(5, current));
    }

    /** Opens the ring with the given level marked as current. */
    public static Object open(int current) {
        Minecraft.getInstance().setScreen(new CyclopsOutputScreen(current));
        // This always returns null.
        return null;
    }

    @Override
    protected void init() {
        // Start the pointer in the centre so no level is pre-armed.
        pointerX = width / 2.0;
        pointerY = height / 2.0;
        // Until the first mouseMoved, render follows the mouse position it is passed.
        pointerSet = false;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        pointerX = mouseX;
        pointerY = mouseY;
        pointerSet = true;
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Releasing the open key confirms.
        if (keyCode == GalririaKeybinds.get(0).getKey().getValue()) {
            confirm();
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        confirm();
        return true;
    }

    private void confirm() {
        // Confirming inside the dead zone closes the screen without sending anything. The packet
        // carries a level from 1 to 5.
        if (hovered >= 0) {
            PacketDistributor.sendToServer(new SetOpticOutputC2S(hovered + 1));
        }
        onClose();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xA0000000);

        int cx = width / 2;
        int cy = height / 2;
        if (!pointerSet) {
            pointerX = mouseX;
            pointerY = mouseY;
        }
        // hovered is recomputed only here, so confirm acts on the slot from the last rendered
        // frame.
        hovered = pick(cx, cy);

        int n = 5;
        for (int i = 0; i < n; i++) {
            // Level 1 at the top, then clockwise.
            double ang = angleOf(i, n);
            int px = cx + (int) Math.round(Math.cos(ang) * RADIUS);
            int py = cy + (int) Math.round(Math.sin(ang) * RADIUS);
            int level = i + 1;
            boolean hot = i == hovered;
            boolean set = level == current;

            int half = SLOT / 2;
            // The border prefers the hover colour over the current-level colour.
            g.fill(px - half - 1, py - half - 1, px + half + 1, py + half + 1, hot ? HOT : (set ? CURRENT : EDGE));
            g.fill(px - half, py - half, px + half, py + half, RING);

            // Level number, plus a rising bar so the ramp reads at a glance.
            int barH = 4 + (level - 1) * 5;
            // The bar grows 5 px per level, from 4 px at level 1 to 24 px at level 5, so it stays
            // inside the 34 px slot.
            g.fill(px - 6, py + half - 4 - barH, px + 6, py + half - 4, hot ? HOT : CURRENT);

            Component label = Component.literal(Integer.toString(level));
            int w = font.width(label);
            g.drawString(font, label, px - w / 2, py - half + 2, hot ? TITLE : MUTED, false);
        }

        Component title = Component.translatable("gui.galriria.optic_output");
        int tw = font.width(title);
        g.drawString(font, title, cx - tw / 2, cy - 4, MUTED, false);
    }

    /** The level under the pointer, or -1 inside the dead zone. */
    private int pick(int cx, int cy) {
        int n = 5;
        double dx = pointerX - cx;
        double dy = pointerY - cy;
        // The dead zone is measured in GUI pixels from the screen centre.
        if (Math.sqrt(dx * dx + dy * dy) < DEAD_ZONE) return -1;
        double step = 2 * Math.PI / n;
        // Shift half a step so each slot owns the wedge centred on it.
        double rel = Math.atan2(dy, dx) + Math.PI / 2 + step / 2;
        rel = rel / (2 * Math.PI);
        rel -= Math.floor(rel);
        // The min guards against rel × n reaching n through floating-point rounding.
        return Math.min(n - 1, (int) (rel * n));
    }

    private double angleOf(int index, int n) {
        // Screen y grows downward, so a rising angle runs clockwise from the top.
        return -Math.PI / 2 + index * 2 * Math.PI / n;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the ring is open.
        return false;
    }
}
