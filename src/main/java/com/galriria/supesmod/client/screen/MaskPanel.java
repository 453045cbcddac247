package com.galriria.supesmod.client.screen;

import com.galriria.supesmod.client.ClientFormStates;
import com.galriria.supesmod.client.ClientPowerState;
import com.galriria.supesmod.network.SetMaskShiftC2S;
import com.galriria.supesmod.power.LanternColor;
import com.galriria.supesmod.power.Power;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * The Lantern mask panel, drawn inside {@link SpectrumScreen}: a live model of the player, turnable
 * by dragging, with a slider under it that sets the mask offset. A click anywhere along the slider
 * jumps straight to that offset; the up and down keys step it.
 */
public class MaskPanel {

    private final SpectrumScreen parent;
    private final int left;
    private final int top;
    private final int width;
    private final int height;

    /** How far the figure has been turned by dragging, in degrees. */
    private float spin;

    /** A turn is in progress between mouse-down in the model and release. */
    private boolean turning;

    private static final int VIEW_W = 150;
    private static final int VIEW_H = 150;
    private static final int SLIDER_W = 180;
    /**
     * Offsets run from -4 to 4, giving STEPS + 1 notches on the rail.
     */
    private static final int STEPS = 8;

    public MaskPanel(SpectrumScreen parent, int left, int top, int width, int height) {
        this.parent = parent;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /** The mask can be set only by a Lantern owner who is not maskless. */
    public static boolean available() {
        var mc = Minecraft.getInstance();
        return mc.player != null
                && ClientPowerState.owns(Power.LANTERN)
                && !ClientFormStates.lanternMaskless(mc.player.getId());
    }

    private int tint() {
        // Falls back to WILL when the variant id matches no colour.
        return LanternColor.byId(ClientPowerState.getVariant())
                .orElse(LanternColor.WILL).rgb();
    }

    private static int shift() {
        var mc = Minecraft.getInstance();
        // 0 without a player, which is the rail's centre.
        return mc.player == null ? 0 : ClientFormStates.lanternMaskShift(mc.player.getId());
    }

    private int viewLeft() {
        return left + (width - VIEW_W) / 2;
    }

    private int viewTop() {
        return top + 14;
    }

    private int sliderLeft() {
        return left + (width - SLIDER_W) / 2;
    }

    private int sliderTop() {
        return viewTop() + VIEW_H + 16;
    }

    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        var mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        if (!available()) {
            // Nothing to set: say so instead of drawing the panel.
            Component none = Component.translatable("gui.galriria.mask.none");
            gui.drawCenteredString(this.parent.font(), none,
                    this.left + this.width / 2, this.top + this.height / 2 - 4, 0xFF8A8A94);
            return;
        }

        int tint = tint();

        // The viewport: a plate lit in the Lantern's colour at the top, then the figure at
        // whatever angle a drag left it.
        gui.fill(viewLeft(), viewTop(), viewLeft() + VIEW_W, viewTop() + VIEW_H, 0xFF0C0C10);
        gui.fillGradient(viewLeft() + 1, viewTop() + 1,
                viewLeft() + VIEW_W - 1, viewTop() + 40, 0x30000000 | tint, 0x00000000);
        gui.renderOutline(viewLeft(), viewTop(), VIEW_W, VIEW_H, 0xFF2E2E36);

        InventoryScreen.renderEntityInInventoryFollowsAngle(gui,
                viewLeft(), viewTop(), viewLeft() + VIEW_W, viewTop() + VIEW_H, 150, 0.36f,
                this.spin,
                0f,
                mc.player);

        Component title = Component.translatable("gui.galriria.mask.title");
        gui.drawString(this.parent.font(), title,
                this.left + (this.width - this.parent.font().width(title)) / 2,
                this.top + 3, 0xFFC8C8D2, false);

        slider(gui, mouseX, mouseY);

        Component hint = Component.translatable("gui.galriria.mask.hint");
        gui.drawString(this.parent.font(), hint,
                this.left + (this.width - this.parent.font().width(hint)) / 2,
                sliderTop() + 24, 0xFF5E5E68, false);
    }

    /** The offset slider: a track with one notch per step and a knob in the Lantern's colour. */
    private void slider(GuiGraphics gui, int mouseX, int mouseY) {
        int x = sliderLeft();
        int y = sliderTop();
        int tint = tint();
        int at = shift();

        // The current offset above the rail.
        Component readout = Component.translatable("gui.galriria.mask.offset", at);
        gui.drawString(this.parent.font(), readout,
                this.left + (this.width - this.parent.font().width(readout)) / 2,
                y - 12, 0xFF9A9AA4, false);

        // Rail, with a notch at every step.
        gui.fill(x, y + 4, x + SLIDER_W, y + 7, 0xFF1A1A20);
        gui.renderOutline(x, y + 4, SLIDER_W, 3, 0xFF34343E);
        // Inclusive bound, so both ends of the rail get a notch.
        for (int i = 0; i <= STEPS; i++) {
            int tick = x + i * SLIDER_W / STEPS;
            gui.fill(tick - 1, y + 1, tick + 1, y + 10, 0xFF2A2A32);
        }
        // Knob at the current offset, in the Lantern's colour.
        int knob = x + (at + 4) * SLIDER_W / STEPS;
        gui.fill(knob - 3, y - 1, knob + 4, y + 12, 0xFF000000 | tint);
        gui.renderOutline(knob - 3, y - 1, 7, 13, 0xFFE8E8F0);
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!available()) {
            return false;
        }
        // The click zone runs 4 px past each end of the rail, so the end steps are easy to hit.
        if (inside(mouseX, mouseY, sliderLeft() - 4, sliderTop() - 2, SLIDER_W + 8, 16)) {
            grab(mouseX);
            return true;
        }
        if (inside(mouseX, mouseY, viewLeft(), viewTop(), VIEW_W, VIEW_H)) {
            this.turning = true;
            return true;
        }
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // A turn begun in the viewport owns the drag until release, even across the slider.
        if (this.turning) {
            // Java's % keeps the sign, so spin stays strictly between -360 and 360.
            this.spin = (float) ((this.spin + dx * 2.0) % 360.0);
            return true;
        }
        // The drag zone is wider and taller than the click zone, so the knob keeps following a
        // cursor that strays off the rail. A drag need not start on the slider to move it.
        if (available() && inside(mouseX, mouseY,
                sliderLeft() - 20, sliderTop() - 8, SLIDER_W + 40, 28)) {
            grab(mouseX);
            return true;
        }
        return false;
    }

    public void mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing any button ends a turn.
        this.turning = false;
    }

    public boolean keyPressed(int key) {
        if (!available()) {
            return false;
        }
        // Up moves toward -4, the left end of the rail; down moves toward 4.
        if (key == GLFW.GLFW_KEY_UP) {
            set(shift() - 1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_DOWN) {
            set(shift() + 1);
            return true;
        }
        return false;
    }

    /** Maps the cursor on the rail to the nearest step. */
    private void grab(double mouseX) {
        // Fraction along the rail, which can fall outside 0..1 in the padded zones; set() clamps
        // the result. For example, 100 px in gives round(0.556 * 8) - 4 = 0.
        double t = (mouseX - sliderLeft()) / (double) SLIDER_W;
        set((int) Math.round(t * STEPS) - STEPS / 2);
    }

    private void set(int to) {
        // Offsets are kept in -4..4, matching the ends of the rail.
        int clamped = Math.max(-4, Math.min(4, to));
        // An unchanged step sends nothing, so dragging within one step or pressing a key at an end
        // costs no packet.
        if (clamped == shift()) {
            return;
        }
        // Update locally first so the change shows at once, then tell the server.
        var mc = Minecraft.getInstance();
        if (mc.player != null) {
            ClientFormStates.setMaskShift(mc.player.getId(), clamped);
        }
        PacketDistributor.sendToServer(new SetMaskShiftC2S(clamped));
    }
}
