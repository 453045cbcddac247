package com.galriria.supesmod.client.screen;

import com.galriria.supesmod.client.ClientPowerState;
import com.galriria.supesmod.client.ClientSpectrum;
import com.galriria.supesmod.power.LanternColor;
import com.galriria.supesmod.power.Power;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The HUD, in three views:
 *
 * <ul>
 *   <li><b>Spectrum</b> — a charge bar for each lantern colour.</li>
 *   <li><b>Constructs</b> — the construct panel, lantern owners only.</li>
 *   <li><b>Mask</b> — the mask panel, lantern owners only.</li>
 * </ul>
 */
public class SpectrumScreen extends Screen {

    /**
     * Outer size of the window in GUI pixels; every rectangle below is measured from left and top
     * inside it.
     */
    public static final int WIDTH = 340;
    public static final int HEIGHT = 238;

    /** Last viewed tab, kept for the session. */
    private static int tab;
    public static final int TAB_SPECTRUM = 0;
    public static final int TAB_CONSTRUCTS = 1;
    public static final int TAB_MASK = 2;
    /**
     * tabWidth() divides WIDTH by this count, 340 / 3 = 113.
     */
    private static final int TABS = 3;

    private MaskPanel mask;
    private ConstructPanel constructs;

    private int left;
    private int top;

    // Palette — dark graphite.
    private static final int SHADOW       = 0x90000000;
    private static final int BORDER       = 0xFF07070A;
    private static final int PANEL_TOP    = 0xFF23232C;
    private static final int PANEL_BOTTOM = 0xFF14141A;
    private static final int BEVEL_HI     = 0xFF3A3A46;
    private static final int BEVEL_LO     = 0xFF0C0C10;
    private static final int HEADER       = 0xFF191920;
    private static final int WELL         = 0xFF0D0D11;

    /** Z offset the whole interface is drawn at. */
    private static final float LIFT = 200f;

    private static final int HEAD = 16;
    private static final int TAB_H = 15;

    private static final int ROW = 24;
    private static final int BAR_X = 86;
    private static final int BAR_H = 12;

    public SpectrumScreen() {
        super(Component.translatable("gui.galriria.spectrum"));
    }

    /**
     * This is checked on every frame and every input, not cached. Losing the lantern while the
     * screen is open falls back to the spectrum view without a reinit.
     */
    private boolean ringed() {
        return ClientPowerState.owns(Power.LANTERN);
    }

    @Override
    protected void init() {
        this.left = (this.width - WIDTH) / 2;
        this.top = (this.height - HEIGHT) / 2;
        // Without the lantern only the spectrum tab is usable.
        if (!ringed()) {
            tab = TAB_SPECTRUM;
        }
        int contentTop = contentTop();
        // Both panels are new objects on every init, so their state does not survive a tab switch.
        // They get the height below the tab row, 238 - 32 = 206.
        this.constructs = new ConstructPanel(this, this.left, contentTop, WIDTH, HEIGHT - (contentTop - this.top));
        this.mask = new MaskPanel(this, this.left, contentTop, WIDTH, HEIGHT - (contentTop - this.top));
        // Only the constructs panel is told it was opened; rebuild() runs this again on each
        // switch.
        if (tab == TAB_CONSTRUCTS) { this.constructs.open(); }
    }

    @Override
    public boolean isPauseScreen() {
        // In singleplayer the game keeps ticking while this screen is open.
        return false;
    }

    /** The tabs are equal-width cells across the window. */
    private int tabWidth() {
        return WIDTH / TABS;
    }

    @Override
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // The background is drawn before the pose is pushed, so only the chrome and the active
        // view sit at LIFT.
        renderBackground(gfx, mouseX, mouseY, partialTick);

        // Lift the chrome and the working panels above the background; the
        // widgets are rendered afterwards, outside the lifted pose.
        gfx.pose().pushPose();
        gfx.pose().translate(0, 0, LIFT);

        frame(gfx);
        tabs(gfx, mouseX, mouseY);

        // ringed() is checked again because tab can still name a locked panel; the spectrum bars
        // show instead.
        if (tab == TAB_CONSTRUCTS && ringed()) {
            this.constructs.render(gfx, mouseX, mouseY, partialTick);
        } else if (tab == TAB_MASK && ringed()) {
            this.mask.render(gfx, mouseX, mouseY, partialTick);
        } else {
            bars(gfx, mouseX, mouseY);
        }

        gfx.pose().popPose();

        // render is overridden, so widgets are drawn here by hand. Drawing them after popPose
        // keeps them at the base depth.
        for (Renderable renderable : this.renderables) {
            renderable.render(gfx, mouseX, mouseY, partialTick);
        }
    }

    /** The outer chrome: a soft shadow, a bevelled bezel, the tinted face. */
    private void frame(GuiGraphics gfx) {
        // The shadow sits 4 right and 5 down; the border pads the window by 2 on every side.
        gfx.fill(left + 4, top + 5, left + WIDTH + 4, top + HEIGHT + 5, SHADOW);
        gfx.fill(left - 2, top - 2, left + WIDTH + 2, top + HEIGHT + 2, BORDER);
        gfx.fillGradient(left, top, left + WIDTH, top + HEIGHT, PANEL_TOP, PANEL_BOTTOM);
        // light catches the top-left edge, shadow the bottom-right
        gfx.fill(left, top, left + WIDTH, top + 1, BEVEL_HI);
        gfx.fill(left, top + HEIGHT - 1, left + WIDTH, top + HEIGHT, BEVEL_LO);
        gfx.fill(left, top, left + 1, top + HEIGHT, BEVEL_HI);
        gfx.fill(left + WIDTH - 1, top, left + WIDTH, top + HEIGHT, BEVEL_LO);

        // header strip + the dominant colour as an accent rule
        gfx.fill(left + 1, top + 1, left + WIDTH - 1, top + HEAD, HEADER);
        var lead = ClientSpectrum.dominant();
        // rgb() is ORed into an opaque alpha, so it must carry no alpha bits. With no dominant
        // colour the accent falls back to grey.
        int accent = lead != null ? 0xFF000000 | lead.rgb() : 0xFF4A4A56;
        gfx.fill(left + 1, top + HEAD - 1, left + WIDTH - 1, top + HEAD, accent);
        gfx.drawString(this.font, this.title, left + 8, top + 5, 0xFFE8E8F0, false);

        if (lead != null) {
            Component tag = Component.translatable("lantern.galriria.color." + lead.id());
            // Right-aligned to end 8 pixels inside the edge, whatever the translated width.
            gfx.drawString(this.font, tag, left + WIDTH - 8 - this.font.width(tag), top + 5, accent, false);
        }
    }

    private void tabs(GuiGraphics gfx, int mouseX, int mouseY) {
        int y = top + HEAD;
        for (int i = 0; i < TABS; i++) {
            // Tabs step by tabWidth() - 1 = 112 and share no column: tab 0 spans left+1..113, tab
            // 1 spans 113..225, tab 2 spans 225..337 (end exclusive).
            int x0 = left + 1 + i * (tabWidth() - 1);
            int x1 = x0 + tabWidth() - 1;
            boolean on = tab == i;
            boolean allowed = i == TAB_SPECTRUM || ringed();
            // Locked tabs never show a hover face.
            boolean over = allowed && mouseX >= x0 && mouseX < x1 && mouseY >= y && mouseY < y + TAB_H;

            // a tab face that blends into the panel when inactive, lifted when active
            int face = on ? 0xFF2C2C38 : over ? 0xFF222229 : 0xFF17171D;
            gfx.fillGradient(x0, y, x1, y + TAB_H, face, on ? 0xFF24242E : 0xFF121217);
            gfx.fill(x0, y, x1, y + 1, on ? 0xFF43434F : 0xFF24242C);
            gfx.fill(x0, y, x0 + 1, y + TAB_H, 0xFF24242C);
            gfx.fill(x1 - 1, y, x1, y + TAB_H, 0xFF0E0E12);
            // The active tab has no bottom line, so it opens into the panel below.
            if (!on) { gfx.fill(x0, y + TAB_H - 1, x1, y + TAB_H, 0xFF0E0E12); }

            String key = switch (i) {
                case TAB_CONSTRUCTS -> "gui.galriria.constructs.tab";
                case TAB_MASK -> "gui.galriria.mask.tab";
                default -> "gui.galriria.spectrum.tab";
            };
            // Tabs the player can't use are dimmed.
            gfx.drawCenteredString(this.font, Component.translatable(key), (x0 + x1) / 2, y + 4,
                    allowed ? (on ? 0xFFFFFFFF : 0xFF9A9AA6) : 0xFF45454E);
        }
        // Rule under the tab row.
        gfx.fill(left + 1, top + HEAD + TAB_H, left + WIDTH - 1, top + HEAD + TAB_H + 1, 0xFF0E0E12);
    }

    /** Where the active panel's own content begins. */
    public int contentTop() {
        // 16 header + 15 tabs + 1 rule = 32 pixels below top; the panel sizes in init depend on
        // this.
        return top + HEAD + TAB_H + 1;
    }

    // ─── Spectrum view ──────────────────────────────────────────────────────

    /** Width of each meter's track, sized to the window. */
    private int barWidth() {
        // 340 - 86 - 48 = 206 pixels, leaving 48 on the right for the percentage.
        return WIDTH - BAR_X - 48;
    }

    private void bars(GuiGraphics gfx, int mouseX, int mouseY) {
        var lead = ClientSpectrum.dominant();
        // Rows start at top + 40 and are 24 apart. At most seven rows, hover band included, end
        // above the hint rule at top + 220.
        int y = contentTop() + 8;

        for (var color : LanternColor.values()) {
            float fill = ClientSpectrum.get(color);
            int rgb = color.rgb();
            boolean dominant = color == lead;
            boolean hover = mouseX >= left + 6 && mouseX < left + WIDTH - 6
                    && mouseY >= y - 4 && mouseY < y + BAR_H + 4;

            // The row being read or led by lifts into a faint wash of its own colour.
            if (dominant || hover) {
                int wash = dominant ? 0x30000000 : 0x18000000;
                // Alpha fades from the wash at the top to zero at the bottom. 0x30 marks the
                // dominant row, 0x18 a hovered one.
                gfx.fillGradient(left + 4, y - 4, left + WIDTH - 4, y + BAR_H + 4, wash | rgb, 0x00000000 | rgb);
            }

            lamp(gfx, left + 14, y + BAR_H / 2, rgb, fill);

            gfx.drawString(this.font, Component.translatable("lantern.galriria.color." + color.id()),
                    left + 26, y + 2, dominant ? 0xFFFFFFFF : 0xFFAEAEB8, false);

            // the meter well — a recessed track, the measured fill running left
            // to right, tick marks for reading off quarters and the threshold
            int x0 = left + BAR_X;
            int w = barWidth();
            gfx.fill(x0 - 1, y - 1, x0 + w + 1, y + BAR_H + 1, BEVEL_LO);
            gfx.fillGradient(x0, y, x0 + w, y + BAR_H, WELL, 0xFF17171D);

            // Fill above 1 is clamped to the full track, and zero or negative fill draws no body.
            // For w = 206 and fill 0.5, done = 103.
            int done = Math.round(w * Math.min(1F, fill));
            if (done > 0) {
                // the fill: body, a bright top edge, a bright leading edge
                gfx.fillGradient(x0, y, x0 + done, y + BAR_H,
                        0xFF000000 | lighten(rgb, 40), 0xFF000000 | darken(rgb, 0.55F));
                gfx.fill(x0, y, x0 + done, y + 1, 0xA0000000 | lighten(rgb, 110));
                gfx.fill(x0 + done - 1, y, x0 + done, y + BAR_H, 0xFF000000 | lighten(rgb, 130));
            }

            // quarters of the well, so a reading is a position, not a guess
            for (int q = 1; q < 4; q++) {
                // w * q is an integer before the division by 4f; for w = 206 the ticks land at 52,
                // 103 and 155.
                int tick = x0 + Math.round(w * q / 4f);
                gfx.fill(tick, y + BAR_H - 3, tick + 1, y + BAR_H, 0x40FFFFFF);
            }

            // The 75% threshold mark: a reading past it is calling.
            int threshold = x0 + Math.round(w * 0.75F);
            // This uses the same boundary as the mark, so exactly 75% counts as calling.
            boolean calling = fill >= 0.75F;
            gfx.fill(threshold, y - 3, threshold + 1, y + BAR_H + 3,
                    calling ? 0xFFFFFFFF : 0x80707880);
            if (calling) {
                gfx.fill(threshold - 1, y - 5, threshold + 2, y - 3, 0xFF000000 | rgb);
            }

            // The unclamped fill is used here, so the figure can read above 100% while the bar
            // stops at full.
            String number = Math.round(fill * 100) + "%";
            gfx.drawString(this.font, number, x0 + w + 8, y + 2,
                    calling ? 0xFF000000 | lighten(rgb, 90) : 0xFF8A8A94, false);

            y += ROW;
        }

        // the hint sits in the still bottom edge, clear of the working rows
        gfx.fill(left + 6, top + HEIGHT - 18, left + WIDTH - 6, top + HEIGHT - 17, 0xFF0E0E12);
        gfx.drawString(this.font, Component.translatable("gui.galriria.spectrum.hint"),
                left + 8, top + HEIGHT - 13, 0xFF6A6A74, false);
    }

    /**
     * A status lamp: an unlit bezel ring and bulb, brightening with the charge.
     */
    private void lamp(GuiGraphics gfx, int cx, int cy, int rgb, float fill) {
        // The bezel keeps 22% of each channel. The core brightens by up to 60 per channel at full
        // charge.
        int bezel = 0xFF000000 | darken(rgb, 0.22F);
        int core = 0xFF000000 | lighten(rgb, Math.round(60 * fill));
        int radius = 3;

        // bezel: a plus-shaped ring, with corners left dark
        gfx.fill(cx - radius + 1, cy - radius - 1, cx + radius, cy + radius + 1, bezel);
        gfx.fill(cx - radius - 1, cy - radius + 1, cx + radius + 1, cy + radius, bezel);

        // the bulb itself, growing with the reading
        int bulb = Math.max(0, Math.round(radius * fill));
        if (bulb > 0) {
            gfx.fill(cx - bulb + 1, cy - bulb, cx + bulb, cy + bulb, core);
            gfx.fill(cx - bulb, cy - bulb + 1, cx + bulb + 1, cy + bulb - 1, core);
        }
    }

    /**
     * Each channel gains by, capped at 255, and the result has no alpha, so callers OR in their
     * own. Lightening 0x40C0FF by 40 gives 0x68E8FF.
     */
    private static int lighten(int rgb, int by) {
        int r = Math.min(255, ((rgb >> 16) & 0xFF) + by);
        int g = Math.min(255, ((rgb >> 8) & 0xFF) + by);
        int b = Math.min(255, (rgb & 0xFF) + by);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Each channel is scaled by by and rounded, with no alpha in the result; 200 * 0.55 = 110.
     */
    private static int darken(int rgb, float by) {
        int r = Math.round(((rgb >> 16) & 0xFF) * by);
        int g = Math.round(((rgb >> 8) & 0xFF) * by);
        int b = Math.round((rgb & 0xFF) * by);
        return (r << 16) | (g << 8) | b;
    }

    // ─── Input ──────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // header tabs switch panel
        if (mouseY >= top + HEAD && mouseY < top + HEAD + TAB_H && mouseX >= left && mouseX < left + WIDTH) {
            // A click in the last pixels gives 339 / 113 = 3, so the index is capped at the last
            // tab.
            int index = Math.min(TABS - 1, (int) ((mouseX - left) / tabWidth()));
            // Locked tabs swallow the click without switching.
            if (index != TAB_SPECTRUM && !ringed()) { return true; }
            if (index != tab) {
                tab = index;
                // Only a real change rebuilds, because rebuild recreates both panels.
                rebuild();
            }
            return true;
        }
        // Panels see input only while their tab is active and the lantern is owned; otherwise it
        // falls through to the default handling.
        if (tab == TAB_MASK && ringed() && this.mask.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (tab == TAB_CONSTRUCTS && ringed() && this.constructs.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (tab == TAB_MASK && ringed()
                && this.mask.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        if (tab == TAB_CONSTRUCTS && ringed()
                && this.constructs.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releases reach the active panel whatever it returns, and always reach super too.
        if (tab == TAB_MASK && ringed()) { this.mask.mouseReleased(mouseX, mouseY, button); }
        if (tab == TAB_CONSTRUCTS && ringed()) { this.constructs.mouseReleased(mouseX, mouseY, button); }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only vertical scroll is passed on, and the mask panel takes none.
        if (tab == TAB_CONSTRUCTS && ringed() && this.constructs.mouseScrolled(mouseX, mouseY, scrollY)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (tab == TAB_CONSTRUCTS && ringed() && this.constructs.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The mask panel gets only the key code. Keys it leaves unhandled, Escape included, reach
        // super.
        if (tab == TAB_MASK && ringed() && this.mask.keyPressed(keyCode)) { return true; }
        if (tab == TAB_CONSTRUCTS && ringed()
                && this.constructs.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Rebuild the widgets for the active panel, keeping the window chrome. */
    private void rebuild() {
        // Widgets are emptied first, so nothing from the previous panels stays drawn once init
        // runs again.
        this.clearWidgets();
        this.init();
    }

    /**
     * Screen.font is protected; the panels receive this screen and read the font through here.
     */
    public Font font() {
        return this.font;
    }
}
