/*
 * Draws a casting menu: a list of casts from ForgeCast.ALL, the items the selected cast needs
 * checked against the player's inventory, a pour button, and a spinning preview of the selected
 * output in a bay on the left. The selected index lives in the static field chosen, which
 * rendering, the affordability check and mouseClicked all read. A click on a row sets it, and a
 * click on the enabled button sends it to the server as a ForgeCastC2S and closes the screen. Flat
 * panels are drawn lifted in depth first, then the 3D preview above them, then widgets and the row
 * tooltip.
 */
package com.galriria.supesmod.client.screen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galriria.supesmod.network.ForgeCastC2S;
import com.galriria.supesmod.power.ForgeCast;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** The casting screen: pick a cast, watch it turn in the bay, pour. */
public class ForgeScreen extends Screen {
    /**
     * Panel size in GUI pixels; init centres it by halving the spare space, so on a screen 427
     * wide left is (427 - 276) / 2 = 75.
     */
    public static final int WIDTH = 276;
    public static final int HEIGHT = 196;

    private static final int EMBER = 0xFFFFA23A;
    private static final int EMBER_DIM = 0xFF6E3A12;
    private static final int SHADOW = 0x90000000;
    private static final int BORDER = 0xFF07070A;
    private static final int PANEL_TOP = 0xFF262029;
    private static final int PANEL_BOTTOM = 0xFF16121A;
    private static final int BEVEL_HI = 0xFF463C4A;
    private static final int BEVEL_LO = 0xFF0C0A10;
    private static final int HEADER = 0xFF1C1720;
    private static final int WELL = 0xFF0E0B11;

    /**
     * Depth the flat panel is drawn at so it covers the dimmed background; the preview adds 120
     * more to sit above the panel.
     */
    private static final float LIFT = 200.0f;

    private static final int HEAD = 16;                 // title bar
    /** The preview bay on the left. */
    private static final int BAY_X = 8;
    private static final int BAY_Y = HEAD + 8;
    private static final int BAY_W = 118;
    private static final int BAY_H = 118;

    private static final int LIST_X = 134;
    private static final int LIST_Y = HEAD + 8;
    private static final int LIST_W = 134;
    /**
     * Row height; rows are placed every 24 pixels, so neighbouring rows leave a 2-pixel gap where
     * neither hover nor click registers.
     */
    private static final int ROW_H = 22;

    /**
     * Offset of the needs row from the panel top; its heading is drawn 11 pixels higher.
     */
    private static final int NEED_Y = 108;
    private static final int BUTTON_X = 134;
    /**
     * The button sits 32 pixels above the bottom edge, so with height 196 it spans rows 164 to 183
     * of the panel.
     */
    private static final int BUTTON_Y = HEIGHT - 32;
    private static final int BUTTON_W = 134;
    private static final int BUTTON_H = 20;

    private int left;
    private int top;
    /**
     * Static, so the selection carries over when the screen is opened again; init pulls it back to
     * 0 if the list no longer reaches it.
     */
    private static int chosen;
    /**
     * Y rotation of the preview in degrees; it starts turned by -25 and changes only by dragging
     * in the bay.
     */
    private float spin = -25.0f;
    private boolean dragging;

    public ForgeScreen() {
        super(Component.translatable("gui.galriria.forge"));
    }

    @Override
    protected void init() {
        left = (width - WIDTH) / 2;
        top = (height - HEIGHT) / 2;
        // Guards against a stored index past the end of the list, since chosen outlives each
        // screen instance.
        if (chosen >= ForgeCast.ALL.size()) chosen = 0;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);

        // All flat drawing goes inside one pose pushed to LIFT, popped before the preview, which
        // sets its own depth.
        g.pose().pushPose();
        g.pose().translate(0, 0, LIFT);
        frame(g);
        list(g, mouseX, mouseY);
        needs(g);
        button(g, mouseX, mouseY);
        g.pose().popPose();

        // Drawn after the panel and placed at LIFT + 120 so the item shows on top of the bay well.
        preview(g, partialTick);

        // Widgets draw above the lift, or they fall below the opaque frame.
        for (var r : renderables) r.render(g, mouseX, mouseY, partialTick);
        // The tooltip comes last so it paints over the widgets and the preview.
        tip(g, mouseX, mouseY);
    }

    private void frame(GuiGraphics g) {
        g.fill(left + 4, top + 5, left + WIDTH + 4, top + HEIGHT + 5, SHADOW);
        g.fill(left - 2, top - 2, left + WIDTH + 2, top + HEIGHT + 2, BORDER);
        g.fillGradient(left, top, left + WIDTH, top + HEIGHT, PANEL_TOP, PANEL_BOTTOM);
        g.fill(left, top, left + WIDTH, top + 1, BEVEL_HI);
        g.fill(left, top + HEIGHT - 1, left + WIDTH, top + HEIGHT, BEVEL_LO);
        g.fill(left, top, left + 1, top + HEIGHT, BEVEL_HI);
        g.fill(left + WIDTH - 1, top, left + WIDTH, top + HEIGHT, BEVEL_LO);
        g.fill(left + 1, top + 1, left + WIDTH - 1, top + HEAD, HEADER);
        g.fill(left + 1, top + HEAD - 1, left + WIDTH - 1, top + HEAD, EMBER);
        g.drawString(font, title, left + 8, top + 5, 0xFFF0E4D8, false);

        // Preview bay, with the ember strip beneath.
        int bx = left + BAY_X;
        int by = top + BAY_Y;
        g.fill(bx, by, bx + BAY_W, by + BAY_H, WELL);
        // A faint warm glow fading to transparent over the top 33 pixels inside the bay.
        g.fillGradient(bx + 1, by + 1, bx + BAY_W - 1, by + 34, 0x40FFC070, 0x00000000);
        g.fill(bx, by, bx + BAY_W, by + 1, BEVEL_LO);
        g.fill(bx, by + BAY_H - 1, bx + BAY_W, by + BAY_H, BEVEL_HI);
        // Two nested bars form the ember strip: the bright one is inset a further 6 pixels on each
        // side and 1 pixel top and bottom.
        g.fill(bx + 24, by + BAY_H - 10, bx + BAY_W - 24, by + BAY_H - 7, EMBER_DIM);
        g.fill(bx + 30, by + BAY_H - 9, bx + BAY_W - 30, by + BAY_H - 8, EMBER);
    }

    private void list(GuiGraphics g, int mouseX, int mouseY) {
        for (int i = 0; i < ForgeCast.ALL.size(); i++) {
            ForgeCast.Cast cast = ForgeCast.ALL.get(i);
            int x = left + LIST_X;
            // Row top; the 24-pixel step must match tip and mouseClicked, which rebuild the same
            // rectangles.
            int y = top + LIST_Y + i * 24;
            boolean on = i == chosen;
            boolean over = inside(mouseX, mouseY, x, y, LIST_W, ROW_H);
            // A selected row gets the warm gradient whatever the hover state; hover only lightens
            // the top colour of unselected rows.
            g.fillGradient(x, y, x + LIST_W, y + ROW_H,
                    on ? 0xFF3A2A18 : (over ? 0xFF262029 : 0xFF1A161E),
                    on ? 0xFF2A1C10 : 0xFF14111A);
            int edge = on ? EMBER : 0xFF2E2834;
            g.fill(x, y, x + LIST_W, y + 1, edge);
            g.fill(x, y, x + 1, y + ROW_H, edge);
            g.renderItem(cast.output(), x + 3, y + 3);
            g.drawString(font, Component.translatable("forge.galriria." + cast.id()),
                    x + 24, y + 7, on ? 0xFFFFD9A0 : 0xFFBFB4C4, false);
        }
    }

    private void needs(GuiGraphics g) {
        // When byIndex gives null nothing is drawn, and preview and affordable bail out the same
        // way.
        ForgeCast.Cast cast = ForgeCast.byIndex(chosen);
        if (cast == null) return;
        int y = top + NEED_Y;
        g.drawString(font, Component.translatable("gui.galriria.forge.needs"),
                left + LIST_X, y - 11, 0xFF8C8296, false);
        for (int i = 0; i < cast.needs().size(); i++) {
            ForgeCast.Need need = cast.needs().get(i);
            // Need slots sit 22 pixels apart, so the third need starts 44 pixels right of the list
            // edge.
            int x = left + LIST_X + i * 22;
            // Green backing when the inventory total of this item reaches the needed count, red
            // otherwise.
            boolean enough = held(need.item().get()) >= need.count();
            g.fill(x - 1, y - 1, x + 19, y + 19, enough ? 0xFF1C3A2A : 0xFF3A1C1C);
            g.renderItem(new ItemStack(need.item().get()), x + 1, y + 1);
            String count = String.valueOf(need.count());
            g.pose().pushPose();
            // The text is drawn at half scale, so its width is halved to match and its right edge
            // lands at x + 18: a count 10 pixels wide starts at x + 13. Depth 20 keeps it above
            // the item icon.
            g.pose().translate(x + 18 - font.width(count) * 0.5f, y + 12, 20f);
            g.pose().scale(0.5f, 0.5f, 1f);
            g.drawString(font, count, 0, 0, enough ? 0xFFB8F0C8 : 0xFFF0A0A0, true);
            g.pose().popPose();
        }
    }

    private void button(GuiGraphics g, int mouseX, int mouseY) {
        int x = left + BUTTON_X;
        int y = top + BUTTON_Y;
        boolean ready = affordable();
        // Hover highlighting only applies while the button is usable, so a disabled button never
        // lights up.
        boolean over = ready && inside(mouseX, mouseY, x, y, BUTTON_W, BUTTON_H);
        g.fill(x, y, x + BUTTON_W, y + BUTTON_H,
                ready ? (over ? 0xFF7A4418 : 0xFF5A3010) : 0xFF2A262F);
        g.fill(x, y, x + BUTTON_W, y + 1, ready ? EMBER : 0xFF46404C);
        g.fill(x, y + BUTTON_H - 1, x + BUTTON_W, y + BUTTON_H, 0xFF120F16);
        Component label = Component.translatable(ready
                ? "gui.galriria.forge.pour" : "gui.galriria.forge.short");
        // Centres the label: a 40-pixel label starts (134 - 40) / 2 = 47 pixels into the button.
        g.drawString(font, label, x + (BUTTON_W - font.width(label)) / 2, y + 6,
                ready ? 0xFFFFE6C0 : 0xFF8A8192, false);
    }

    private void preview(GuiGraphics g, float partialTick) {
        ForgeCast.Cast cast = ForgeCast.byIndex(chosen);
        if (cast == null) return;
        Minecraft mc = Minecraft.getInstance();
        ItemStack stack = cast.output();

        float cx = left + BAY_X + BAY_W / 2f;
        float cy = top + BAY_Y + BAY_H / 2f + 6f;
        // The bob swings 2 pixels each way with a period of about 126 ticks; with no level loaded
        // the time is 0, so there is no bob.
        float bob = (float) Math.sin((mc.level == null ? 0f
                : mc.level.getGameTime() + partialTick) * 0.05f) * 2.0f;

        PoseStack pose = g.pose();
        pose.pushPose();
        // Centre of the bay, nudged 6 pixels down.
        pose.translate(cx, cy + bob, LIFT + 120f);
        // Scale 64 makes a unit item model 64 pixels wide; the negative Y flips it because GUI y
        // grows downward while model y grows upward.
        pose.scale(64f, -64f, 64f);
        // Tilts the item 18 degrees before the drag-controlled spin is applied.
        pose.mulPose(Axis.XP.rotationDegrees(18f));
        pose.mulPose(Axis.YP.rotationDegrees(spin));
        var buffers = g.bufferSource();
        // Inventory-style lighting is set only for this draw and switched to the 3D item setup
        // afterwards.
        Lighting.setupForEntityInInventory();
        mc.getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED,
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, pose, buffers,
                mc.level, 0);
        // Flushes the item while this pose and lighting are still active.
        buffers.endBatch();
        Lighting.setupFor3DItems();
        pose.popPose();
    }

    private void tip(GuiGraphics g, int mouseX, int mouseY) {
        for (int i = 0; i < ForgeCast.ALL.size(); i++) {
            int x = left + LIST_X;
            int y = top + LIST_Y + i * 24;
            // Only the first hovered row shows a tooltip; the method returns at once.
            if (inside(mouseX, mouseY, x, y, LIST_W, ROW_H)) {
                g.renderTooltip(font, ForgeCast.ALL.get(i).output(), mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * Sums the counts of every stack of the item across the player's main item list. It returns 0
     * without a player, so no cast reads as affordable then.
     */
    private static int held(Item item) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0;
        int n = 0;
        for (ItemStack stack : mc.player.getInventory().items) {
            if (stack.is(item)) n += stack.getCount();
        }
        return n;
    }

    /**
     * False with no selected cast. Otherwise true only if each need is met on its own, so a cast
     * with no needs is always affordable.
     */
    private static boolean affordable() {
        ForgeCast.Cast cast = ForgeCast.byIndex(chosen);
        if (cast == null) return false;
        for (ForgeCast.Need need : cast.needs()) {
            if (held(need.item().get()) < need.count()) return false;
        }
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks are tested in order: list rows, then the pour button, then the bay. The first
        // match consumes the click.
        for (int i = 0; i < ForgeCast.ALL.size(); i++) {
            if (inside((int) mouseX, (int) mouseY,
                    left + LIST_X, top + LIST_Y + i * 24, LIST_W, ROW_H)) {
                chosen = i;
                click();
                return true;
            }
        }
        if (affordable() && inside((int) mouseX, (int) mouseY,
                left + BUTTON_X, top + BUTTON_Y, BUTTON_W, BUTTON_H)) {
            // The server receives the list index, not the cast itself.
            PacketDistributor.sendToServer(new ForgeCastC2S(chosen));
            click();
            onClose();
            return true;
        }
        // A press in the bay starts a drag and is consumed; mouseDragged then turns the preview.
        if (inside((int) mouseX, (int) mouseY, left + BAY_X, top + BAY_Y, BAY_W, BAY_H)) {
            dragging = true;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (dragging) {
            // Dragging 20 pixels to the right adds 30 degrees of spin.
            spin += (float) dx * 1.5f;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Cleared on any release, wherever the pointer is.
        dragging = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private static void click() {
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F));
    }

    private static boolean inside(int mouseX, int mouseY, int x, int y, int w, int h) {
        // Half-open bounds: a box at x 10 with width 5 covers columns 10 to 14.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }
}
