/*
 * Shows a two-state bargain menu built from a server offer: first one button per offered power and
 * life, then, once one is pressed, a confirm and back pair. A press stores the choice in the
 * pending fields and calls rebuildWidgets, which reruns init. Both init and render switch on
 * pendingLabel and recompute the same centred panel from panelHeight. Confirm sends the choice to
 * the server and closes the screen, while back clears it and returns to the list.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.network.OpenSoulBargainS2C;
import com.galriria.supesmod.network.SoulPayC2S;
import com.galriria.supesmod.power.Power;

import java.util.Iterator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Lets the player pick one power or one life (shown in red) to give up, then asks
 * for confirmation before the choice is sent to the server.
 */
public class SoulBargainScreen extends Screen {

    private static final int PANEL_W = 280;
    private static final int ROW_H = 24;
    private static final int PAD = 12;

    private static final int BG = 0xF0140A06;
    private static final int BORDER = 0xFF4A2A18;
    private static final int TITLE = 0xFFF0C88A;
    private static final int MUTED = 0xFFA08060;
    private static final int WARN = 0xFFE06A3A;

    private final OpenSoulBargainS2C offer;

    /** One pending choice at a time – press a row, then confirm. */
    private String pendingPower;
    /**
     * -1 means no life is chosen. Picking a power resets it to -1, so only one of pendingPower and
     * pendingLife is set at a time.
     */
    private int pendingLife = -1;
    private Component pendingLabel;

    public SoulBargainScreen(OpenSoulBargainS2C offer) {
        super(Component.translatable("gui.galriria.soul_bargain"));
        this.offer = offer;
    }

    /**
     * Replaces whatever screen is open; the return value is always null.
     */
    public static Object open(OpenSoulBargainS2C offer) {
        Minecraft.getInstance().setScreen(new SoulBargainScreen(offer));
        return null;
    }

    private int rows() {
        return offer.powers().size() + offer.lifeIds().size();
    }

    /**
     * A 60-pixel header, one 24-pixel row per choice, and 46 more for the confirm buttons. There
     * is at least one row, so an empty offer still has room for its message. For example, 2 powers
     * and 1 life give 60 + 3*24 = 132, or 178 once a choice is pending, since the rows still
     * count.
     */
    private int panelHeight() {
        return 60 + Math.max(1, rows()) * ROW_H + (pendingLabel != null ? 46 : 0);
    }

    @Override
    protected void init() {
        int h = panelHeight();
        int x = (this.width - PANEL_W) / 2;
        int y = (this.height - h) / 2;
        // Rows start 46 below the panel top, under the title and hint, with each 20-tall button in
        // a 24-pixel slot.
        int rowY = y + PAD + 34;

        if (pendingLabel == null) {
            for (String pid : offer.powers()) {
                Component name = Power.byId(pid).<Component>map(p -> Component.translatable(p.nameKey()))
                        .orElse(Component.literal(pid));
                this.addRenderableWidget(Button.builder(name, b -> {
                    pendingPower = pid;
                    pendingLife = -1;
                    pendingLabel = name;
                    rebuildWidgets();
                }).bounds(x + PAD, rowY, PANEL_W - 2 * PAD, 20).build());
                rowY += ROW_H;
            }
            for (int i = 0; i < offer.lifeIds().size(); i++) {
                int id = offer.lifeIds().get(i);
                // Names are read by index alongside lifeIds, so lifeNames needs at least as many
                // entries.
                Component name = Component.literal(offer.lifeNames().get(i)).withStyle(ChatFormatting.RED);
                this.addRenderableWidget(Button.builder(name, b -> {
                    pendingPower = null;
                    pendingLife = id;
                    pendingLabel = name;
                    rebuildWidgets();
                }).bounds(x + PAD, rowY, PANEL_W - 2 * PAD, 20).build());
                rowY += ROW_H;
            }
        } else {
            this.addRenderableWidget(Button.builder(Component.translatable("gui.galriria.soul_bargain.confirm"), b -> {
                // A life choice sends an empty power id, and a power choice sends life -1.
                PacketDistributor.sendToServer(new SoulPayC2S(pendingPower == null ? "" : pendingPower, pendingLife));
                onClose();
            }).bounds(x + PAD, y + h - PAD - 44, PANEL_W - 2 * PAD, 20).build());
            this.addRenderableWidget(Button.builder(Component.translatable("gui.galriria.soul_bargain.back"), b -> {
                pendingPower = null;
                pendingLife = -1;
                pendingLabel = null;
                rebuildWidgets();
            }).bounds(x + PAD, y + h - PAD - 20, PANEL_W - 2 * PAD, 20).build());
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, this.width, this.height, 0xC0000000);

        int h = panelHeight();
        int x = (this.width - PANEL_W) / 2;
        int y = (this.height - h) / 2;
        // The border fill is one pixel larger on every side, so the background drawn over it
        // leaves a frame.
        g.fill(x - 1, y - 1, x + PANEL_W + 1, y + h + 1, BORDER);
        g.fill(x, y, x + PANEL_W, y + h, BG);

        g.drawString(this.font, Component.translatable("gui.galriria.soul_bargain"), x + PAD, y + PAD, TITLE, false);
        // Only the first wrapped line of the hint fits above the rows.
        Iterator<FormattedCharSequence> lines = this.font
                .split(Component.translatable("gui.galriria.soul_bargain.hint"), PANEL_W - 2 * PAD).iterator();
        if (lines.hasNext()) {
            g.drawString(this.font, lines.next(), x + PAD, y + PAD + 12, MUTED, false);
        }

        if (pendingLabel != null) {
            // The question takes the place of the first choice row, since no choice buttons exist
            // in this state.
            g.drawString(this.font, Component.translatable("gui.galriria.soul_bargain.sure", pendingLabel),
                    x + PAD, y + PAD + 34, WARN, false);
        } else if (rows() == 0) {
            g.drawString(this.font, Component.translatable("vormir.galriria.nothing_to_give"),
                    x + PAD, y + PAD + 34, MUTED, false);
        }

        // Widgets are drawn by hand after the panel so they sit on top of it.
        for (Renderable w : this.renderables) w.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps a single-player world running while the menu is open.
        return false;
    }
}
