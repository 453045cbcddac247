package com.galriria.supesmod.client.screen;

import com.galriria.supesmod.block.entity.SuitRepair;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Shared repair panel: tab row, damaged pieces, the bill against the inventory, and the mend button, framed in the
 * caller's {@code accent}.
 */
public final class RepairPanel {

    /** Size of one tab. */
    public static final int TAB_W = 34, TAB_H = 11;

    private RepairPanel() {}

    /** The two tabs drawn side by side. {@code repair} picks which one is lit. */
    public static void tabs(GuiGraphics g, Font font, int x, int y, int mouseX, int mouseY, boolean repair,
                            net.minecraft.network.chat.Component first, int accent) {
        tab(g, font, x, y, mouseX, mouseY, !repair, first, accent);
        tab(g, font, x + TAB_W + 2, y, mouseX, mouseY, repair,
                net.minecraft.network.chat.Component.translatable("gui.galriria.repair.tab"), accent);
    }

    private static void tab(GuiGraphics g, Font font, int x, int y, int mx, int my, boolean on,
                            net.minecraft.network.chat.Component label, int accent) {
        boolean hover = inside(mx, my, x, y, TAB_W, TAB_H);
        int fill = on ? 0xFF1C3A4A : hover ? 0xFF24313A : 0xFF2A3338;
        g.fill(x, y, x + TAB_W, y + TAB_H, fill);
        // OR-ing in the top byte makes the accent border fully opaque whatever alpha the caller
        // passed.
        frame(g, x, y, TAB_W, TAB_H, on ? (0xFF000000 | accent) : 0xFF4A5055);
        // Shrinks a long label to fit the tab with 2 px spare on each side, and never enlarges a
        // short one. A 45 px label gets 30 / 45 ≈ 0.67.
        float scale = Math.min(1f, (TAB_W - 4f) / font.width(label));
        g.pose().pushPose();
        // Centres the scaled label across the tab and lowers it by (1 − scale) × 4 so a shrunk
        // label stays near the vertical middle. At scale 0.67 that is about 1.3 px.
        g.pose().translate(x + (TAB_W - font.width(label) * scale) / 2f, y + 2 + (1f - scale) * 4f, 0f);
        g.pose().scale(scale, scale, 1f);
        g.drawString(font, label, 0, 0, on ? 0xFFE8FFFF : 0xFF9AA4A8, false);
        g.pose().popPose();
    }

    /**
     * Three tabs sharing the row, all the same width. {@code selected} 0 = first, 1 = repair, 2 = third.
     */
    public static void tabs(GuiGraphics g, Font font, int x, int y, int mouseX, int mouseY, int selected,
                            net.minecraft.network.chat.Component first, net.minecraft.network.chat.Component third,
                            int accent) {
        tab(g, font, x, y, mouseX, mouseY, selected == 0, first, accent);
        tab(g, font, x + TAB_W + 2, y, mouseX, mouseY, selected == 1,
                net.minecraft.network.chat.Component.translatable("gui.galriria.repair.tab"), accent);
        tab(g, font, x + TAB_W * 2 + 4, y, mouseX, mouseY, selected == 2, third, accent);
    }

    /** Hit-tests the three-tab row; -1 on a miss, else 0 / 1 / 2. */
    public static int tabAt3(double mx, double my, int x, int y) {
        // The third tab starts at x + 2·TAB_W + 4, past two tabs and two 2 px gaps. The first two
        // are left to the two-tab test.
        if (inside(mx, my, x + TAB_W * 2 + 4, y, TAB_W, TAB_H)) return 2;
        return tabAt(mx, my, x, y);
    }

    /**
     * Draws the piece list, the bill held against the inventory, and the mend button at {@code (x, buttonY)} across
     * {@code w}. The panel owns no state of its own: hand it the lists and it paints.
     */
    public static void draw(GuiGraphics g, Font font, Inventory inv, int x, int y, int w, int buttonY,
                            List<ItemStack> pieces, List<SuitRepair.Cost> bill, int mouseX, int mouseY, int accent,
                            net.minecraft.network.chat.Component heading,
                            net.minecraft.network.chat.Component go,
                            net.minecraft.network.chat.Component missing) {
        g.drawString(font, heading, x + 1, y, 0xFFD8E8EC, false);
        // Each slot is 16 px plus a 1 px gap, with at least one column however narrow w is. For w
        // = 100 that gives 5 columns. Pieces and bill lines past that are not drawn here.
        int per = 17, cols = Math.max(1, w / per);
        for (int i = 0; i < Math.min(pieces.size(), cols); i++) {
            int cx = x + i * per, cy = y + 10;
            g.fill(cx, cy, cx + 16, cy + 16, 0xFF2A3338);
            g.renderItem(pieces.get(i), cx, cy);
        }
        for (int i = 0; i < Math.min(bill.size(), cols); i++) {
            SuitRepair.Cost c = bill.get(i);
            int cx = x + i * per, cy = y + 28;
            boolean have = SuitRepair.held(inv, c.item()) >= c.count();
            g.fill(cx, cy, cx + 16, cy + 16, have ? 0xFF1E3A2A : 0xFF3A1E22);
            g.renderItem(new ItemStack(c.item()), cx, cy);
            String n = String.valueOf(c.count());
            g.pose().pushPose();
            // Lifts the count above the item just rendered in the slot, so the number is not
            // hidden under it.
            g.pose().translate(0f, 0f, 200f);
            // Right-aligns the count against the slot's right edge and near its bottom.
            g.drawString(font, n, cx + 17 - font.width(n), cy + 9, have ? 0xFFB8F0C8 : 0xFFF0A0A0, true);
            g.pose().popPose();
        }
        // This overload enables the button on affordability alone, even with no pieces listed.
        boolean ok = SuitRepair.affordable(inv, bill);
        boolean hover = ok && inside(mouseX, mouseY, x, buttonY, w, 16);
        g.fill(x, buttonY, x + w, buttonY + 16, ok ? (hover ? 0xFF24656A : 0xFF1B4C50) : 0xFF2A2F33);
        frame(g, x, buttonY, w, 16, ok ? (0xFF000000 | accent) : 0xFF4A5055);
        g.drawCenteredString(font, ok ? go : missing, x + w / 2, buttonY + 4, ok ? 0xFFE8FFFF : 0xFF8A9398);
    }

    /** Hit-tests the two tabs; -1 on a miss, else 0 / 1. */
    public static int tabAt(double mx, double my, int x, int y) {
        // These offsets must match tabs(), or clicks land on the wrong tab.
        if (inside(mx, my, x, y, TAB_W, TAB_H)) return 0;
        if (inside(mx, my, x + TAB_W + 2, y, TAB_W, TAB_H)) return 1;
        return -1;
    }

    /** Draws the list for the active tab. {@code accent} paints the mend button's frame. */
    public static void draw(GuiGraphics g, Font font, Inventory inv, int x, int y, int w, int buttonY,
                            List<ItemStack> pieces, List<SuitRepair.Cost> bill, int mouseX, int mouseY, int accent) {
        // Heading: what is on the list.
        g.drawString(font, net.minecraft.network.chat.Component.translatable(
                pieces.isEmpty() ? "gui.galriria.repair.none" : "gui.galriria.repair.damaged"),
                x + 1, y, 0xFFD8E8EC, false);

        // The damaged pieces, with their durability bars; overflow is shown as "+n".
        int per = 17, cols = Math.max(1, w / per);
        for (int i = 0; i < Math.min(pieces.size(), cols); i++) {
            int cx = x + i * per, cy = y + 10;
            g.fill(cx, cy, cx + 16, cy + 16, 0xFF2A3338);
            g.renderItem(pieces.get(i), cx, cy);
            g.renderItemDecorations(font, pieces.get(i), cx, cy);
        }
        // Overflow count in the heading row's right corner. With 7 pieces and 5 columns it reads
        // "+2".
        if (pieces.size() > cols) g.drawString(font, "+" + (pieces.size() - cols), x + w - 12, y, 0xFF9AA4A8, false);

        // The bill, and what is held against each line. Hidden when the bill is empty.
        if (!bill.isEmpty()) {
            for (int i = 0; i < Math.min(bill.size(), cols); i++) {
                SuitRepair.Cost c = bill.get(i);
                int cx = x + i * per, cy = y + 28;
                boolean have = SuitRepair.held(inv, c.item()) >= c.count();
                g.fill(cx, cy, cx + 16, cy + 16, have ? 0xFF1E3A2A : 0xFF3A1E22);
                g.renderItem(new ItemStack(c.item()), cx, cy);
                String n = String.valueOf(c.count());
                g.pose().pushPose();
                g.pose().translate(0f, 0f, 200f);
                g.drawString(font, n, cx + 17 - font.width(n), cy + 9, have ? 0xFFB8F0C8 : 0xFFF0A0A0, true);
                g.pose().popPose();
            }
        }

        // The button: live when there is something to mend and it can be paid for; greyed otherwise.
        boolean canFix = !pieces.isEmpty();
        // The button is live only when there is a damaged piece and the whole bill can be paid.
        boolean ok = canFix && SuitRepair.affordable(inv, bill);
        boolean hover = ok && inside(mouseX, mouseY, x, buttonY, w, 16);
        g.fill(x, buttonY, x + w, buttonY + 16, ok ? (hover ? 0xFF24656A : 0xFF1B4C50) : 0xFF2A2F33);
        frame(g, x, buttonY, w, 16, ok ? (0xFF000000 | accent) : 0xFF4A5055);
        // With nothing to mend, the "nothing" label wins over the "missing" label.
        String label = !canFix ? "gui.galriria.repair.nothing" : ok ? "gui.galriria.repair.go" : "gui.galriria.repair.missing";
        g.drawCenteredString(font, net.minecraft.network.chat.Component.translatable(label),
                x + w / 2, buttonY + 4, ok ? 0xFFE8FFFF : 0xFF8A9398);
    }

    /** Tooltip for the piece or bill slot under the pointer: a piece's condition, or a cost's held/needed count. */
    public static void tooltips(GuiGraphics g, Font font, Inventory inv, int x, int y, int w,
                                List<ItemStack> pieces, List<SuitRepair.Cost> bill, int mouseX, int mouseY) {
        int per = 17, cols = Math.max(1, w / per);
        // Slot geometry (rows at y + 10 and y + 28, 17 px pitch, same column cap) must match
        // draw(), or tooltips drift off their slots.
        for (int i = 0; i < Math.min(pieces.size(), cols); i++) {
            if (inside(mouseX, mouseY, x + i * per, y + 10, 16, 16)) {
                ItemStack s = pieces.get(i);
                // Remaining durability as a percent. 25 damage out of 100 shows 75.
                int pct = Math.round(100f * (1f - s.getDamageValue() / (float) s.getMaxDamage()));
                g.renderTooltip(font, java.util.List.of(
                        s.getHoverName().getVisualOrderText(),
                        net.minecraft.network.chat.Component.translatable("gui.galriria.repair.condition", pct)
                                .getVisualOrderText()), mouseX, mouseY);
                // Only the first slot hit gets a tooltip.
                return;
            }
        }
        for (int i = 0; i < Math.min(bill.size(), cols); i++) {
            if (inside(mouseX, mouseY, x + i * per, y + 28, 16, 16)) {
                SuitRepair.Cost c = bill.get(i);
                g.renderTooltip(font, java.util.List.of(
                        new ItemStack(c.item()).getHoverName().getVisualOrderText(),
                        net.minecraft.network.chat.Component.translatable("gui.galriria.cradle.have",
                                SuitRepair.held(inv, c.item()), c.count()).getVisualOrderText()), mouseX, mouseY);
                return;
            }
        }
    }

    /** Is the pointer on the mend button? */
    public static boolean button(double mx, double my, int x, int buttonY, int w) {
        // The 16 px height must match the button drawn in draw().
        return inside(mx, my, x, buttonY, w, 16);
    }

    /**
     * One-pixel border drawn inside the w × h box, so it never spills past the fill.
     */
    static void frame(GuiGraphics g, int x, int y, int w, int h, int argb) {
        g.fill(x, y, x + w, y + 1, argb);
        g.fill(x, y + h - 1, x + w, y + h, argb);
        g.fill(x, y, x + 1, y + h, argb);
        g.fill(x + w - 1, y, x + w, y + h, argb);
    }

    static boolean inside(double mx, double my, int x, int y, int w, int h) {
        // Half-open on the right and bottom, so a point on a shared edge counts for one box only.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
