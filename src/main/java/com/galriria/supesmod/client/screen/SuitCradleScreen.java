package com.galriria.supesmod.client.screen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.math.Axis;
import com.galriria.supesmod.block.entity.CradlePrint;
import com.galriria.supesmod.client.CradleFigure;
import com.galriria.supesmod.menu.SuitCradleMenu;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The cradle's workbench. The chosen suit is shown as a 3D figure turning in a dark viewer, drawn as far
 * as the print has gone. The bill of materials is a row of item wells, green where the cradle holds
 * enough and red where it doesn't. The spin slider on the rail turns the suit.
 *
 * The figure is drawn in the inventory context, 34 px to the block, then scissored to the bay so it can't
 * bleed onto the panel or the player's inventory.
 */
public class SuitCradleScreen extends AbstractContainerScreen<SuitCradleMenu> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("galriria",
            "textures/gui/suit_cradle.png");

    private static final int TEAL = 0x4FE8E0, DIM = 0xFF2A3338;

    // The viewer bay the figure is drawn into, and the spin rail under it.
    private static final int VIEW_X = 7, VIEW_Y = 16, VIEW_W = 72, VIEW_H = 76;
    private static final int BAR_X = 9, BAR_Y = 97, BAR_W = 68, BAR_H = 8, KNOB_W = 7;

    // The suit picker: a 5-wide grid, each an item icon in a slot.
    private static final int PICK_X = 86, PICK_Y = 16, PICK_SIZE = 16, PICK_COLS = 5;
    // The materials: a grid of item wells at a 17px pitch, above the button.
    private static final int NEED_X = 87, NEED_Y = 62, NEED_COLS = 5, NEED_PITCH = 17;
    // The one verb.
    private static final int BUTTON_X = 86, BUTTON_Y = 100, BUTTON_W = 82, BUTTON_H = 16;

    /** The turn angle, set by the spin slider. */
    private float spin;
    private boolean dragging;

    public SuitCradleScreen(SuitCradleMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // The size must be set here, before init() centres the panel on it.
        this.imageWidth = 176;
        this.imageHeight = 204;
    }

    @Override
    protected void init() {
        super.init();
        // Labels for the header and the inventory panel.
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = 111;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // The same origin the base screen keeps as leftPos and topPos, worked out again from the
        // panel size.
        int x = (width - imageWidth) / 2, y = (height - imageHeight) / 2;
        g.blit(TEXTURE, x, y, 0, 0, imageWidth, imageHeight, imageWidth, imageHeight);
        panel(g, x, y);
        picker(g, x, y, mouseX, mouseY);
        needs(g, x, y);
        button(g, x, y, mouseX, mouseY);
        slider(g, x, y);
        figure(g, x, y, partialTick);
    }

    private void picker(GuiGraphics g, int x, int y, int mx, int my) {
        for (int i = 0; i < CradlePrint.ALL.size(); i++) {
            // Cells step 17 px, a 16 px icon plus a 1 px gap. Index 7 falls in column 2, row 1, at
            // x + 86 + 34 and y + 16 + 17.
            int sx = x + PICK_X + (i % PICK_COLS) * (PICK_SIZE + 1);
            int sy = y + PICK_Y + (i / PICK_COLS) * (PICK_SIZE + 1);
            boolean on = i == menu.selected(), hov = inside(mx, my, sx, sy, PICK_SIZE, PICK_SIZE);
            g.fill(sx, sy, sx + PICK_SIZE, sy + PICK_SIZE,
                    on ? 0xFF1C4A4A : (hov ? 0xFF24313A : 0xFF2A3338));
            if (on || hov) frame(g, sx, sy, PICK_SIZE, PICK_SIZE, on ? 0xFF4FE8E0 : 0xFF5A6A74);
            g.renderItem(CradlePrint.ALL.get(i).icon(), sx, sy);
        }
    }

    /** The bill of materials: each needed item on a well, green or red by whether the cradle already holds enough. */
    private void needs(GuiGraphics g, int x, int y) {
        CradlePrint print = menu.choice();
        // With no print chosen, no wells are drawn.
        if (print == null) return;
        for (int i = 0; i < print.needs().size(); i++) {
            CradlePrint.Need need = print.needs().get(i);
            int sx = x + needX(i), sy = y + needY(i);
            boolean has = menu.held(need.item().get()) >= need.count();
            // The slot well behind the item, tinted by affordability.
            g.fill(sx - 1, sy - 1, sx + 17, sy + 17, has ? 0xFF1C3A2A : 0xFF3A1C1C);
            g.renderItem(new ItemStack(need.item().get()), sx, sy);
            // The needed count, half-scale at the bottom-right of the slot: green when there is enough,
            // red on a shortfall.
            String n = String.valueOf(need.count());
            g.pose().pushPose();
            // The text is drawn at half scale, so half its width is taken from the slot's right
            // edge. "12" is 12 px wide and starts at sx + 11. At z 200 it sits over the item drawn
            // just before.
            g.pose().translate(sx + 17 - font.width(n) * 0.5F, sy + 11f, 200f);
            g.pose().scale(0.5F, 0.5F, 1f);
            g.drawString(font, n, 0, 0, has ? 0xFFB8F0C8 : 0xFFF0A0A0, true);
            g.pose().popPose();
        }
    }

    private void button(GuiGraphics g, int x, int y, int mx, int my) {
        int bx = x + BUTTON_X, by = y + BUTTON_Y;
        int state = menu.state();
        // State 0 is idle, 1 printing, 2 done.
        boolean afford = state == 0 && menu.affordable();
        boolean hov = afford && inside(mx, my, bx, by, BUTTON_W, BUTTON_H);
        // A tinted fill with a bright rim when the craft is available.
        g.fill(bx, by, bx + BUTTON_W, by + BUTTON_H,
                afford ? (hov ? 0xFF24656A : 0xFF1B4C50) : 0xFF2A2F33);
        frame(g, bx, by, BUTTON_W, BUTTON_H, afford ? 0xFF4FE8E0 : 0xFF4A5055);
        Component label;
        if (state == 2) label = Component.translatable("gui.galriria.cradle.done");
        else if (state == 1)
            label = Component.translatable("gui.galriria.cradle.printing", Math.round(menu.printed() * 100));
        else if (afford) label = Component.translatable("gui.galriria.cradle.craft");
        else label = Component.translatable("gui.galriria.cradle.short");
        g.drawCenteredString(font, label, bx + BUTTON_W / 2, by + 4, afford ? 0xFFE8FFFF : 0xFF8A9398);
        if (state != 0) {
            // The bar spans at most 78 px, the button less a 2 px inset on each side. Half printed
            // fills 39 px.
            int w = Math.round((BUTTON_W - 4) * menu.printed());
            g.fill(bx + 2, by + BUTTON_H - 4, bx + 2 + w, by + BUTTON_H - 2, 0xFF4FE8E0);
        }
    }

    /** The spin rail: a groove with a knob whose position IS the turn angle. */
    private void slider(GuiGraphics g, int x, int y) {
        int bx = x + BAR_X, by = y + BAR_Y;
        g.fill(bx, by, bx + BAR_W, by + BAR_H, 0xFF14181B);
        frame(g, bx, by, BAR_W, BAR_H, 0xFF4A5055);
        // The double modulo keeps t in [0, 1) even for a negative angle. -90 becomes 270, which is
        // t = 0.75. A full 360 wraps back to 0.
        float t = (((spin % 360) + 360) % 360) / 360f;
        // The knob travels 68 - 7 - 2 = 59 px inside the 1 px frame. At t = 0.5 it sits 1 + 30 px
        // from the rail's left.
        int kx = bx + 1 + Math.round(t * (BAR_W - KNOB_W - 2f));
        g.fill(kx, by + 1, kx + KNOB_W, by + BAR_H - 1, 0xFF4FE8E0);
    }

    /** The figure, drawn as far as the print has gone. An idle cradle shows the whole suit. Scissored to the bay. */
    private void figure(GuiGraphics g, int x, int y, float partialTick) {
        CradlePrint print = menu.choice();
        // An idle cradle always shows the whole suit. Otherwise the figure is cut at the print
        // fraction.
        float printed = menu.state() == 0 ? 1f : menu.printed();
        int cx = x + VIEW_X + VIEW_W / 2, cy = y + VIEW_Y + VIEW_H / 2;
        g.enableScissor(x + VIEW_X, y + VIEW_Y, x + VIEW_X + VIEW_W, y + VIEW_Y + VIEW_H);
        g.pose().pushPose();
        // Depth 120 lifts the figure in front of the panel fills drawn before it.
        g.pose().translate(cx, cy, 120);
        float s = 34f;
        // Depth is negated, as in the inventory's entity preview.
        g.pose().scale(s, s, -s);
        g.pose().mulPose(Axis.XP.rotationDegrees(8f));
        g.pose().mulPose(Axis.YP.rotationDegrees(spin));
        g.pose().translate(0f, -0.5f, 0f);   // centre the figure's bounding box on the stage.
        Lighting.setupForEntityInInventory();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        CradleFigure.draw(g.pose(), buffers, LightTexture.FULL_BRIGHT,
                print == null ? null : print.suit().id(), printed);
        // Flushing here draws the figure while the scissor and entity lighting are still set. Left
        // in the buffer, it would be drawn later, unclipped.
        buffers.endBatch();
        // This restores the item lighting that the slot items drawn after the background rely on.
        Lighting.setupFor3DItems();
        g.pose().popPose();
        g.disableScissor();
    }

    /** Where the n-th material slot sits (for the icons and their hover/ringing). */
    private static int needX(int i) { return NEED_X + (i % NEED_COLS) * NEED_PITCH; }
    /**
     * Rows step 18 px while columns step 17, so the wells stand taller than they are wide.
     */
    private static int needY(int i) { return NEED_Y + (i / NEED_COLS) * (NEED_PITCH + 1); }

    private static void panel(GuiGraphics g, int x, int y) {
        // The dark right-hand panel behind the picker, materials and button, with a one-pixel border.
        g.fill(x + 84, y + 14, x + 170, y + 118, 0xFF1A2024);
        g.fill(x + 84, y + 14, x + 170, y + 15, 0xFF4A5055);
        g.fill(x + 84, y + 117, x + 170, y + 118, 0xFF4A5055);
        g.fill(x + 84, y + 14, x + 85, y + 118, 0xFF4A5055);
        g.fill(x + 169, y + 14, x + 170, y + 118, 0xFF4A5055);
    }

    private static void frame(GuiGraphics g, int x, int y, int w, int h, int argb) {
        g.fill(x, y, x + w, y + 1, argb);
        g.fill(x, y + h - 1, x + w, y + h, argb);
        g.fill(x, y, x + 1, y + h, argb);
        g.fill(x + w - 1, y, x + w, y + h, argb);
    }

    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel's top-left corner, so no x or y is added
        // here.
        g.drawString(font, title, titleLabelX, titleLabelY, 0xFFFFFFFF, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFFFFFFF, false);
        // Under the picker: the suit you're building.
        CradlePrint print = menu.choice();
        if (print != null)
            g.drawString(font, Component.translatable(print.suit().nameKey()),
                    PICK_X + 1, NEED_Y - 9, 0xFFD8E8EC, false);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // This is drawn after super.render so it sits above the slots. Only one of its hover areas
        // fires, through the early returns below.
        tooltip(g, mouseX, mouseY);
        renderTooltip(g, mouseX, mouseY);
    }

    /** Hover tooltips for the material wells and the picker icons. */
    private void tooltip(GuiGraphics g, int mouseX, int mouseY) {
        CradlePrint print = menu.choice();
        if (print == null) return;
        int x = (width - imageWidth) / 2, y = (height - imageHeight) / 2;
        for (int i = 0; i < print.needs().size(); i++) {
            CradlePrint.Need need = print.needs().get(i);
            if (inside(mouseX, mouseY, x + needX(i), y + needY(i), 16, 16)) {
                g.renderTooltip(font, List.of(
                        new ItemStack(need.item().get()).getHoverName().getVisualOrderText(),
                        Component.translatable("gui.galriria.cradle.have",
                                menu.held(need.item().get()), need.count()).getVisualOrderText()),
                        mouseX, mouseY);
                return;
            }
        }
        for (int i = 0; i < CradlePrint.ALL.size(); i++) {
            int sx = x + PICK_X + (i % PICK_COLS) * (PICK_SIZE + 1);
            int sy = y + PICK_Y + (i / PICK_COLS) * (PICK_SIZE + 1);
            if (inside(mouseX, mouseY, sx, sy, PICK_SIZE, PICK_SIZE)) {
                g.renderTooltip(font, Component.translatable(CradlePrint.ALL.get(i).suit().nameKey()),
                        mouseX, mouseY);
                return;
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int x = (width - imageWidth) / 2, y = (height - imageHeight) / 2;
        // Pressing anywhere on the rail jumps the knob to the cursor and starts a drag.
        if (inside(mouseX, mouseY, x + BAR_X, y + BAR_Y, BAR_W, BAR_H)) { dragging = true; turnTo(mouseX, x + BAR_X); return true; }
        for (int i = 0; i < CradlePrint.ALL.size(); i++) {
            int sx = x + PICK_X + (i % PICK_COLS) * (PICK_SIZE + 1);
            int sy = y + PICK_Y + (i / PICK_COLS) * (PICK_SIZE + 1);
            // The picker index is sent as the button id itself, so ALL must stay under 100 entries
            // or an index would collide with the craft id.
            if (inside(mouseX, mouseY, sx, sy, PICK_SIZE, PICK_SIZE)) { send(i); return true; }
        }
        // This is the same test that lights the button. A press on an unavailable button goes on
        // to super.
        if (inside(mouseX, mouseY, x + BUTTON_X, y + BUTTON_Y, BUTTON_W, BUTTON_H)
                && menu.state() == 0 && menu.affordable()) {
            // Button id 100 starts the craft; lower ids select a print.
            send(100); return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (dragging) { turnTo(mouseX, (width - imageWidth) / 2 + BAR_X); return true; }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release ends a drag wherever the cursor is.
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /** Where the knob is, mapped to a turn angle. */
    private void turnTo(double mouseX, int barLeft) {
        // This is the inverse of slider(). Half the knob width is taken off so the cursor holds
        // the knob's centre, and the result is spread over the 59 px of travel. A cursor 33 px
        // into the rail gives 180 degrees.
        float t = (float) (mouseX - barLeft - KNOB_W / 2.0) / (BAR_W - KNOB_W - 2);
        spin = Math.max(0f, Math.min(1f, t)) * 360f;
    }

    private void send(int id) {
        // Nothing is sent, and no sound plays, without a game mode to carry the click.
        if (minecraft == null || minecraft.gameMode == null) return;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        if (minecraft.player != null)
            minecraft.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.5f, 1.4f);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
