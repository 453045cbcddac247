package com.galriria.supesmod.client;

import com.galriria.supesmod.item.InfinityGauntletItem;
import com.galriria.supesmod.network.RemoveStoneC2S;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Radial menu of the gauntlet's stone sockets around the screen centre. The socket whose
 * angular sector contains the pointer's bearing is selected; clicking a filled one asks
 * the server to remove that stone.
 */
public class SocketMenuScreen extends Screen {

    private static final float RADIUS = 78;
    /**
     * Pointer distance from the centre, in GUI pixels.
     */
    private static final double DEAD_ZONE = 26;    // the centre selects nothing
    private static final int ICON = 16;
    private static final int SLOT = 28;
    private static final int RING = 0xC00A0410;    // translucent slot background
    private static final int EDGE = 0xFF3A1A46;     // rim of a filled slot
    private static final int TITLE = 0xFFE8D8F8;
    private static final int MUTED = 0xFF6A5A7A;
    private static final int HOT = 0xFFC080FF;      // rim of the pointed-at slot

    private final int mask;
    /**
     * Recomputed every frame in render, so a click uses the selection from the last frame drawn.
     */
    private int hovered = -1;                       // sector the cursor points at (-1 = none)
    private double pointerX, pointerY;
    private boolean pointerSet;

    public SocketMenuScreen(int mask) {
        super(Component.translatable("gui.galriria.socket_menu"));
        this.mask = mask;
    }

    /** Opens the menu for the given socket mask; always returns null. */
    public static Object open(int mask) {
        Minecraft.getInstance().setScreen(new SocketMenuScreen(mask));
        return null;
    }

    @Override
    protected void init() {
        // Pointer starts at the centre until the mouse moves.
        pointerX = width / 2.0;
        pointerY = height / 2.0;
        pointerSet = false;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        pointerX = mouseX;
        pointerY = mouseY;
        pointerSet = true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Empty sectors and the dead zone fall through to the default click handling.
        if (hovered >= 0 && filled(hovered)) {
            // The socket is sent by its enum name. Hovered indexes Socket.values(), the same order
            // used for drawing and picking.
            PacketDistributor.sendToServer(new RemoveStoneC2S(InfinityGauntletItem.Socket.values()[hovered].name()));
            onClose();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean filled(int index) {
        // Each socket owns one bit of the mask; a set bit means that stone is present.
        return (mask & InfinityGauntletItem.Socket.values()[index].bit()) != 0;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xA0000000);
        int cx = width / 2;
        int cy = height / 2;

        if (!pointerSet) {
            pointerX = mouseX;
            pointerY = mouseY; // until the first mouse move, use the render mouse position
        }
        hovered = pick(cx, cy);

        InfinityGauntletItem.Socket[] sockets = InfinityGauntletItem.Socket.values();
        for (int i = 0; i < sockets.length; i++) {
            // Slot 0 sits at 12 o'clock. Screen y grows downward, so increasing angles step
            // clockwise.
            double a = -Math.PI / 2 + i * 2 * Math.PI / sockets.length;
            int px = cx + (int) Math.round(Math.cos(a) * RADIUS);
            int py = cy + (int) Math.round(Math.sin(a) * RADIUS);
            boolean filled = filled(i);
            boolean hit = i == hovered && filled; // only FILLED slots answer the pointer

            int half = SLOT / 2;
            // A rim one pixel wider on every side is filled first, and the slot background covers
            // all but its border.
            g.fill(px - half - 1, py - half - 1, px + half + 1, py + half + 1,
                    hit ? HOT : (filled ? EDGE : 0xFF201828));
            g.fill(px - half, py - half, px + half, py + half, RING);
            if (filled) {
                ResourceLocation icon = ResourceLocation.fromNamespaceAndPath("galriria",
                        "textures/item/" + sockets[i].name().toLowerCase(Locale.ROOT) + "_stone.png");
                g.blit(icon, px - ICON / 2, py - ICON / 2, 0, 0, ICON, ICON, ICON, ICON);
            }
        }

        Component title = Component.translatable("gui.galriria.socket_menu");
        g.drawString(font, title, cx - font.width(title) / 2, cy - 4, MUTED, false);

        // The pointed-at stone's name as a tag below the ring.
        Component footer = (hovered >= 0 && filled(hovered))
                ? Component.translatable("gui.galriria.socket_menu.take",
                        Component.translatable(InfinityGauntletItem.Socket.values()[hovered].key()))
                : Component.translatable("gui.galriria.socket_menu.none");
        // Below the ring by one slot size: 78 + 28 = 106 pixels under the centre.
        int fy = cy + (int) RADIUS + SLOT;
        g.fill(cx - font.width(footer) / 2 - 5, fy - 3,
                cx + font.width(footer) / 2 + 5, fy + 11, RING);
        g.drawString(font, footer, cx - font.width(footer) / 2, fy,
                hovered >= 0 && filled(hovered) ? TITLE : MUTED, false);
    }

    /** Sector index the pointer bearing falls in, or -1 inside the center dead zone. */
    private int pick(int cx, int cy) {
        double dx = pointerX - cx;
        double dy = pointerY - cy;
        if (Math.sqrt(dx * dx + dy * dy) < DEAD_ZONE) {
            return -1;
        }
        int n = InfinityGauntletItem.Socket.values().length;
        double step = 2 * Math.PI / n;
        // bearing measured clockwise from slot 0 (12 o'clock), with half-sector offset
        double bearing = Math.atan2(dy, dx) + Math.PI / 2 + step / 2;
        bearing = bearing / (2 * Math.PI) - Math.floor(bearing / (2 * Math.PI)); // wrap to [0,1)
        // Guards against rounding pushing bearing · n up to n.
        return Math.min(n - 1, (int) (bearing * n));
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the menu is open.
        return false;
    }
}
