/*
 * Shows the player's acquired powers as expandable rows, each with an on/off switch. A switch
 * flips the id's membership in the local shelved set and sends VaultToggleC2S with the new state,
 * without waiting for a reply. render rebuilds switchBoxes, hitBoxes and hitKeys on every draw and
 * records contentHeight, and the mouse handlers read them. Shelved powers keep their row but draw
 * in a grey colour, and their abilities come straight from power.abilities().
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.network.VaultToggleC2S;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerAbility;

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
import net.neoforged.neoforge.network.PacketDistributor;

/** The power vault: every acquired power as a collapsible card with an on/off switch. Switching a power off shelves it and tells the server. */
public class PowerVaultScreen extends Screen {
    private static final int PANEL_W = 300;
    private static final int PANEL_H = 200;
    private static final int PAD = 10;
    private static final int BG = 0xF00E0E12;
    private static final int BORDER = 0xFF3A3A42;
    private static final int HEADER = 0xFFCE1F1F;
    private static final int BODY = 0xFFCFCFD6;
    private static final int MUTED = 0xFF8A8A93;
    private static final int SHELVED = 0xFF5E5E66;
    private static final int SW_ON = 0xFF3FA34D;
    private static final int SW_OFF = 0xFF5A2626;
    private static final int SW_KNOB = 0xFFE8E8EE;
    private static final int SWITCH_W = 26;
    private static final int SWITCH_H = 12;

    /**
     * In the order of the ids given. Indexes into this list are stored in switchBoxes, so it must
     * stay unchanged after construction.
     */
    private final List<Power> powers = new ArrayList<>();
    /**
     * Power ids currently switched off; it is seeded from the constructor argument and then
     * changed only by switch clicks.
     */
    private final Set<String> shelved = new HashSet<>();
    /**
     * The fifth element is an index into powers, not a pixel value.
     */
    private final List<int[]> switchBoxes = new ArrayList<>(); // x1,y1,x2,y2, power index
    private final Set<String> expanded = new HashSet<>();
    private final List<int[]> hitBoxes = new ArrayList<>(); // x1,y1,x2,y2 of the collapsible header
    private final List<String> hitKeys = new ArrayList<>();
    private int scroll;
    private int contentHeight;

    public PowerVaultScreen(List<String> ids, List<String> shelvedIds) {
        super(Component.translatable("gui.galriria.vault"));
        for (String id : ids) {
            // Ids with no matching Power are skipped, so indexes here can differ from those in
            // ids.
            Power.byId(id).ifPresent(this.powers::add);
        }
        // Duplicate ids collapse into one entry.
        this.shelved.addAll(shelvedIds);
    }

    private int left() {
        return (this.width - PANEL_W) / 2;
    }

    private int top() {
        return (this.height - PANEL_H) / 2;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(g, mouseX, mouseY, partialTick);
        int x = this.left();
        int y = this.top();
        switchBoxes.clear();
        hitBoxes.clear();
        hitKeys.clear();
        g.fill(x - 1, y - 1, x + PANEL_W + 1, y + PANEL_H + 1, BORDER);
        g.fill(x, y, x + PANEL_W, y + PANEL_H, BG);
        g.drawString(this.font, Component.translatable("gui.galriria.vault"), x + PAD, y + PAD, HEADER, false);
        g.drawString(this.font, Component.translatable("gui.galriria.vault.hint"), x + PAD, y + PAD + 11, MUTED, false);
        g.fill(x + PAD, y + PAD + 22, x + PANEL_W - PAD, y + PAD + 23, BORDER);

        // The viewport starts 28 px down to leave room for the title, hint line and divider.
        int viewTop = y + PAD + 28;
        int viewBottom = y + PANEL_H - PAD;
        g.enableScissor(x + PAD, viewTop, x + PANEL_W - PAD, viewBottom);
        int cy = viewTop - scroll;
        int textW = PANEL_W - PAD * 2 - 4;
        if (powers.isEmpty()) {
            g.drawString(this.font, Component.translatable("gui.galriria.vault.none"), x + PAD, cy + 4, MUTED, false);
            cy += 20;
        }
        for (int pi = 0; pi < powers.size(); pi++) {
            Power power = powers.get(pi);
            boolean off = shelved.contains(power.id());
            boolean open = expanded.contains(power.id());
            int nameColor = off ? SHELVED : HEADER;
            int headerTop = cy;
            String arrow = open ? "▼ " : "▶ ";
            g.drawString(this.font, arrow, x + PAD, cy, MUTED, false);
            g.drawString(this.font, Component.translatable(power.nameKey()), x + PAD + 12, cy, nameColor, false);
            // Right-aligns the switch 4 px inside the right padding.
            int sx = x + PANEL_W - PAD - SWITCH_W - 4;
            // The switch box starts 2 px above the name line.
            int sy = cy - 2;
            drawSwitch(g, sx, sy, !off);
            switchBoxes.add(new int[]{sx, sy, sx + SWITCH_W, sy + SWITCH_H, pi});
            cy += 12;
            // The header box ends 2 px left of the switch, so the two click areas never overlap.
            hitBoxes.add(new int[]{x + PAD, headerTop - 2, sx - 2, cy - 2});
            hitKeys.add(power.id());
            if (!open) {
                cy += 2;
                continue;
            }
            for (FormattedCharSequence line : this.font.split(Component.translatable("power.galriria." + power.id() + ".desc"), textW)) {
                // Shelved powers draw every line in the SHELVED grey.
                g.drawString(this.font, line, x + PAD, cy, off ? SHELVED : MUTED, false);
                cy += 10;
            }
            cy += 3;
            for (PowerAbility ability : power.abilities()) {
                if (ability.isHidden()) continue;
                g.blit(ResourceLocation.fromNamespaceAndPath("galriria", ability.iconPath()), x + PAD + 2, cy + 1, 0, 0, 16, 16, 16, 16);
                g.drawString(this.font, Component.translatable(ability.nameKey()), x + PAD + 24, cy, off ? SHELVED : BODY, false);
                String meta = activation(ability);
                if (ability.cooldownTicks() > 0) {
                    meta += "  ·  " + Component.translatable("gui.galriria.codex.cooldown", formatSeconds(ability.cooldownTicks())).getString();
                }
                g.drawString(this.font, meta, x + PAD + 24, cy + 10, off ? SHELVED : MUTED, false);
                // Icon height 16 plus a 5 px gap before the description.
                cy += 16 + 5;
                for (FormattedCharSequence line : this.font.split(Component.translatable("ability.galriria." + ability.id() + ".desc"), textW - 24)) {
                    g.drawString(this.font, line, x + PAD + 24, cy, off ? SHELVED : BODY, false);
                    cy += 10;
                }
                cy += 5;
            }
            cy += 6;
        }
        g.disableScissor();
        // Adding scroll back cancels the starting offset; the track here is 200 - 10 - 38 = 152
        // px.
        contentHeight = cy + scroll - viewTop;
        int maxScroll = Math.max(0, contentHeight - (viewBottom - viewTop));
        if (maxScroll > 0) {
            int track = viewBottom - viewTop;
            // E.g. 400 px of content gives 152 × 152 / 400 = 57, never under 16.
            int barH = Math.max(16, track * track / Math.max(1, contentHeight));
            int barY = viewTop + (int) ((track - barH) * ((float) scroll / maxScroll));
            g.fill(x + PANEL_W - PAD + 2, viewTop, x + PANEL_W - PAD + 4, viewBottom, 0x30FFFFFF);
            g.fill(x + PANEL_W - PAD + 2, barY, x + PANEL_W - PAD + 4, barY + barH, 0xFF6A6A74);
        }
        for (Renderable r : this.renderables) {
            r.render(g, mouseX, mouseY, partialTick);
        }
    }

    private void drawSwitch(GuiGraphics g, int x, int y, boolean on) {
        g.fill(x - 1, y - 1, x + SWITCH_W + 1, y + SWITCH_H + 1, BORDER);
        g.fill(x, y, x + SWITCH_W, y + SWITCH_H, on ? SW_ON : SW_OFF);
        // The knob is a 10 px square: at the right end (x + 15) when on, and at x + 1 when off.
        int knobX = on ? x + SWITCH_W - SWITCH_H + 1 : x + 1;
        g.fill(knobX, y + 1, knobX + SWITCH_H - 2, y + SWITCH_H - 1, SW_KNOB);
    }

    private static String activation(PowerAbility ability) {
        return switch (ability.type()) {
            case TOGGLE -> Component.translatable("gui.galriria.codex.toggle").getString();
            case HELD -> Component.translatable("gui.galriria.codex.held").getString();
            case INSTANT -> Component.translatable("gui.galriria.codex.instant").getString();
        };
    }

    private static String formatSeconds(int ticks) {
        float secs = ticks / 20f;
        // E.g. 30 ticks gives "1.5s" and 250 ticks rounds to "13s".
        return secs >= 10f ? Math.round(secs) + "s" : String.format("%.1fs", secs);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int viewTop = top() + PAD + 28;
            int viewBottom = top() + PANEL_H - PAD;
            // Switches are tested before headers, so a click on a switch never toggles expansion.
            for (int[] box : switchBoxes) {
                // Switches outside the viewport are clipped but still boxed, so their clicks are
                // ignored.
                if (mouseY < viewTop || mouseY > viewBottom) continue;
                if (mouseX < box[0] || mouseX > box[2] || mouseY < box[1] || mouseY > box[3]) continue;
                Power power = powers.get(box[4]);
                // The new state: true when the power was active until now.
                boolean nowShelved = !shelved.contains(power.id());
                if (nowShelved) {
                    shelved.add(power.id());
                } else {
                    shelved.remove(power.id());
                }
                // The local set is already updated, so the switch flips on the next draw whatever
                // the server does with the packet.
                PacketDistributor.sendToServer(new VaultToggleC2S(power.id(), nowShelved));
                return true;
            }
            if (mouseY >= viewTop && mouseY <= viewBottom) {
                for (int i = 0; i < hitBoxes.size(); i++) {
                    int[] b = hitBoxes.get(i);
                    if (mouseX >= b[0] && mouseX <= b[2] && mouseY >= b[1] && mouseY <= b[3]) {
                        String key = hitKeys.get(i);
                        if (!expanded.remove(key)) expanded.add(key);
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Same 152 px track height that render uses.
        int view = PANEL_H - PAD * 2 - 28;
        int maxScroll = Math.max(0, contentHeight - view);
        // Wheel-up lowers scroll by 12 px per unit, clamped to 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (scrollY * 12)));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
