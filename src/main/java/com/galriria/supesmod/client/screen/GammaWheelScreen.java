/*
 * Shows a radial menu for one numbered wheel, with three options on wheel 0 and two on every
 * other. Each frame, render works out which slice the mouse is over and stores it in hovered,
 * which mouseClicked then reads. A click on a slice, or a number key from 1, sends a GammaWheelC2S
 * with the wheel and option index and closes the screen.
 */
package com.galriria.supesmod.client.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.galriria.supesmod.network.GammaWheelC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.neoforged.neoforge.network.PacketDistributor;

/** Radial picker for one gamma wheel's options; the choice is sent to the server. */
public class GammaWheelScreen extends Screen {
    private static final int RADIUS = 62;
    /**
     * Dead-zone radius: within 24 pixels of the centre nothing is hovered, and there is no outer
     * limit.
     */
    private static final int INNER = 24;

    private final int wheel;
    private final int options;
    private final int accent;
    private int hovered = -1;

    public GammaWheelScreen(int wheel) {
        super(Component.translatable("gui.galriria.gamma_wheel." + wheel));
        this.wheel = wheel;
        this.options = wheel == 0 ? 3 : 2;
        // Wheel 1, and any number past 11, takes the final colour.
        this.accent = wheel == 0 ? 0xFFE0502A : wheel == 2 ? 0xFF6A2A8C
                : wheel == 3 ? 0xFFE0B040 : wheel == 4 ? 0xFF6FB4FF : wheel == 5 ? 0xFFA070FF
                : wheel == 6 ? 0xFFFF33D9 : wheel == 7 ? 0xFFDDEEFF : wheel == 8 ? 0xFF2BFF6E
                : wheel == 9 ? 0xFFFF8A1E : wheel == 10 ? 0xFF5A9BD8 : wheel == 11 ? 0xFFB0C8E0
                : 0xFFB8A050;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        int cx = width / 2;
        int cy = height / 2;

        double dx = mouseX - cx;
        double dy = mouseY - cy;
        hovered = -1;
        if (dx * dx + dy * dy > INNER * INNER) {
            // Shifts so straight up is 0 and angles grow clockwise. With three options, a pointer
            // right of centre gives 90, and 90 / 120 = 0.75 gives option 0. Below gives 180, which
            // is option 1, and left gives 270, which is option 2.
            double angle = Math.toDegrees(Math.atan2(dy, dx)) + 90.0; // 0 at top
            if (angle < 0) angle += 360.0;
            // The modulo keeps the index within 0 to options - 1.
            hovered = (int) (angle / (360.0 / options)) % options;
        }
        // Lift the wheel above the dimmed backdrop.
        g.pose().pushPose();
        g.pose().translate(0, 0, 200);

        double slice = 360.0 / options;
        for (int i = 0; i < options; i++) {
            // Each label sits at the middle of its slice, measured the same way as hovered. With
            // two options, option 0 is centred to the right and option 1 to the left.
            double mid = Math.toRadians(i * slice + slice / 2.0 - 90.0);
            // Box centres lie RADIUS - 19 = 43 pixels from the screen centre.
            int px = cx + (int) (Math.cos(mid) * (RADIUS - 19));
            int py = cy + (int) (Math.sin(mid) * (RADIUS - 19));
            boolean over = hovered == i;
            g.fill(px - 34, py - 14, px + 34, py + 14, over ? 0xD0402418 : 0xA0141418);
            g.renderOutline(px - 34, py - 14, 68, 28, over ? accent : 0xFF34343C);

            Component label = Component.translatable(
                    "gui.galriria.gamma_wheel." + wheel + "." + i);
            g.drawString(font, label, px - font.width(label) / 2, py - 9,
                    over ? 0xffffffff : 0xFFB8B8C0, false);
            Component hint = Component.literal(String.valueOf(i + 1));
            g.drawString(font, hint, px - font.width(hint) / 2, py + 3,
                    0xFF6A6A74, false);
        }
        g.drawString(font, title, cx - font.width(title) / 2, cy - RADIUS - 30,
                0xFFE8E8F0, true);
        g.pose().popPose();

        // Widgets (and their tooltips) paint over the wheel above.
        for (var r : renderables) r.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Uses the slice found in the last render; a click in the dead zone falls through to the
        // default handling.
        if (hovered >= 0) {
            choose(hovered);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // The key codes for 1 onward are consecutive, so key 2 picks option 1; keys past the
        // option count are passed on.
        if (key >= InputConstants.KEY_1 && key < InputConstants.KEY_1 + options) {
            choose(key - InputConstants.KEY_1);
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    private void choose(int option) {
        PacketDistributor.sendToServer(new GammaWheelC2S(wheel, option));
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F));
        onClose();
    }
}
