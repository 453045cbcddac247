/*
 * Shows a scrollable grid of bays, one per mark in the list passed in, and sends a call-suit
 * gadget packet for the bay the player clicks. `init` derives the column count, left edge and
 * visible height from the screen size, and `rows`, `maxScroll` and `at` all depend on those
 * values. Scrolling sets a target that `render` eases the drawn offset toward each frame. Both hit
 * testing and drawing use that drawn offset, so a click lands on the bay the player sees. Display
 * entities are created lazily per mark and kept for the life of the screen.
 */
package com.galriria.supesmod.client.screen;

import com.galriria.supesmod.entity.SuitDroneEntity;
import com.galriria.supesmod.network.GadgetC2S;
import com.galriria.supesmod.power.Legion;
import com.galriria.supesmod.registry.GalririaEntities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Picker for calling a suit drone. Every mark is drawn live in its own bay, laid out in as many
 * columns as fit the screen (up to six); clicking a bay calls that suit.
 */
public class LegionScreen extends Screen {

    /**
     * Bay size and the gap between bays; `TOP` and `BOTTOM` keep the scrolling band clear of the
     * title and the hint line.
     */
    private static final int CELL_W = 78;
    private static final int CELL_H = 112;
    private static final int GAP = 6;
    private static final int TOP = 34;
    private static final int BOTTOM = 26;

    private static final int FRAME = 0xFF2C6B88;
    private static final int FRAME_LIT = 0xFF8FEBFF;
    private static final int ACCENT = 0xFF4FC8F0;

    /**
     * A bay's index is its position in this list, in both `at` and `render`.
     */
    private final List<Integer> marks;
    private final Map<Integer, SuitDroneEntity> figures = new HashMap<>();

    /**
     * Set by `init` and read by every layout calculation.
     */
    private int columns = 1;
    private int left;
    private int viewHeight;

    /** Scroll target; {@link #scrollShown} eases toward it. */
    private double scroll;

    /**
     * The offset actually used for drawing and hit testing.
     */
    private double scrollShown;

    public LegionScreen(List<Integer> marks) {
        super(Component.translatable("gui.galriria.legion"));
        this.marks = marks;
    }

    @Override
    protected void init() {
        // Fits as many 84 px strides as the width allows after a 48 px margin, for example width
        // 400 gives (400 - 48 + 6) / 84 = 4.
        columns = Mth.clamp((width - 48 + GAP) / (CELL_W + GAP), 1, 6);
        // Never more columns than marks, so a short list stays centred; an empty list still gets
        // one column, which keeps the division in `rows` valid.
        columns = Math.max(1, Math.min(columns, Math.max(1, marks.size())));
        int widthNeeded = columns * (CELL_W + GAP) - GAP;
        // With 4 columns the grid spans 4 * 84 - 6 = 330 px, so at width 400 it starts at 35.
        left = (width - widthNeeded) / 2;
        viewHeight = height - TOP - BOTTOM;
        // Re-clamps the target after a resize in case the new layout has less to scroll.
        scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    private int rows() {
        // Ceiling division, for example 7 marks in 3 columns gives 3 rows.
        return (marks.size() + columns - 1) / columns;
    }

    private double maxScroll() {
        // Content height less the visible band, for example 3 rows give 348 px against 240 px
        // visible, so 108 px of travel; this is zero when everything fits.
        return Math.max(0, rows() * (CELL_H + GAP) - GAP - viewHeight);
    }

    /** One display entity per mark, built on first use and cached. */
    private SuitDroneEntity figure(int mark) {
        // If the factory returns null because no level is loaded, `computeIfAbsent` stores nothing
        // and a later call tries again.
        return figures.computeIfAbsent(mark, m -> {
            Minecraft mc = Minecraft.getInstance();
            SuitDroneEntity suit = mc.level == null
                    ? null
                    : GalririaEntities.SUIT_DRONE.get().create(mc.level);
            if (suit != null) {
                suit.display(m);
            }
            return suit;
        });
    }

    /** Index of the bay under the cursor, or -1. Accounts for stride, scroll, and the live list. */
    private int at(double mouseX, double mouseY) {
        if (mouseY < TOP || mouseY >= TOP + viewHeight) {
            return -1;
        }
        double x = mouseX - left;
        // Adds the drawn offset to turn screen coordinates into grid coordinates.
        double y = mouseY - TOP + scrollShown;
        if (x < 0 || y < 0) {
            return -1;
        }
        int column = (int) (x / (CELL_W + GAP));
        int row = (int) (y / (CELL_H + GAP));
        // A point in the 6 px gap misses, for example x = 80 falls in column 0 but 80 >= 78, so
        // the result is -1.
        if (column >= columns || (x - column * (CELL_W + GAP)) >= CELL_W
                || (y - row * (CELL_H + GAP)) >= CELL_H) {
            return -1;
        }
        int index = row * columns + column;
        // The last row may be only partly filled.
        return index < marks.size() ? index : -1;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        // Ease toward the target so it arrives rather than snapping.
        scrollShown += (scroll - scrollShown) * Math.min(1.0, 0.35 * Math.max(1f, partialTick * 2f));
        // Snaps once within 0.3 px so the easing settles instead of creeping forever; each frame
        // closes between 0.35 and 0.7 of the remaining distance.
        if (Math.abs(scroll - scrollShown) < 0.3) {
            scrollShown = scroll;
        }

        graphics.drawCenteredString(font, title, width / 2, 10, ACCENT);
        graphics.fill(width / 2 - 60, 23, width / 2 + 60, 24, 0x804FC8F0);

        // With no marks, only the message is drawn, with no hit test, bays or scrollbar.
        if (marks.isEmpty()) {
            graphics.drawCenteredString(font, Component.translatable("gui.galriria.legion.none"),
                    width / 2, height / 2 - 4, 0xFFB0B0B0);
            return;
        }
        graphics.drawCenteredString(font, Component.translatable("gui.galriria.legion.hint"),
                width / 2, height - 17, 0xFF7A8A96);

        int hovered = at(mouseX, mouseY);
        // The modulo keeps the tick count small, so adding the partial tick still gives a smooth
        // float.
        float clock = (Minecraft.getInstance().level == null
                ? 0 : Minecraft.getInstance().level.getGameTime() % 100000L) + partialTick;

        // Clips bays that are partly scrolled past the band's edges.
        graphics.enableScissor(0, TOP, width, TOP + viewHeight);
        for (int i = 0; i < marks.size(); i++) {
            int x = left + (i % columns) * (CELL_W + GAP);
            int y = TOP + (i / columns) * (CELL_H + GAP) - (int) Math.round(scrollShown);
            // Bays wholly outside the band are skipped.
            if (y + CELL_H < TOP || y > TOP + viewHeight) {
                continue;
            }
            box(graphics, x, y, marks.get(i), i == hovered, clock);
        }
        graphics.disableScissor();

        // Slim scrollbar, only worth showing when there is somewhere to go.
        double most = maxScroll();
        if (most > 0) {
            int trackX = left + columns * (CELL_W + GAP) - GAP + 6;
            int total = rows() * (CELL_H + GAP) - GAP;
            // Thumb length is proportional to the visible share with a 16 px floor, for example
            // 240 * 240 / 348 = 165.
            int thumb = Math.max(16, viewHeight * viewHeight / total);
            // Thumb position follows the drawn offset, not the target.
            int thumbY = TOP + (int) ((viewHeight - thumb) * (scrollShown / most));
            graphics.fill(trackX, TOP, trackX + 3, TOP + viewHeight, 0x60203848);
            graphics.fill(trackX, thumbY, trackX + 3, thumbY + thumb, ACCENT);
        }
    }

    private void box(GuiGraphics graphics, int x, int y, int mark, boolean lit, float clock) {
        int frame = lit ? FRAME_LIT : FRAME;

        // Dark bay with a glow at the top and a floor line under the figure.
        graphics.fill(x, y, x + CELL_W, y + CELL_H, 0xF0070B10);
        graphics.fillGradient(x + 2, y + 2, x + CELL_W - 2, y + CELL_H - 18,
                lit ? 0xFF2C4A5E : 0xFF1C2D3A, 0xFF080C12);
        graphics.fillGradient(x + 10, y + 3, x + CELL_W - 10, y + 30,
                lit ? 0x70BFF4FF : 0x40BFF4FF, 0x00BFF4FF);
        graphics.fill(x + 8, y + CELL_H - 24, x + CELL_W - 8, y + CELL_H - 22,
                lit ? 0xC08FEBFF : 0x804FC8F0);
        graphics.fill(x + 14, y + CELL_H - 22, x + CELL_W - 14, y + CELL_H - 21,
                0x404FC8F0);
        graphics.renderOutline(x, y, CELL_W, CELL_H, frame);
        // Brackets at the four corners.
        for (int corner = 0; corner < 4; corner++) {
            // Bit 0 picks the right side and bit 1 the bottom; each corner gets a 6x2 bar and a
            // 2x6 bar.
            int cx = (corner & 1) == 0 ? x : x + CELL_W - 6;
            int cy = (corner & 2) == 0 ? y : y + CELL_H - 2;
            graphics.fill(cx, cy, cx + 6, cy + 2, frame);
            int vx = (corner & 1) == 0 ? x : x + CELL_W - 2;
            int vy = (corner & 2) == 0 ? y : y + CELL_H - 6;
            graphics.fill(vx, vy, vx + 2, vy + 6, frame);
        }

        SuitDroneEntity suit = figure(mark);
        if (suit != null) {
            // A hovered bay spins its figure; the others hold a fixed angle.
            float turn = lit ? clock * 4f : 24f;
            // Current and previous values are set alike so interpolation between them yields this
            // exact angle.
            suit.yBodyRot = suit.yBodyRotO = 180f + turn;
            suit.yHeadRot = suit.yHeadRotO = 180f + turn;
            suit.setYRot(180f + turn);
            suit.yRotO = 180f + turn;
            suit.setXRot(0f);
            suit.xRotO = 0f;
            // Entities up to 1.8 blocks tall draw at scale 37; taller ones shrink in proportion,
            // for example a height of 3.6 gives 18.5.
            float size = 37f / Math.max(1f, suit.getBbHeight() / 1.8f);
            // Pose: upright (Z flip) and slightly tipped toward the viewer.
            Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI).rotateX(-0.1f);
            Quaternionf camera = new Quaternionf().rotateX(-0.1f);
            // Clipped to both the bay and the scrolling band, so a figure in a partly visible bay
            // stays out of the title and hint.
            graphics.enableScissor(x + 2, Math.max(TOP, y + 2),
                    x + CELL_W - 2, Math.min(TOP + viewHeight, y + CELL_H - 18));
            InventoryScreen.renderEntityInInventory(graphics,
                    x + CELL_W / 2f, y + 47f + 4f, size,
                    new Vector3f(0, suit.getBbHeight() / 2f + 0.0625f, 0),
                    pose, camera, suit);
            graphics.disableScissor();
        }

        // Name plate with the mark's callsign.
        graphics.fill(x + 2, y + CELL_H - 17, x + CELL_W - 2, y + CELL_H - 2,
                lit ? 0xFF16303E : 0xFF0D1820);
        Component name = Component.translatable("suit.galriria.mark_" + mark);

        // Scale the name down when it is wider than the plate so a long callsign never
        // overflows into its neighbours.
        int wide = font.width(name);
        // The plate leaves 70 px, so a 100 px name is drawn at 0.7.
        float shrink = Math.min(1f, (CELL_W - 8) / (float) Math.max(1, wide));
        var pose = graphics.pose();
        pose.pushPose();
        // Shifts shrunken text down, by 1.2 px at 0.7, to keep it near the plate's middle.
        pose.translate(x + CELL_W / 2f, y + CELL_H - 13.5f + (1f - shrink) * 4f, 0);
        pose.scale(shrink, shrink, 1f);
        // The x offset is in unscaled units and is scaled along with the text, so the name stays
        // centred.
        graphics.drawString(font, name, -wide / 2, 0, lit ? 0xFFFFFFFF : 0xFFB8D8E6, false);
        pose.popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button picks a bay; other buttons pass through to the base screen.
        int index = button == 0 ? at(mouseX, mouseY) : -1;
        if (index >= 0) {
            Minecraft.getInstance().getSoundManager()
                    .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
            // The packet carries the gadget's ordinal and the chosen mark.
            PacketDistributor.sendToServer(new GadgetC2S(
                    Legion.Gadget.CALL_SUIT.ordinal(), marks.get(index)));
            onClose();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // One wheel notch moves half a row stride (59 px) and is clamped to the scroll range.
        scroll = Mth.clamp(scroll - scrollY * (CELL_H + GAP) / 2.0, 0, maxScroll());
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
