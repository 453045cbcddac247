package com.galriria.supesmod.client;

import com.galriria.supesmod.network.SetWeatherC2S;
import com.galriria.supesmod.power.WeatherControl;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/** The weather wheel: sky icons fanned round the centre, picked by the pointer's direction.
 *  Clicking or releasing the weather key commits the selected sky. The game keeps running
 *  (non-pausing) while it is open. */
public class WeatherMenuScreen extends Screen {

    private static final float RADIUS = 92f;
    private static final double DEAD_ZONE = 30;          // px from centre with no selection
    private static final int SLOT = 34;
    private static final int ICON = 16;                  // icons are drawn 1:1 from 16x16 textures

    private static final int RING = 0xc0061018;
    private static final int EDGE = 0xff1e4a62;
    private static final int TITLE = 0xffdff4ff;
    private static final int MUTED = 0xff7899a8;
    private static final int HOT = 0xff6fd0f0;

    private final List<WeatherControl.Sky> skies;
    private int hovered = -1;
    private double pointerX, pointerY;
    private boolean pointerSet;

    public WeatherMenuScreen(List<String> skyIds) {
        super(Component.translatable("gui.galriria.weather_menu"));
        // Unknown ids are dropped, so slot indexes refer to this filtered list and not to skyIds.
        skies = skyIds.stream().map(WeatherControl.Sky::byId).filter(s -> s != null).toList();
    }

    /** Opens the wheel for the given sky ids. */
    public static Object open(List<String> skyIds) {
        Minecraft.getInstance().setScreen(new WeatherMenuScreen(skyIds));
        // Always returns null. The only effect is opening the screen.
        return null;
    }

    @Override
    protected void init() {
        pointerX = width / 2.0;
        pointerY = height / 2.0;
        // Reset on every init so that render follows the reported cursor again until the next real
        // mouse move.
        pointerSet = false;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        pointerX = mouseX;
        pointerY = mouseY;
        pointerSet = true;
    }

    /** Releasing the weather key commits. */
    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GalririaKeybinds.get(2).getKey().getValue()) {
            confirm();
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any button commits. Outside the ring or dead zone, hovered is -1 and the screen just
        // closes.
        confirm();
        return true;
    }

    private void confirm() {
        // hovered is whatever the last render picked. -1 or an out-of-range index closes without
        // sending anything.
        if (hovered >= 0 && hovered < skies.size()) {
            PacketDistributor.sendToServer(new SetWeatherC2S(skies.get(hovered).id()));
        }
        onClose();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xa0000000);
        int cx = width / 2;
        int cy = height / 2;

        if (!pointerSet) {           // until the mouse moves, follow the reported cursor position
            pointerX = mouseX;
            pointerY = mouseY;
        }

        // Picked before drawing, so the highlighted slot is exactly what a click or key release
        // sends.
        hovered = pick(cx, cy);
        for (int i = 0; i < skies.size(); i++) {
            double angle = angleOf(i);
            int px = cx + (int) Math.round(Math.cos(angle) * RADIUS);
            int py = cy + (int) Math.round(Math.sin(angle) * RADIUS);
            boolean hot = i == hovered;
            int h = SLOT / 2;
            g.fill(px - h - 1, py - h - 1, px + h + 1, py + h + 1, hot ? HOT : EDGE);
            g.fill(px - h, py - h, px + h, py + h, RING);
            // Each sky id needs a matching textures/gui/weather/<id>.png.
            g.blit(ResourceLocation.fromNamespaceAndPath("galriria",
                            "textures/gui/weather/" + skies.get(i).id() + ".png"),
                    px - ICON / 2, py - ICON / 2, 0, 0, ICON, ICON, ICON, ICON);
        }

        Component label = Component.translatable("gui.galriria.weather_menu");
        g.drawString(font, label, cx - font.width(label) / 2, cy - 4, MUTED, false);
    }

    /** The sky nearest the pointer's direction, or -1 inside the dead zone. Slot angles
     *  mirror {@link #angleOf} so what you hover is what you get. */
    private int pick(int cx, int cy) {
        if (skies.isEmpty()) return -1;
        double dx = pointerX - cx;
        double dy = pointerY - cy;
        if (Math.sqrt(dx * dx + dy * dy) < DEAD_ZONE) return -1;
        double step = Math.PI * 2 / skies.size();
        // Example with 4 skies (step π/2): pointer straight up gives atan2 = -π/2, so rel = π/4.
        // That is 0.125 of a turn, 0.5 of 4 slots, which is slot 0, drawn at the top.
        double rel = Math.atan2(dy, dx) + Math.PI / 2 + step / 2;   // zero at the top, offset half a slot
        rel = (rel / (Math.PI * 2));
        // Wraps into [0, 1), including negative turns from atan2.
        rel -= Math.floor(rel);
        // Guards against rel * size rounding up to size.
        return Math.min(skies.size() - 1, (int) (rel * skies.size()));
    }

    private double angleOf(int i) {
        // Slot 0 sits at the top. Since screen y grows downward, later slots run clockwise.
        return -Math.PI / 2 + i * Math.PI * 2 / skies.size();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
