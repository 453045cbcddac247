package com.galriria.supesmod.client;

import com.galriria.supesmod.network.OpenStabilityS2C;
import com.galriria.supesmod.power.Power;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The stability readout. A compact dark panel that never pauses the game: the
 * banked stability against the fall threshold, and each power with its cost.
 */
public class StabilityScreen extends Screen {
    private static final int PANEL_W = 260;
    private static final int PAD = 10;
    private static final int ROW_H = 12;

    private static final int BG = 0xF00E0E12;
    private static final int BORDER = 0xFF3A3A42;
    private static final int TITLE = 0xFFE8E8F0;
    private static final int BODY = 0xFFCFCFD6;
    private static final int MUTED = 0xFF8A8A93;
    private static final int GOOD = 0xFF4FD07A;
    private static final int WARN = 0xFFE0C02E;
    private static final int BAD = 0xFFE04A3A;

    private final OpenStabilityS2C read;

    public StabilityScreen(OpenStabilityS2C read) {
        super(Component.translatable("gui.galriria.stability"));
        this.read = read;
    }

    private int panelHeight() {
        // At least one row, which keeps space for the "none" line. With two powers the height is
        // 30 + 18 + 18 + 24 + 26 = 116.
        int powerRows = Math.max(1, read.powers().size());
        return PAD * 3 + 18                 // header + spacing
                + 18                        // the band bar + its caption
                + powerRows * ROW_H
                + 26;                       // the footer line
    }

    private int stabilityColour() {
        // 70 and up is good, 55 to 69 is a warning, and below 55 is bad. 55 is the same fall
        // threshold the bar's tick and the footer use, so all three must change together.
        int s = read.stability();
        if (s >= 70) return GOOD;
        return s >= 55 ? WARN : BAD;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        renderBackground(g, mouseX, mouseY, partial);
        int h = panelHeight();
        // Centred on screen. If the screen is smaller than the panel, x or y goes negative.
        int x = (this.width - PANEL_W) / 2;
        int y = (this.height - h) / 2;
        // The border is drawn one pixel larger, and the background then covers all but its edge.
        g.fill(x - 1, y - 1, x + PANEL_W + 1, y + h + 1, BORDER);
        g.fill(x, y, x + PANEL_W, y + h, BG);

        g.drawString(this.font, Component.translatable("gui.galriria.stability"), x + PAD, y + PAD, TITLE, false);
        g.drawString(this.font, read.subject(), x + PAD, y + PAD + ROW_H, MUTED, false);

        // THE BAND BAR — 0..100, the fall threshold marked, the live value filled
        // and also shown as a number below it.
        int barY = y + PAD + 26;
        int barW = PANEL_W - PAD * 2;
        g.fill(x + PAD - 1, barY - 1, x + PAD + barW + 1, barY + 9, 0xFF000000);
        g.fill(x + PAD, barY, x + PAD + barW, barY + 8, 0xFF2A2A30);
        // Fill is proportional: with barW 240, stability 55 gives 132 px. Zero or below draws no
        // fill.
        int fill = Math.round(barW * (read.stability() / 100f));
        if (fill > 0) g.fill(x + PAD, barY, x + PAD + fill, barY + 8, stabilityColour());
        // The fall threshold, as a tick — a mark, not a second colour.
        int floor = x + PAD + Math.round(barW * 0.55F);
        g.fill(floor, barY - 2, floor + 1, barY + 10, 0xFFFFFFFF);
        g.drawString(this.font,
                Component.translatable("gui.galriria.stability.value", read.stability()),
                x + PAD, barY + 12, stabilityColour(), false);

        // THE HOLD — each power and its cost.
        int rowY = barY + 26;
        if (read.powers().isEmpty()) {
            g.drawString(this.font, Component.translatable("gui.galriria.stability.none"),
                    x + PAD, rowY, MUTED, false);
        } else {
            for (int i = 0; i < read.powers().size(); i++) {
                // powers and costs are parallel lists read by the same index, so costs must be at
                // least as long as powers.
                java.util.Optional<Power> power = Power.byId(read.powers().get(i));
                // A skipped id doesn't advance rowY, so the rows stay packed, but panelHeight
                // still counted it.
                if (power.isEmpty()) continue;          // unknown id: skip it
                int cost = read.costs().get(i);
                g.drawString(this.font, Component.translatable(power.get().nameKey()),
                        x + PAD, rowY, BODY, false);
                Component right = cost == 0
                        ? Component.translatable("gui.galriria.stability.free")
                        : Component.translatable("gui.galriria.stability.cost", cost);
                // The cost is right-aligned to the panel's inner edge.
                int rw = this.font.width(right);
                g.drawString(this.font, right, x + PANEL_W - PAD - rw, rowY,
                        cost == 0 ? GOOD : MUTED, false);
                rowY += ROW_H;
            }
        }

        // THE CALL — the collector's line, otherwise whether stability is failing or holding.
        rowY += 6;
        // The collector line takes precedence over failing or holding.
        Component footer = read.collector()
                ? Component.translatable("gui.galriria.stability.collector")
                : read.stability() < 55
                        ? Component.translatable("gui.galriria.stability.failing")
                        : Component.translatable("gui.galriria.stability.holding");
        g.drawString(this.font, footer, x + PAD, rowY,
                read.collector() ? GOOD : (read.stability() < 55 ? BAD : MUTED), false);

        // Draws any widgets; this screen adds none of its own.
        for (Renderable w : renderables) w.render(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean isPauseScreen() {
        return false;        // a readout, not a menu — the world keeps moving
    }
}
