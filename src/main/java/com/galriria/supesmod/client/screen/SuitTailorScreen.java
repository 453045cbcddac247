/*
 * Draws and drives a container screen with three tabs (hero cuts, costume repair and the Lex build
 * bench), a rotation slider and a 3D preview figure. renderBg paints the texture, the right panel,
 * the tab strip and the hero cases, then the content for the active tab, the slider and the
 * figure, in that order, so later fills cover earlier ones. Clicks change only local state (tab
 * flags, scroll row and spin) or become numeric button ids sent through handleInventoryButtonClick
 * to the menu. The shelf's scroll row is tied to the hero it was set for and is reset lazily
 * inside scroll(). render adds tooltips on top after super.render, matching whichever tab is
 * active.
 */
package com.galriria.supesmod.client.screen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.math.Axis;
import com.galriria.supesmod.block.entity.LexBuild;
import com.galriria.supesmod.client.CradleFigure;
import com.galriria.supesmod.item.HeroSuit;
import com.galriria.supesmod.item.SuitAlt;
import com.galriria.supesmod.menu.SuitTailorMenu;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * The Suit Tailor: a custom-drawn screen with three tabs — choosing a hero and one of his cuts,
 * repairing a damaged costume, and the Lex build bench — plus a rotating preview figure.
 */
public class SuitTailorScreen extends AbstractContainerScreen<SuitTailorMenu> {

    /** The background, drawn at the full image size. */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "galriria", "textures/gui/suit_tailor.png");
    /** The accent tint passed to the tab strip and repair panel. */
    private static final int TEAL = 0x4FA8FF;
    /**
     * Fill for the empty backdrop slots of the cuts shelf; it matches the idle fill of a real cut,
     * so filled and empty slots differ only by their item.
     */
    private static final int DIM = 0xFF2A3338;

    /** The viewport onto the preview figure. */
    private static final int VIEW_X = 7;
    private static final int VIEW_Y = 16;
    private static final int VIEW_W = 72;
    private static final int VIEW_H = 76;

    /** The rotation slider. */
    private static final int BAR_X = 9;
    /**
     * The knob travels BAR_W - KNOB_W - 2 = 59 pixels inside the one-pixel border; slider() and
     * turnTo() both use this span.
     */
    private static final int BAR_Y = 97;
    private static final int BAR_W = 68;
    private static final int BAR_H = 8;
    private static final int KNOB_W = 7;

    /** The hero cases, five per row. */
    private static final int HERO_X = 86;
    /**
     * The hero cases reuse PICK_SIZE, PICK_PITCH and PICK_COLS, so they lay out on the same
     * five-column grid as the cuts.
     */
    private static final int HERO_Y = 16;
    /** The chosen suit's name, above the picker. */
    private static final int NAME_Y = 52;
    /** The cuts shelf: five per row, two rows visible at a time, scrolled by row. */
    private static final int PICK_X = 86;
    /**
     * A pitch of 17 with 16-pixel slots leaves a one-pixel gap between neighbours.
     */
    private static final int PICK_Y = 62;
    private static final int PICK_SIZE = 16;
    private static final int PICK_PITCH = 17;
    private static final int PICK_COLS = 5;
    private static final int PICK_ROWS = 2;

    /** Width of the right-hand panel. */
    private static final int PANEL_W = 82;

    /** The cut button. */
    private static final int BUTTON_X = 86;
    private static final int BUTTON_Y = 98;
    private static final int BUTTON_W = 82;
    private static final int BUTTON_H = 18;

    /** The cuts shelf's scroll row, and the hero it belongs to (it resets when the hero changes). */
    private int scroll;
    /**
     * Compared by reference in scroll(); when the menu's hero differs, the stored row is dropped
     * to 0 before use.
     */
    private HeroSuit scrolledFor;

    /** The display rotation, degrees, driven by the slider alone. */
    private float spin;

    /** false = SUIT tab (cuts), true = REPAIR tab (sews the costume's pieces). */
    private boolean repair;
    /** Tab strip and repair panel layout; tab 0 = suit, 1 = repair, 2 = the Lex bench. */
    private static final int TAB_X = 64;
    /**
     * REPAIR_Y and REPAIR_BUTTON_Y position both the repair panel and the build panel, which share
     * RepairPanel's layout.
     */
    private static final int TAB_Y = 2;
    private static final int REPAIR_Y = 53;
    private static final int REPAIR_BUTTON_Y = 100;
    /** true = LEX BUILD shelf. */
    private boolean build;

    /**
     * Recomputed on every call, and both renderBg and render call it each frame, so the list
     * follows inventory changes without caching.
     */
    private List<net.minecraft.world.item.ItemStack> damaged() {
        return com.galriria.supesmod.block.entity.SuitRepair.damagedCostume(
                menu.inventory(), menu.hero());
    }

    /**
     * Set only by a press on the slider and cleared by any release; while set, a drag anywhere on
     * screen keeps moving the knob.
     */
    private boolean dragging;

    /**
     * The image size is fixed here because every handler centres the image by (width - imageWidth)
     * / 2 and (height - imageHeight) / 2.
     */
    public SuitTailorScreen(SuitTailorMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 204;
    }

    @Override
    protected void init() {
        super.init();
        // Label offsets are relative to the image corner; renderLabels draws the title and the
        // inventory name at these positions.
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = 111;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = (width - imageWidth) / 2;
        int y = (height - imageHeight) / 2;
        g.blit(TEXTURE, x, y, 0.0F, 0.0F, imageWidth, imageHeight, imageWidth, imageHeight);
        panel(g, x, y);
        // The tab index is 2 when build is set, else 1 when repair is set, else 0; mouseClicked
        // sets both flags from one tab, so at most one is true.
        RepairPanel.tabs(g, font, x + TAB_X, y + TAB_Y, mouseX, mouseY, build ? 2 : repair ? 1 : 0,
                Component.translatable("gui.galriria.tailor.tab"),
                Component.translatable("gui.galriria.tailor.build_tab"), TEAL);
        heroes(g, x, y, mouseX, mouseY);
        if (build) {
            RepairPanel.draw(g, font, menu.inventory(),
                    x + HERO_X, y + REPAIR_Y, PANEL_W, y + REPAIR_BUTTON_Y, LexBuild.pieces(),
                    LexBuild.bill(), mouseX, mouseY, TEAL,
                    Component.translatable("gui.galriria.tailor.lex"),
                    Component.translatable("gui.galriria.tailor.build"),
                    Component.translatable("gui.galriria.repair.missing"));
        } else if (repair) {
            // The same damaged list feeds both the drawn pieces and the cost, so the price always
            // matches what is shown.
            java.util.List<net.minecraft.world.item.ItemStack> dmg = damaged();
            RepairPanel.draw(g, font, menu.inventory(),
                x + HERO_X, y + REPAIR_Y, PANEL_W, y + REPAIR_BUTTON_Y, dmg,
                com.galriria.supesmod.block.entity.SuitRepair.costumeCost(menu.hero(), dmg),
                mouseX, mouseY, TEAL);
        } else {
            picker(g, x, y, mouseX, mouseY);
            button(g, x, y, mouseX, mouseY);
        }
        // The slider and figure are drawn in every tab, after the tab content.
        slider(g, x, y);
        figure(g, x, y);
    }

    /** One case per hero; the active hero is framed, and highlighted when no cut is chosen. */
    private void heroes(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        // The enum order sets each case's grid position and its click id, 200 plus the index.
        HeroSuit[] all = HeroSuit.values();
        for (int i = 0; i < all.length; i++) {
            int cx = x + heroX(i);
            int cy = y + heroY(i);
            boolean active = menu.hero() == all[i];
            // The highlight fill and teal frame mark the default cut, meaning the active hero with
            // no cut chosen; otherwise the active hero gets only a grey frame.
            boolean chosen = active && menu.choice() == null;
            boolean over = inside(mouseX, mouseY, cx, cy, PICK_SIZE, PICK_SIZE);
            g.fill(cx, cy, cx + PICK_SIZE, cy + PICK_SIZE,
                    chosen ? 0xFF1C3A4A : over || active ? 0xFF24313A : 0xFF2A3338);
            if (chosen || over || active) {
                frame(g, cx, cy, PICK_SIZE, PICK_SIZE,
                        chosen ? 0xFF4FA8FF : active ? 0xFF6E8490 : 0xFF5A6A74);
            }
            // Passing null asks chest() for the hero's default chest piece, with no cut attached.
            g.renderItem(chest(all[i], null), cx, cy);
        }
    }

    /** The cuts shelf: the current hero's cuts, with a scroll bar when there are more rows. */
    private void picker(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        java.util.List<SuitAlt> cuts = SuitAlt.of(menu.hero());
        if (maxScroll() > 0) {
            int top = y + PICK_Y;
            int h = PICK_ROWS * PICK_PITCH - 1;
            int bx = x + PICK_X + PICK_COLS * PICK_PITCH;
            g.fill(bx, top, bx + 2, top + h, 0xFF14181B);
            // Knob height is proportional to the visible share of rows, with a floor of 4 pixels;
            // for example maxScroll 1 gives h = 33, kh = max(4, 66 / 3) = 22 and ky = top + 11 *
            // scroll, so ky is top or top + 11.
            int kh = Math.max(4, h * PICK_ROWS / (PICK_ROWS + maxScroll()));
            int ky = top + (h - kh) * scroll() / maxScroll();
            g.fill(bx, ky, bx + 2, ky + kh, 0xFF4FA8FF);
        }
        // All ten backdrop slots are drawn first, so the grid looks full even when the hero has
        // fewer cuts.
        for (int r = 0; r < PICK_ROWS; r++) {
            for (int c = 0; c < PICK_COLS; c++) {
                int sx = x + PICK_X + c * PICK_PITCH;
                int sy = y + PICK_Y + r * PICK_PITCH;
                g.fill(sx, sy, sx + PICK_SIZE, sy + PICK_SIZE, DIM);
            }
        }
        for (int i = 0; i < cuts.size(); i++) {
            // Cuts in rows scrolled out of view are skipped entirely, for both drawing and hit
            // testing.
            if (!shown(i)) {
                continue;
            }
            int cx = x + pickX(i);
            int cy = y + pickY(i);
            // Compared by reference against the menu's chosen cut.
            boolean chosen = cuts.get(i) == menu.choice();
            boolean over = inside(mouseX, mouseY, cx, cy, PICK_SIZE, PICK_SIZE);
            g.fill(cx, cy, cx + PICK_SIZE, cy + PICK_SIZE,
                    chosen ? 0xFF1C3A4A : over ? 0xFF24313A : 0xFF2A3338);
            if (chosen || over) {
                frame(g, cx, cy, PICK_SIZE, PICK_SIZE, chosen ? 0xFF4FA8FF : 0xFF5A6A74);
            }
            g.renderItem(chest(cuts.get(i).hero(), cuts.get(i)), cx, cy);
        }
    }

    /** The chest piece of {@code hero} ({@code alt} null = the default cut). */
    private static net.minecraft.world.item.ItemStack chest(HeroSuit hero, SuitAlt alt) {
        // Takes element 1 of the hero's piece list and builds a fresh one-item stack for drawing
        // only.
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(
                GalririaItems.piecesOf(hero).get(1).get());
        if (alt != null) {
            // Writing the cut's id into the SUIT_ALT component makes the rendered icon show that
            // cut rather than the default.
            stack.set(com.galriria.supesmod.registry.GalririaDataComponents.SUIT_ALT.get(), alt.id());
        }
        return stack;
    }

    /** The cut button: enabled once the menu has a suit. */
    private void button(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        int bx = x + BUTTON_X;
        int by = y + BUTTON_Y;
        boolean ready = menu.hasSuit();
        // Hover only counts when the button is ready, so a disabled button never shows the hover
        // colour.
        boolean over = ready && inside(mouseX, mouseY, bx, by, BUTTON_W, BUTTON_H);
        g.fill(bx, by, bx + BUTTON_W, by + BUTTON_H,
                ready ? (over ? 0xFF24656A : 0xFF1B4C50) : 0xFF2A2F33);
        frame(g, bx, by, BUTTON_W, BUTTON_H, ready ? 0xFF4FA8FF : 0xFF4A5055);
        g.drawCenteredString(font,
                Component.translatable(ready ? "gui.galriria.tailor.cut" : "gui.galriria.tailor.need"),
                bx + BUTTON_W / 2, by + 6, ready ? 0xFFE8FFFF : 0xFF8A9398);
    }

    /** The turn slider: a teal knob you drag to spin the figure. */
    private void slider(GuiGraphics g, int x, int y) {
        int bx = x + BAR_X;
        int by = y + BAR_Y;
        g.fill(bx, by, bx + BAR_W, by + BAR_H, 0xFF14181B);
        frame(g, bx, by, BAR_W, BAR_H, 0xFF4A5055);
        // Wraps spin into [0, 1) even when it is negative; for example spin 180 gives t = 0.5 and
        // kx = bx + 1 + round(29.5) = bx + 31.
        float t = ((spin % 360.0F) + 360.0F) % 360.0F / 360.0F;
        int kx = bx + 1 + Math.round(t * (BAR_W - KNOB_W - 2));
        g.fill(kx, by + 1, kx + KNOB_W, by + BAR_H - 1, 0xFF4FA8FF);
    }

    /** The preview figure, turned by the slider and clipped to the viewport. */
    private void figure(GuiGraphics g, int x, int y) {
        // Centre of the viewport, for example 7 + 36 = 43 and 16 + 38 = 54 pixels from the image
        // corner.
        int cx = x + VIEW_X + VIEW_W / 2;
        int cy = y + VIEW_Y + VIEW_H / 2;
        g.enableScissor(x + VIEW_X, y + VIEW_Y, x + VIEW_X + VIEW_W, y + VIEW_Y + VIEW_H);
        g.pose().pushPose();
        // The z offset of 120 lifts the model in front of the flat GUI layers drawn before it.
        g.pose().translate(cx, cy, 120.0F);
        float s = 34.0F;
        g.pose().scale(s, s, -s);
        g.pose().mulPose(Axis.XP.rotationDegrees(8.0F));
        g.pose().mulPose(Axis.YP.rotationDegrees(spin));
        g.pose().translate(0.0F, -0.5F, 0.0F);
        // Entity-style lighting is switched on for the figure and then restored to item lighting,
        // which later item icons such as tooltips and slots are drawn with.
        Lighting.setupForEntityInInventory();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        CradleFigure.draw(g.pose(), buffers, LightTexture.FULL_BRIGHT, menu.preview(), 1.0F);
        // Flushes the batched geometry while the scissor and pose are still active; without it the
        // figure would be drawn later, unclipped and untransformed.
        buffers.endBatch();
        Lighting.setupFor3DItems();
        g.pose().popPose();
        g.disableScissor();
    }

    /** The right-hand panel background with a one-pixel border. */
    private static void panel(GuiGraphics g, int x, int y) {
        // Fills from the hero cases down to the bottom of the cut button with a 2-pixel margin,
        // then draws the top, bottom, left and right edges as one-pixel lines on the outermost
        // pixel.
        g.fill(x + HERO_X - 2, y + HERO_Y - 2,
                x + HERO_X + PANEL_W + 2, y + BUTTON_Y + BUTTON_H + 2, 0xFF1A2024);
        g.fill(x + HERO_X - 2, y + HERO_Y - 2, x + HERO_X + PANEL_W + 2, y + HERO_Y - 1, 0xFF4A5055);
        g.fill(x + HERO_X - 2, y + BUTTON_Y + BUTTON_H + 1,
                x + HERO_X + PANEL_W + 2, y + BUTTON_Y + BUTTON_H + 2, 0xFF4A5055);
        g.fill(x + HERO_X - 2, y + HERO_Y - 2, x + HERO_X - 1, y + BUTTON_Y + BUTTON_H + 2, 0xFF4A5055);
        g.fill(x + HERO_X + PANEL_W + 1, y + HERO_Y - 2,
                x + HERO_X + PANEL_W + 2, y + BUTTON_Y + BUTTON_H + 2, 0xFF4A5055);
    }

    /** A one-pixel frame. */
    private static void frame(GuiGraphics g, int x, int y, int w, int h, int argb) {
        // Draws four one-pixel strips (top, bottom, left, right) inside the rectangle, so the
        // frame never grows past w by h.
        g.fill(x, y, x + w, y + 1, argb);
        g.fill(x, y + h - 1, x + w, y + h, argb);
        g.fill(x, y, x + 1, y + h, argb);
        g.fill(x + w - 1, y, x + w, y + h, argb);
    }

    /**
     * Half-open on the right and bottom, which matches fill's exclusive end coordinates.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Column is i % 5 and row is i / 5; for example i = 7 gives x = 86 + 2 * 17 = 120, and heroY
     * gives y = 16 + 17 = 33.
     */
    private static int heroX(int i) {
        return HERO_X + (i % PICK_COLS) * PICK_PITCH;
    }

    private static int heroY(int i) {
        return HERO_Y + (i / PICK_COLS) * PICK_PITCH;
    }

    private static int pickX(int i) {
        return PICK_X + (i % PICK_COLS) * PICK_PITCH;
    }

    /**
     * The scroll row is subtracted, so cuts above the window get rows below 0; shown() must be
     * checked before using the result.
     */
    private int pickY(int i) {
        return PICK_Y + (i / PICK_COLS - scroll()) * PICK_PITCH;
    }

    private boolean shown(int i) {
        int row = i / PICK_COLS - scroll();
        return row >= 0 && row < PICK_ROWS;
    }

    /** Furthest the shelf can scroll for the current hero. */
    private int maxScroll() {
        // This is a ceiling division; 12 cuts make 3 rows and maxScroll 1, while 0 to 10 cuts give
        // 0.
        int rows = (SuitAlt.of(menu.hero()).size() + PICK_COLS - 1) / PICK_COLS;
        return Math.max(0, rows - PICK_ROWS);
    }

    /**
     * The returned value is clamped to maxScroll() without storing it, so a stale stored row is
     * still safe to read.
     */
    private int scroll() {
        if (scrolledFor != menu.hero()) {
            scrolledFor = menu.hero();
            scroll = 0;
        }
        return Math.min(scroll, maxScroll());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        int x = (width - imageWidth) / 2;
        int y = (height - imageHeight) / 2;
        // The wheel area covers the full panel width over the two shelf rows; the check does not
        // look at the tab, so it also scrolls while another tab is shown.
        if (inside(mouseX, mouseY, x + HERO_X, y + PICK_Y, PANEL_W, PICK_ROWS * PICK_PITCH)) {
            // Each notch moves exactly one row, and a positive dy moves toward the top; the stored
            // row is clamped to 0..maxScroll.
            scroll = Math.max(0, Math.min(maxScroll(), scroll() - (int) Math.signum(dy)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, dx, dy);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0xFFFFFFFF, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFFFFFFF, false);
        // The suit name sits where the repair and build panels draw, so it is drawn only on the
        // suit tab.
        if (!repair && !build) {
            name(g);
        }
    }

    /** The chosen suit's name, centred and shrunk (down to half size) to fit the panel. */
    private void name(GuiGraphics g) {
        SuitAlt alt = menu.choice();
        Component label = Component.translatable(alt == null ? menu.hero().nameKey() : alt.nameKey());
        int width = font.width(label);
        // The name shrinks to fit 78 pixels, but never below half size; a 100-pixel name gets
        // scale 0.78, while one over 156 pixels stays at 0.5 and can be wider than the panel.
        float scale = Math.max(0.5F, Math.min(1.0F, (float) (PANEL_W - 4) / width));
        g.pose().pushPose();
        // The pose here is already relative to the image corner, so HERO_X and NAME_Y are used
        // directly.
        g.pose().translate(HERO_X + (PANEL_W - width * scale) / 2.0F, NAME_Y, 0);
        g.pose().scale(scale, scale, 1.0F);
        g.drawString(font, label, 0, 0, 0xFFD8E8EC, false);
        g.pose().popPose();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background, slots and labels first, so tooltips added below sit
        // on top.
        super.render(g, mouseX, mouseY, partialTick);
        int x = (width - imageWidth) / 2;
        int y = (height - imageHeight) / 2;
        HeroSuit[] all = HeroSuit.values();
        // Hero tooltips appear in every tab because the hero cases are always drawn.
        for (int i = 0; i < all.length; i++) {
            if (inside(mouseX, mouseY, x + heroX(i), y + heroY(i), PICK_SIZE, PICK_SIZE)) {
                g.renderTooltip(font, Component.translatable(all[i].nameKey()), mouseX, mouseY);
            }
        }
        if (build) {
            RepairPanel.tooltips(g, font, menu.inventory(),
                    x + HERO_X, y + REPAIR_Y, PANEL_W, java.util.List.of(), LexBuild.bill(), mouseX, mouseY);
            this.renderTooltip(g, mouseX, mouseY);
            return;
        }
        if (repair) {
            java.util.List<net.minecraft.world.item.ItemStack> dmg = damaged();
            RepairPanel.tooltips(g, font, menu.inventory(),
                x + HERO_X, y + REPAIR_Y, PANEL_W, dmg,
                com.galriria.supesmod.block.entity.SuitRepair.costumeCost(menu.hero(), dmg),
                mouseX, mouseY);
            this.renderTooltip(g, mouseX, mouseY);
            return;
        }
        java.util.List<SuitAlt> cuts = SuitAlt.of(menu.hero());
        // Stops at the first hit, so at most one cut tooltip is drawn.
        for (int i = 0; i < cuts.size(); i++) {
            if (shown(i) && inside(mouseX, mouseY, x + pickX(i), y + pickY(i), PICK_SIZE, PICK_SIZE)) {
                g.renderTooltip(font, Component.translatable(cuts.get(i).nameKey()), mouseX, mouseY);
                break;
            }
        }
        this.renderTooltip(g, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int x = (width - imageWidth) / 2;
        int y = (height - imageHeight) / 2;
        // The slider is tested before anything else, so a press on it never reaches the tabs or
        // slots.
        if (inside(mouseX, mouseY, x + BAR_X, y + BAR_Y, BAR_W, BAR_H)) {
            dragging = true;
            turnTo(mouseX, x + BAR_X);
            return true;
        }
        // A negative result means no tab was hit; choosing a tab resets both flags, so exactly one
        // view is active.
        int tab = RepairPanel.tabAt3(mouseX, mouseY, x + TAB_X, y + TAB_Y);
        if (tab >= 0) {
            repair = tab == 1;
            build = tab == 2;
            return true;
        }
        if (build) {
            // On the build tab, a hit on the button sends 160 and the click still reaches super,
            // whose result is returned either way.
            if (RepairPanel.button(mouseX, mouseY, x + HERO_X, y + REPAIR_BUTTON_Y, PANEL_W)) {
                send(160);
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }
        if (repair && RepairPanel.button(mouseX, mouseY, x + HERO_X, y + REPAIR_BUTTON_Y, PANEL_W)) {
            send(150);
            return true;
        }
        // The hero cases.
        HeroSuit[] all = HeroSuit.values();
        // Hero clicks send 200 plus the enum index; the menu tells hero choices from the other ids
        // by value alone.
        for (int i = 0; i < all.length; i++) {
            if (inside(mouseX, mouseY, x + heroX(i), y + heroY(i), PICK_SIZE, PICK_SIZE)) {
                send(200 + i);
                return true;
            }
        }
        // The cuts shelf.
        for (SuitAlt cut : (repair ? java.util.List.<com.galriria.supesmod.item.SuitAlt>of() : SuitAlt.of(menu.hero()))) {
            // The position comes from the cut's index in its hero's list, while the id sent is its
            // index in SuitAlt.ALL, which covers all heroes.
            int i = SuitAlt.of(menu.hero()).indexOf(cut);
            if (shown(i) && inside(mouseX, mouseY, x + pickX(i), y + pickY(i), PICK_SIZE, PICK_SIZE)) {
                send(com.galriria.supesmod.item.SuitAlt.ALL.indexOf(cut));
                return true;
            }
        }
        // The button needs both a hit and a suit in the menu, which mirrors the ready state drawn
        // by button().
        if (inside(mouseX, mouseY, x + BUTTON_X, y + BUTTON_Y, BUTTON_W, BUTTON_H)
                && menu.hasSuit()) {
            send(100);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (dragging) {
            // The bar's left edge is recomputed on each drag, so a window resize during a drag is
            // taken into account.
            turnTo(mouseX, (width - imageWidth) / 2 + BAR_X);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void turnTo(double mouseX, int barLeft) {
        // The knob is centred on the cursor; a cursor 3.5 pixels right of barLeft gives t = 0, and
        // one at 62.5 pixels gives t = 1, which is spin 360.
        float t = (float) (mouseX - barLeft - KNOB_W / 2.0) / (BAR_W - KNOB_W - 2);
        spin = Math.max(0.0F, Math.min(1.0F, t)) * 360.0F;
    }

    /** id 100 = tailor, 150 = repair, 160 = build, 200+n = choose hero {@code n}, otherwise a cut's index. */
    private void send(int id) {
        // Without a game mode nothing is sent and no sound plays; the sound only needs a player as
        // well.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
            if (minecraft.player != null) {
                minecraft.player.playSound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), 0.5F, 1.4F);
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
