package com.galriria.supesmod.client;

import com.galriria.supesmod.network.SetMetalShapeC2S;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * A ring of metal shapes around the screen centre. Aim at a shape, then
 * release the menu key or click to pick it; the choice is sent to the server.
 * Aiming inside the dead zone picks nothing and just closes the ring.
 */
public class MetalShapeScreen extends Screen {

    private static final float RADIUS = 104;
    /** Pixels from the centre in which no shape is hovered. */
    private static final double DEAD_ZONE = 30;
    private static final int SLOT = 26;
    /** translucent dark slot backdrop. */
    private static final int RING  = 0xC0100C08;
    /** dark etched edge around each slot. */
    private static final int EDGE  = 0xFF5A4A38;
    private static final int TITLE = 0xFFF2E6D2;
    private static final int MUTED = 0xFF9A8A74;
    private static final int HOT   = 0xFFE8C77A;

    private final List<ItemStack> shapes = new ArrayList<>();
    private int hovered = -1;
    private double pointerX;
    private double pointerY;
    private boolean pointerSet;

    public MetalShapeScreen(List<String> itemIds) {
        super(Component.translatable("gui.galriria.metal_menu"));
        for (String id : itemIds) {
            ResourceLocation key = ResourceLocation.tryParse(id);
            if (key != null && BuiltInRegistries.ITEM.containsKey(key)) {
                shapes.add(new ItemStack(BuiltInRegistries.ITEM.get(key)));
            }
        }
    }

    /** Opens the ring. */
    public static Object open(List<String> itemIds) {
        // The list is filtered, so an index into shapes may not match the same index in itemIds.
        // The return value is always null.
        Minecraft.getInstance().setScreen(new MetalShapeScreen(itemIds));
        return null;
    }

    @Override
    protected void init() {
        // Until the first mouse-motion event the only position that can be
        // right is the centre.
        pointerX = width / 2.0;
        pointerY = height / 2.0;
        pointerSet = false;
    }

    /**
     * The pointer position, as-is. {@code mouseX/mouseY} passed to
     * {@code render} are whole pixels; the event coordinates keep the
     * fraction.
     */
    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        pointerX = mouseX;
        pointerY = mouseY;
        pointerSet = true;
    }

    /**
     * Releasing the menu key confirms the hovered shape.
     */
    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Only the key bound at index 2 confirms. Any other released key goes to the default
        // handling.
        if (keyCode == GalririaKeybinds.get(2).getKey().getValue()) {
            confirm();
            return true;
        }
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Any mouse button confirms, wherever the click lands. The click position is ignored and
        // the last hovered index is used.
        confirm();
        return true;
    }

    private void confirm() {
        // hovered is set only in render. A confirm before the first frame sees -1 and just closes.
        if (hovered >= 0 && hovered < shapes.size()) {
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(shapes.get(hovered).getItem());
            if (key != null) {
                PacketDistributor.sendToServer(new SetMetalShapeC2S(key.toString()));
            }
        }
        onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xA0000000);
        int cx = width / 2;
        int cy = height / 2;
        // Until a motion event arrives, render's whole-pixel mouse position replaces the centre
        // set in init.
        if (!pointerSet) {
            pointerX = mouseX;
            pointerY = mouseY;
        }
        hovered = pick(cx, cy);

        for (int i = 0; i < shapes.size(); i++) {
            double a = angleOf(i);
            // Slot centres sit 104 px from the centre; each 26 px slot spans 13 px either side of
            // that point.
            int px = cx + (int) Math.round(Math.cos(a) * RADIUS);
            int py = cy + (int) Math.round(Math.sin(a) * RADIUS);
            boolean hot = i == hovered;
            int half = SLOT / 2;
            // Etched frame: the dark edge carries the contour, the fill
            // behind the item is nearly black.
            graphics.fill(px - half - 1, py - half - 1, px + half + 1, py + half + 1,
                    hot ? HOT : EDGE);
            graphics.fill(px - half, py - half, px + half, py + half, RING);
            // Item icons are 16 px square, so an 8 px offset centres them on the slot.
            graphics.renderItem(shapes.get(i), px - 8, py - 8);
        }

        // Menu title in the centre.
        Component title = Component.translatable("gui.galriria.metal_menu");
        int tw = font.width(title);
        graphics.drawString(font, title, cx - tw / 2, cy - 4, MUTED, false);
    }

    /** Index under the pointer, or -1 inside the dead zone. */
    private int pick(int cx, int cy) {
        if (shapes.isEmpty()) return -1;
        double dx = pointerX - cx;
        double dy = pointerY - cy;
        if (Math.sqrt(dx * dx + dy * dy) < DEAD_ZONE) return -1;
        double step = 2 * Math.PI / shapes.size();
        // Adding half a step puts slot boundaries halfway between slot centres. Example: with 4
        // shapes the step is π/2; pointing straight up gives -π/2 + π/2 + π/4 = π/4, which is
        // 0.125 of a turn, so slot 0.
        double rel = Math.atan2(dy, dx) - angleOf(0) + step / 2;
        rel = rel / (2 * Math.PI);
        // Wraps any angle, including negative ones, into [0, 1) of a full turn.
        rel = rel - Math.floor(rel);
        // Keeps the index below shapes.size() if rel times size rounds up to size.
        return Math.min(shapes.size() - 1, (int) (rel * shapes.size()));
    }

    private double angleOf(int index) {
        // Slot 0 is at the top. Screen y grows downwards, so higher indices run clockwise.
        return -Math.PI / 2 + index * 2 * Math.PI / shapes.size();
    }

    /** The game keeps running while the ring is open. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
