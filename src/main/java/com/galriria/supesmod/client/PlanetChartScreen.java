/*
 * Turns a list of planet ids into a centred column of buttons. Each button sends a
 * TravelToPlanetC2S carrying its id, then closes the screen. open builds the screen and hands it
 * to the client. init lays out the buttons, and render puts the title above them using the same
 * height formula, so the two formulas must change together.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.network.TravelToPlanetC2S;
import com.galriria.supesmod.power.SpaceTravel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** The planet chart: one button per planet the server lists; picking one flies there.
 *  Closing it sends nothing. Does not pause the game. */
public class PlanetChartScreen extends Screen {

    /**
     * Held as passed in, not copied; init and render both read its size, and its order sets the
     * buttons' order from top to bottom.
     */
    private final List<String> planets;

    public PlanetChartScreen(List<String> planets) {
        super(Component.translatable("gui.galriria.planet_chart"));
        this.planets = planets;
    }

    /** Opens the chart for the given planet ids. */
    public static Object open(List<String> planets) {
        Minecraft.getInstance().setScreen(new PlanetChartScreen(planets));
        // Always null; the only effect is opening the screen.
        return null;
    }

    @Override
    protected void init() {
        // The column is centred on the screen: with 3 planets on a screen 240 high, top is 120 -
        // 36 = 84, so the buttons sit at y 84, 108 and 132, each 180 wide and 20 tall.
        int cx = width / 2;
        // Buttons are 24 px apart and centred as a block, as in the transfer menu.
        int top = height / 2 - (planets.size() * 24) / 2;
        for (int i = 0; i < planets.size(); i++) {
            String id = planets.get(i);
            SpaceTravel.Planet planet = SpaceTravel.Planet.byId(id);
            // An id the chart doesn't know is shown as its raw text; the server ignores it.
            Button button = Button.builder(planet == null ? Component.literal(id)
                            : Component.translatable(planet.nameKey()), b -> {
                        // The lambda captures this row's id, so each button sends its own planet;
                        // the packet goes out before the screen closes, and onClose itself sends
                        // nothing.
                        PacketDistributor.sendToServer(new TravelToPlanetC2S(id));
                        onClose();
                    }).bounds(cx - 90, top + i * 24, 180, 20).build();
            // An unknown id gets no tooltip, since there is no description key to look it up by.
            if (planet != null) button.setTooltip(Tooltip.create(Component.translatable(planet.descKey())));
            addRenderableWidget(button);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        // The title uses the same top as init and sits 20 px above the first button, in opaque
        // white; if either top formula changes, the title no longer lines up with the buttons.
        g.drawCenteredString(font, title, width / 2, height / 2 - (planets.size() * 24) / 2 - 20, 0xFFFFFFFF);
        // Widgets are drawn after the background and the title, so they come out on top of both.
        for (Renderable r : renderables) r.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
