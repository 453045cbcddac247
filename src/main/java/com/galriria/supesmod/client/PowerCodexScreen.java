/*
 * Shows a read-only, scrollable panel of the client's codex powers, each a header that expands
 * into its slot label, description and visible abilities. render both draws and rebuilds hitBoxes
 * and hitKeys on every call, so mouseClicked always tests the layout from the latest draw. Clicks
 * toggle ids in expanded, which the next render reads. render also records contentHeight, which
 * mouseScrolled uses to clamp scroll. Ability lists come from SymbioteAbilities.resolve with the
 * client's taint flag and variant, fetched anew on every draw.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.client.screen.CodexScreen;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerAbility;
import com.galriria.supesmod.power.SymbioteAbilities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/** The power codex: every codex power as a collapsible row of abilities with icons, description, activation type and cooldown. Read-only. */
public class PowerCodexScreen extends Screen {
    private static final int PANEL_W = 300;
    private static final int PANEL_H = 200;
    private static final int PAD = 10;
    private static final int ROW_H = 26; // ability entry header height, including padding
    private static final int BG = 0xF00E0E12;
    private static final int BORDER = 0xFF3A3A42;
    private static final int HEADER = 0xFFFFE066;
    private static final int BODY = 0xFFCFCFD6;
    private static final int MUTED = 0xFF8A8A93;
    private static final int ROW_BG = 0x40FFFFFF; // translucent white

    /**
     * Fetched once in the constructor.
     */
    private final List<Power> powers;
    /**
     * Power ids whose rows are open; every row starts collapsed.
     */
    private final Set<String> expanded = new HashSet<>();
    /**
     * Parallel to hitKeys: box i is {x1, y1, x2, y2} for the header of the power id at index i.
     */
    private final List<int[]> hitBoxes = new ArrayList<>();
    private final List<String> hitKeys = new ArrayList<>();
    private int scroll;
    /**
     * Full laid-out height in pixels, independent of scroll. It is 0 before the first render, so
     * scrolling then clamps to 0.
     */
    private int contentHeight;

    public PowerCodexScreen() {
        super(Component.translatable("gui.galriria.codex"));
        this.powers = ClientPowerState.codexPowers();
    }

    private int left() {
        // Centres the panel; in a window narrower than 300 this goes negative.
        return (this.width - PANEL_W) / 2;
    }

    private int top() {
        return (this.height - PANEL_H) / 2;
    }

    private List<PowerAbility> abilitiesOf(Power power) {
        return SymbioteAbilities.resolve(power, ClientPowerState.isTainted(), ClientPowerState.getVariant());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(g, mouseX, mouseY, partialTick);
        int x = this.left();
        int y = this.top();
        // Boxes must describe only this draw's layout, since clicks are matched against them.
        hitBoxes.clear();
        hitKeys.clear();
        g.fill(x - 1, y - 1, x + PANEL_W + 1, y + PANEL_H + 1, BORDER);
        g.fill(x, y, x + PANEL_W, y + PANEL_H, BG);
        g.drawString(this.font, Component.translatable("gui.galriria.codex"), x + PAD, y + PAD, HEADER, false);
        g.fill(x + PAD, y + PAD + 12, x + PANEL_W - PAD, y + PAD + 13, BORDER);

        int viewTop = y + PAD + 18;
        int viewBottom = y + PANEL_H - PAD;
        // Clips rows scrolled above or below the viewport.
        g.enableScissor(x + PAD, viewTop, x + PANEL_W - PAD, viewBottom);
        // Scrolling moves every row up by scroll pixels.
        int cy = viewTop - scroll;
        int textW = PANEL_W - PAD * 2 - 4;
        if (powers.isEmpty()) {
            g.drawString(this.font, Component.translatable("gui.galriria.codex.none"), x + PAD, cy + 4, MUTED, false);
            cy += 20;
        }
        for (Power power : powers) {
            boolean open = expanded.contains(power.id());
            int headerTop = cy;
            String arrow = open ? "▼ " : "▶ ";
            g.drawString(this.font, arrow, x + PAD, cy, MUTED, false);
            g.drawString(this.font, Component.translatable(power.nameKey()), x + PAD + 12, cy, HEADER, false);
            cy += 12;
            // Spans the full row width from 2 px above the name to 2 px above the next line. Boxes
            // are recorded even for rows outside the viewport, which is why mouseClicked also
            // checks the viewport.
            hitBoxes.add(new int[]{x + PAD, headerTop - 2, x + PANEL_W - PAD, cy - 2});
            hitKeys.add(power.id());
            if (!open) {
                // A collapsed row takes 14 px in all.
                cy += 2;
                continue;
            }
            g.drawString(this.font, Component.translatable(CodexScreen.slotKey(power)), x + PAD, cy, HEADER, false);
            cy += 12;
            for (FormattedCharSequence line : this.font.split(Component.translatable(descKey(power)), textW)) {
                g.drawString(this.font, line, x + PAD, cy, MUTED, false);
                cy += 10;
            }
            cy += 4;
            for (PowerAbility ability : abilitiesOf(power)) {
                if (ability.isHidden()) continue;
                g.blit(ResourceLocation.fromNamespaceAndPath("galriria", ability.iconPath()), x + PAD + 2, cy + 1, 0, 0, 16, 16, 16, 16);
                g.drawString(this.font, Component.translatable(ability.nameKey()), x + PAD + 24, cy, BODY, false);
                String meta = activation(ability);
                if (ability.cooldownTicks() > 0) {
                    meta += "  ·  " + Component.translatable("gui.galriria.codex.cooldown", formatSeconds(ability.cooldownTicks())).getString();
                }
                g.drawString(this.font, meta, x + PAD + 24, cy + 10, MUTED, false);
                // ROW_H - 5 is 21 px: the 16 px icon plus a gap.
                cy += ROW_H - 5;
                for (FormattedCharSequence line : this.font.split(Component.translatable(descKey(ability)), textW - 24)) {
                    g.drawString(this.font, line, x + PAD + 24, cy, BODY, false);
                    cy += 10;
                }
                cy += 5;
            }
            cy += 6;
        }
        g.disableScissor();
        // Adding scroll back cancels the starting offset. The viewport is 200 - 10 - 28 = 162 px
        // tall.
        contentHeight = cy + scroll - viewTop;
        // E.g. 300 px of content gives a maximum scroll of 138.
        int maxScroll = Math.max(0, contentHeight - (viewBottom - viewTop));
        if (maxScroll > 0) {
            // Thumb length is proportional to the visible share, e.g. 162 × 162 / 300 = 87, never
            // under 16.
            int barH = Math.max(16, (viewBottom - viewTop) * (viewBottom - viewTop) / Math.max(1, contentHeight));
            // Slides the thumb over the free track by the scroll fraction.
            int barY = viewTop + (int) ((viewBottom - viewTop - barH) * ((float) scroll / maxScroll));
            g.fill(x + PANEL_W - PAD + 2, viewTop, x + PANEL_W - PAD + 4, viewBottom, 0x30FFFFFF);
            g.fill(x + PANEL_W - PAD + 2, barY, x + PANEL_W - PAD + 4, barY + barH, 0xFF6A6A74);
        }

        for (Renderable r : this.renderables) {
            r.render(g, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int viewTop = top() + PAD + 18;
            int viewBottom = top() + PANEL_H - PAD;
            // Ignores clicks outside the viewport, where clipped headers still have boxes.
            if (mouseY >= viewTop && mouseY <= viewBottom) {
                for (int i = 0; i < hitBoxes.size(); i++) {
                    int[] b = hitBoxes.get(i);
                    if (mouseX >= b[0] && mouseX <= b[2] && mouseY >= b[1] && mouseY <= b[3]) {
                        String key = hitKeys.get(i);
                        // remove returns false when the id was absent, so this toggles the row.
                        if (!expanded.remove(key)) expanded.add(key);
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private String activation(PowerAbility ability) {
        return switch (ability.type()) {
            case TOGGLE -> Component.translatable("gui.galriria.codex.toggle").getString();
            case HELD -> Component.translatable("gui.galriria.codex.held").getString();
            case INSTANT -> Component.translatable("gui.galriria.codex.instant").getString();
        };
    }

    private static String formatSeconds(int ticks) {
        float secs = ticks / 20f;
        // E.g. 30 ticks gives "1.5s" and 250 ticks (12.5 s) rounds to "13s". String.format uses
        // the default locale, so the decimal mark can differ.
        return secs >= 10f ? String.valueOf(Math.round(secs)) + "s" : String.format("%.1fs", secs);
    }

    private static String descKey(Power power) {
        return "power.galriria." + power.id() + ".desc";
    }

    private static String descKey(PowerAbility ability) {
        return "ability.galriria." + ability.id() + ".desc";
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Same 162 px viewport height that render uses.
        int view = PANEL_H - PAD * 2 - 18;
        int maxScroll = Math.max(0, contentHeight - view);
        // Wheel-up (positive scrollY) lowers scroll by 12 px per unit. Fractions are truncated,
        // and the result is clamped to 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (scrollY * 12)));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the screen is open.
        return false;
    }
}
