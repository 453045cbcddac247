/*
 * Lets the player pick a destination dimension from a scrollable list and enter block coordinates,
 * then sends one travel request to the server and closes. init builds three coordinate boxes and a
 * confirm button, and prefills the boxes with the player's block position. Each frame, render
 * redraws the panel and rebuilds rowBoxes, the hit-boxes that mouseClicked tests. mouseScrolled
 * clamps scroll against the listHeight that render last computed. The confirm button stays
 * inactive until a row is clicked, and send builds a space-portal packet for kind 1 and a Bifröst
 * travel packet for every other kind, including 2.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.network.BifrostTravelC2S;
import com.galriria.supesmod.network.SpacePortalC2S;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Dimension picker: a bordered panel where every dimension is a row you scroll and select,
 * with coordinate boxes and a coloured rule under the title.
 *
 * {@code kind} selects the accent: 0 = Bifröst (rainbow rule), 1 = Space Portal
 * (tesseract pane), 2 = Speed Travel (Speed Force pane). Shared layout, separately dressed.
 */
public class BifrostScreen extends Screen {
    /**
     * Any value other than 1 or 2 falls to the default branch of every switch below and gets the
     * Bifröst dressing.
     */
    private final int kind;
    /**
     * True only for kind 1; send uses it to choose which packet to build.
     */
    private final boolean portal;

    private static final int PANEL_W = 300;
    private static final int PANEL_H = 200;
    private static final int PAD = 10;
    /**
     * Row pitch in pixels; also the scroll step per wheel notch and the unit for listHeight.
     */
    private static final int ROW_H = 12;

    private static final int BG = 0xF00E0E12;
    private static final int BORDER = 0xFF3A3A42;
    private static final int TITLE = 0xFFE8E8F0;
    private static final int BODY = 0xFFCFCFD6;
    private static final int MUTED = 0xFF8A8A93;
    private static final int SELECTED_BG = 0x556A5AC8;

    private static final int[] RAINBOW = {
            0xFFFF5A5A, 0xFFFFA23A, 0xFFFFE04A, 0xFF5ED66A, 0xFF4AA8FF, 0xFF7A6AE0, 0xFFC061D8
    };
    /** Tesseract pane (kind 1) background. */
    private static final int POCKET_BG = 0xF0060E1A;

    private static final int[] TESSERACT = {
            0xFF0A3A6E, 0xFF1565B0, 0xFF2E9BE0, 0xFF7FD4FF, 0xFFD9F4FF, 0xFF7FD4FF, 0xFF2E9BE0
    };
    /** Speed Force pane (kind 2) background. */
    private static final int SPEED_BG = 0xF01A0E06;

    private static final int[] SPEEDFORCE = {
            0xFFFFE066, 0xFFFFC02A, 0xFFFF8A1E, 0xFFFF5A14, 0xFFE02810, 0xFFFF8A1E, 0xFFFFC02A
    };

    /**
     * Colours for the rule under the title and for the marker stripe on the selected row.
     */
    private int[] ramp() {
        switch (kind) {
            case 1: return TESSERACT;
            case 2: return SPEEDFORCE;
            default: return RAINBOW;
        }
    }

    private int panelColour() {
        switch (kind) {
            case 1: return POCKET_BG;
            case 2: return SPEED_BG;
            default: return BG;
        }
    }

    private int frameColour() {
        switch (kind) {
            case 1: return 0xFF2E9BE0;              // blue edge
            case 2: return 0xFFFFC02A;              // gold edge
            default: return 0xFF8A6A3A;
        }
    }

    private String subtitleKey() {
        switch (kind) {
            case 1: return "gui.galriria.space_portal.realm";
            case 2: return "gui.galriria.speed_travel.realm";
            default: return "gui.galriria.bifrost.realm";
        }
    }

    /**
     * Held by reference; selected and the last slot of each rowBoxes entry are indexes into it.
     */
    private final List<String> dimensions;
    /** Click hit-boxes for the visible rows: {x0,y0,x1,y1,index}. */
    private final List<int[]> rowBoxes = new ArrayList<>();

    /**
     * -1 means nothing is picked; send returns early and render draws the pick hint.
     */
    private int selected = -1;
    /**
     * Pixel offset of the list, kept within 0 to maxScroll by mouseScrolled.
     */
    private int scroll;
    /**
     * Set only in render, so before the first frame it is 0 and any scroll clamps to 0.
     */
    private int listHeight;

    private EditBox xBox;
    private EditBox yBox;
    private EditBox zBox;
    private Button confirm;

    public BifrostScreen(List<String> dimensions, int kind) {
        super(Component.translatable(kind == 1 ? "gui.galriria.space_portal"
                : kind == 2 ? "gui.galriria.speed_travel" : "gui.galriria.bifrost"));
        this.dimensions = dimensions;
        this.kind = kind;
        this.portal = kind == 1;
    }

    /**
     * Centres the panel; an odd leftover pixel rounds down.
     */
    private int left() {
        return (this.width - PANEL_W) / 2;
    }

    private int top() {
        return (this.height - PANEL_H) / 2;
    }

    /**
     * The list starts 34 px below the panel top and ends 82 px above its bottom, leaving 200 - 34
     * - 82 = 84 px, room for seven 12 px rows.
     */
    private int listTop() {
        return top() + PAD + 24;
    }

    private int listBottom() {
        return top() + PANEL_H - PAD - 72;
    }

    @Override
    protected void init() {
        int x = left();
        // The coordinate row sits 14 px under the list; render uses the same offset for the X/Y/Z
        // labels.
        int fieldY = listBottom() + 14;
        int fieldW = 56;
        int gap = 8;
        // The boxes step by 56 + 8 + 14 = 78 px, and each has 14 px to its left for a letter
        // label, so they start at PAD+14, PAD+92 and PAD+170 from the panel edge.
        this.xBox = coordBox(x + PAD + 14, fieldY, fieldW, "gui.galriria.bifrost.x");
        this.yBox = coordBox(x + PAD + 14 + fieldW + gap + 14, fieldY, fieldW, "gui.galriria.bifrost.y");
        this.zBox = coordBox(x + PAD + 14 + 2 * (fieldW + gap + 14), fieldY, fieldW, "gui.galriria.bifrost.z");
        addRenderableWidget(xBox);
        addRenderableWidget(yBox);
        addRenderableWidget(zBox);

        // A 90 by 20 button in the bottom-right corner, inside the padding.
        this.confirm = Button.builder(Component.translatable("gui.galriria.bifrost.open"), b -> send())
                .bounds(x + PANEL_W - PAD - 90, top() + PANEL_H - PAD - 22, 90, 20).build();
        // mouseClicked switches it on when a row is picked, so send cannot run with no selection
        // from the button.
        confirm.active = false;
        addRenderableWidget(confirm);

        // Without a player the boxes stay empty, and send then falls back to its defaults.
        if (minecraft != null && minecraft.player != null) {
            xBox.setValue(String.valueOf(minecraft.player.getBlockX()));
            yBox.setValue(String.valueOf(minecraft.player.getBlockY()));
            zBox.setValue(String.valueOf(minecraft.player.getBlockZ()));
        }
    }

    private EditBox coordBox(int x, int y, int w, String key) {
        EditBox box = new EditBox(this.font, x, y, w, 16, Component.translatable(key));
        // Nine characters, enough for a minus sign and eight digits.
        box.setMaxLength(9);
        box.setFilter(BifrostScreen::isPartialInt);
        return box;
    }

    /**
     * Accepts empty text and a lone minus so the user can clear a box or begin a negative number;
     * anything else must parse as an int, so "12a" or a value past int range is refused.
     */
    private static boolean isPartialInt(String s) {
        if (s.isEmpty() || s.equals("-")) return true;
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Covers the empty and "-" states the filter lets through, which do not parse.
     */
    private static int parseOr(EditBox box, int fallback) {
        try {
            return Integer.parseInt(box.getValue());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * With all boxes empty the target is (0, 64, 0).
     */
    private void send() {
        if (selected < 0 || selected >= dimensions.size()) return;
        if (portal) {
            PacketDistributor.sendToServer(new SpacePortalC2S(dimensions.get(selected),
                    parseOr(xBox, 0), parseOr(yBox, 64), parseOr(zBox, 0)));
        } else {
            PacketDistributor.sendToServer(new BifrostTravelC2S(dimensions.get(selected),
                    parseOr(xBox, 0), parseOr(yBox, 64), parseOr(zBox, 0)));
        }
        onClose();
    }

    /**
     * The coloured rule under the title. The Speed Force variant draws the ramp as jagged
     * bolt segments with a faint line beneath, rather than a flat rule.
     */
    private void rule(GuiGraphics g, int x, int y, int width, int[] ramp) {
        // Only kind 2 gets the zigzag.
        boolean jagged = kind == 2;
        for (int i = 0; i < width; i++) {
            // Maps column i onto the ramp; for width 280 and 7 colours, columns 0–39 use colour 0,
            // 40–79 colour 1, and so on up to 240–279 for colour 6.
            int colour = ramp[i * ramp.length / Math.max(1, width)];
            // i / 3 % 3 - 1 gives -1,-1,-1,0,0,0,1,1,1 and repeats, a zigzag that steps every 3 px
            // with a 9 px period.
            int offset = jagged ? ((i / 3 % 3) - 1) : 0;
            g.fill(x + i, y + offset, x + i + 1, y + offset + 1, colour);
            if (jagged) {
                // Faint, translucent line under the bolt.
                g.fill(x + i, y + 2, x + i + 1, y + 3, 0x40000000 | (colour & 0xFFFFFF));
            }
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(g, mouseX, mouseY, partialTick);
        int x = left();
        int y = top();
        // Rebuilt every frame so the hit-boxes follow the current scroll.
        rowBoxes.clear();
        int[] ramp = ramp();

        // The bordered panel: frame first (kind-toned), fill over it.
        g.fill(x - 1, y - 1, x + PANEL_W + 1, y + PANEL_H + 1, frameColour());
        g.fill(x, y, x + PANEL_W, y + PANEL_H, panelColour());

        g.drawString(this.font, this.title, x + PAD, y + PAD, TITLE, false);
        g.drawString(this.font, Component.translatable(subtitleKey()), x + PAD, y + PAD + 12,
                MUTED, false);
        rule(g, x + PAD, y + PAD + 22, PANEL_W - PAD * 2, ramp);

        // Scrollable, clipped row list.
        int lt = listTop();
        int lb = listBottom();
        g.enableScissor(x + PAD, lt, x + PANEL_W - PAD, lb);
        // The first row is drawn scroll pixels above listTop; later rows follow ROW_H apart.
        int cy = lt - scroll;
        for (int i = 0; i < dimensions.size(); i++) {
            if (i == selected) {
                g.fill(x + PAD, cy - 1, x + PANEL_W - PAD - 6, cy + ROW_H - 2, SELECTED_BG);
                // A 2 px stripe on the left edge, its colour cycling through the ramp by row
                // index.
                g.fill(x + PAD, cy - 1, x + PAD + 2, cy + ROW_H - 2, ramp[i % ramp.length]);
            }
            g.drawString(this.font, dimensions.get(i), x + PAD + 6, cy,
                    i == selected ? TITLE : BODY, false);
            // Rows clipped by the scissor still get boxes, which is why mouseClicked also checks
            // that the pointer is inside the list's vertical range.
            rowBoxes.add(new int[]{x + PAD, cy - 1, x + PANEL_W - PAD - 6, cy + ROW_H - 2, i});
            cy += ROW_H;
        }
        g.disableScissor();
        listHeight = dimensions.size() * ROW_H;

        // A thin scrollbar when the list overflows.
        int maxScroll = Math.max(0, listHeight - (lb - lt));
        if (maxScroll > 0) {
            int track = lb - lt;
            // The bar is sized by the visible fraction, at least 16 px; 84 * 84 / 120 = 58.
            int barH = Math.max(16, track * track / Math.max(1, listHeight));
            // The bar moves from lt to lt + track - barH; at scroll 36 of 36 that is lt + 26.
            int barY = lt + (int) ((track - barH) * ((float) scroll / maxScroll));
            g.fill(x + PANEL_W - PAD - 4, lt, x + PANEL_W - PAD - 2, lb, 0x30FFFFFF);
            g.fill(x + PANEL_W - PAD - 4, barY, x + PANEL_W - PAD - 2, barY + barH, 0xFF6A6A74);
        }

        // Coordinate boxes, labelled.
        int fieldY = lb + 14;
        g.drawString(this.font, "X", xBox.getX() - 10, fieldY + 4, MUTED, false);
        g.drawString(this.font, "Y", yBox.getX() - 10, fieldY + 4, MUTED, false);
        g.drawString(this.font, "Z", zBox.getX() - 10, fieldY + 4, MUTED, false);

        if (selected < 0) {
            g.drawString(this.font, Component.translatable("gui.galriria.bifrost.pick"), x + PAD,
                    top() + PANEL_H - PAD - 16, MUTED, false);
        }

        // Widgets are drawn last so they sit on top of the panel fill.
        for (Renderable r : this.renderables) {
            r.render(g, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Left button only.
        if (button == 0 && my >= listTop() && my <= listBottom()) {
            for (int[] b : rowBoxes) {
                if (mx >= b[0] && mx <= b[2] && my >= b[1] && my <= b[3]) {
                    // Consumes the click; clicks that miss every row go on to the widgets through
                    // super.
                    selected = b[4];
                    confirm.active = true;
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        int maxScroll = Math.max(0, listHeight - (listBottom() - listTop()));
        // Positive dy, the wheel turned up, lowers scroll by 12 px per notch, clamped to
        // 0..maxScroll; the event is always consumed, wherever the pointer is.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (dy * ROW_H)));
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the picker is open.
        return false;
    }
}
