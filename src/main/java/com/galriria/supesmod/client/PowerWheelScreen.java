package com.galriria.supesmod.client;

import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.network.SelectPowerC2S;
import com.galriria.supesmod.power.IronMan;
import com.galriria.supesmod.power.Power;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import org.jetbrains.annotations.Nullable;

/**
 * The power wheel.
 *
 * <p>Releasing the switch-power keybind (key or mouse button) applies the hovered entry and closes the wheel.
 * Entries sit on a fixed ring, with the suit entry, if any, after the powers.
 */
public class PowerWheelScreen extends Screen {

    private static final float RADIUS = 78;
    /** Hovering inside this reads as "keep my current power". */
    private static final double DEAD_ZONE = 26;
    private static final int ICON = 16;
    private static final int SLOT = ICON + 10;
    private static final int RING = 0xB0101014;
    private static final int RING_EDGE = 0xFF2A2A32;
    private static final int SLOT_BG = 0xC0181820;
    private static final int LABEL = 0xFFE8E8F0;
    private static final int HINT = 0xFF8A8A93;

    private final List<Power> powers;
    /** Index in {@link #powers} of the power already held. */
    private final int held;
    private final @Nullable IronSuit suit;
    /** Whether the suit entry is the current choice. */
    private final boolean suitWorn;

    private int hover = -1;

    public PowerWheelScreen(List<Power> powers, int held, @Nullable IronSuit suit, boolean suitWorn) {
        super(Component.translatable("gui.galriria.power_wheel"));
        this.powers = powers;
        this.held = held;
        this.suit = suit;
        this.suitWorn = suitWorn;
    }

    /** Suit entry sits one slot past the last power, so the index space stays dense. */
    private int count() {
        return powers.size() + (suit == null ? 0 : 1);
    }

    private boolean isSuit(int i) {
        return suit != null && i == powers.size();
    }

    private double mx;
    private double my;
    /** Whether a mouse move has supplied the pointer since the wheel opened. */
    private boolean pointerSet;

    @Override
    protected void init() {
        // The pointer starts at the centre, inside the dead zone, so the wheel opens on "keep".
        mx = width / 2.0;
        my = height / 2.0;
        pointerSet = false;
    }

    /** Takes the pointer from the reported mouse position. */
    @Override
    public void mouseMoved(double x, double y) {
        mx = x;
        my = y;
        pointerSet = true;
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GalririaKeybinds.switchPower().getKey().getValue()) {
            confirm();
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // The switch keybind may be bound to a mouse button; releasing it confirms as well.
        if (GalririaKeybinds.switchPower().matchesMouse(button)) {
            confirm();
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    private void confirm() {
        // The suit entry toggles locally; a different power is requested from the server.
        if (hover >= 0) {
            if (isSuit(hover)) {
                // Choosing the suit sends no packet.
                ClientSuitStrip.set(true);
            } else if (hover < powers.size()) {
                // Picking any power clears the suit flag, even the held one, but a packet is sent
                // only for a different power.
                ClientSuitStrip.set(false);
                if (hover != held) {
                    PacketDistributor.sendToServer(new SelectPowerC2S(powers.get(hover).id()));
                }
            }
        }
        onClose();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Dim the world but never pause it.
        g.fill(0, 0, width, height, 0x60000000);

        // Hover is recomputed every frame here, and confirm() acts on the value from the last
        // rendered frame.
        int cx = width / 2;
        int cy = height / 2;
        // Until the first mouse move, the pointer follows the mouse position passed to render;
        // after that, only mouseMoved updates it.
        if (!pointerSet) {
            mx = mouseX;
            my = mouseY;
        }
        // This must run before the slots and label are drawn so that the highlight and the label
        // agree on one entry.
        hover = pick(cx, cy);

        drawRing(g, cx, cy);
        for (int i = 0; i < count(); i++) {
            double a = angleOf(i);
            int x = cx + (int) Math.round(Math.cos(a) * RADIUS);
            int y = cy + (int) Math.round(Math.sin(a) * RADIUS);
            if (isSuit(i)) {
                drawSuitSlot(g, x, y, i == hover, suitWorn);
            } else {
                // The held power is not highlighted while the suit entry is the current choice.
                drawSlot(g, powers.get(i), x, y, i == hover, !suitWorn && i == held);
            }
        }

        // Inside the dead zone, the label shows the keep hint in the dimmer colour.
        Component label = hover < 0
                ? Component.translatable("gui.galriria.power_wheel.keep")
                : isSuit(hover)
                        ? Component.translatable(suit.nameKey())
                        : Component.translatable(powers.get(hover).nameKey());
        int w = font.width(label);
        g.drawString(font, label, cx - w / 2, cy - 4, hover >= 0 ? LABEL : HINT, false);
    }

    /** Entry whose slot is under the pointer, -1 inside the dead zone or when there are no entries. */
    private int pick(int cx, int cy) {
        // With no entries, `step` would divide by zero.
        if (count() == 0) {
            return -1;
        }
        double dx = mx - cx;
        double dy = my - cy;
        if (Math.sqrt(dx * dx + dy * dy) < DEAD_ZONE) {
            return -1;
        }
        double angle = Math.atan2(dy, dx);
        double step = 2 * Math.PI / count();
        // Fold the cursor angle onto slot 0 then round to the nearest slot. Slot centres sit on `angleOf(i)`.
        double slot = ((angle - startAngle()) + step / 2) / step;
        // Rounding to thousandths, then floorMod, wraps negative slots. Example: slot -0.436
        // becomes -436, then 3564, which is entry 3.
        int i = (int) Math.floor(Math.floorMod(Math.round(slot * 1000), (long) count() * 1000) / 1000.0);
        // This keeps the result within the valid entry range of 0 to count() - 1.
        return Math.max(0, Math.min(count() - 1, i));
    }

    /** Slot 0 sits straight up. */
    private double startAngle() {
        return -Math.PI / 2;
    }

    private double angleOf(int index) {
        // Entries are spaced evenly and clockwise on screen, because screen y grows downward.
        return startAngle() + index * (2 * Math.PI) / count();
    }

    /** The ring is an annulus, not a disc, so the centre label stays readable. */
    private void drawRing(GuiGraphics g, int cx, int cy) {
        // Filled annulus from horizontal strips, so no rotation machinery for a donut that never turns.
        int inner = (int) DEAD_ZONE;
        // 78 + 13 + 4 gives an outer radius of 95, which clears the slot borders.
        int outer = (int) (RADIUS + SLOT / 2.0 + 4);
        for (int y = -outer; y <= outer; y++) {
            int half = (int) Math.sqrt(Math.max(0, outer * outer - y * y));
            // Rows within the dead-zone radius are drawn as two strips around the hole. Other rows
            // are drawn as one full strip.
            int hole = Math.abs(y) < inner ? (int) Math.sqrt(inner * inner - y * y) : 0;
            if (hole > 0) {
                g.fill(cx - half, cy + y, cx - hole, cy + y + 1, RING);
                g.fill(cx + hole, cy + y, cx + half, cy + y + 1, RING);
            } else {
                g.fill(cx - half, cy + y, cx + half, cy + y + 1, RING);
            }
        }
        // Edge line so the shape reads against a bright sky.
        g.fill(cx - outer, cy - outer - 1, cx + outer, cy - outer, RING_EDGE);
        // Only the top and bottom rows get an edge line.
        g.fill(cx - outer, cy + outer, cx + outer, cy + outer + 1, RING_EDGE);
    }

    private void drawSlot(GuiGraphics g, Power power, int x, int y, boolean hovered, boolean held) {
        int half = SLOT / 2;
        int light = PowerHudOverlay.wheelColor(power);

        // The border is one pixel wider than the slot. The hovered state takes precedence over the
        // held state.
        g.fill(x - half - 1, y - half - 1, x + half + 1, y + half + 1,
                hovered ? light : (held ? 0xFF4A4A56 : RING_EDGE));
        g.fill(x - half, y - half, x + half, y + half, SLOT_BG);

        ResourceLocation icon = ResourceLocation.fromNamespaceAndPath(
                "galriria", "textures/gui/power/" + power.id() + ".png");
        g.blit(icon, x - ICON / 2, y - ICON / 2, 0, 0, ICON, ICON, ICON, ICON);
    }

    /** The suit's single slot, lit with the player's suit light and showing the suit's item icon. */
    private void drawSuitSlot(GuiGraphics g, int x, int y, boolean hovered, boolean held) {
        int half = SLOT / 2;
        // The alpha is forced to full so the border is never transparent.
        int light = 0xFF000000 | IronMan.light(Minecraft.getInstance().player);

        g.fill(x - half - 1, y - half - 1, x + half + 1, y + half + 1,
                hovered ? light : (held ? 0xFF4A4A56 : RING_EDGE));
        g.fill(x - half, y - half, x + half, y + half, SLOT_BG);

        g.blit(ResourceLocation.fromNamespaceAndPath(
                "galriria", "textures/item/" + suit.id() + (suit.lex() ? "_chestplate.png" : "_helmet.png")),
                x - ICON / 2, y - ICON / 2, 0, 0, ICON, ICON, ICON, ICON);
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps running while the wheel is open.
        return false;
    }
}
