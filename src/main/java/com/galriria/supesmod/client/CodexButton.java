/*
 * Draws a fixed 20 by 18 button by hand without calling the superclass painting: renderWidget
 * paints a frame, a face inset one pixel whose colour follows hover, a highlight strip along the
 * top and a shadow strip along the bottom, then the 16 by 16 icon.
 */
package com.galriria.supesmod.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * The codex entry button — a 20×18 icon button with a bevelled frame and a 16px glyph.
 * Hover brightens the face; the tooltip names it.
 */
public class CodexButton extends Button {
    private static final ResourceLocation ICON =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/gui/codex_button.png");

    /**
     * Colours for the frame, the face in its two hover states and the two bevel strips, each a
     * fully opaque ARGB value.
     */
    private static final int FRAME = 0xFF2B2B31;
    private static final int FACE = 0xFF6C6C74;
    private static final int FACE_HOVER = 0xFF8A8A94;
    private static final int BEVEL_HI = 0xFF9C9CA6;
    private static final int BEVEL_LO = 0xFF43434A;

    public CodexButton(int x, int y, OnPress onPress) {
        super(x, y, 20, 18, Component.translatable("gui.galriria.codex"), onPress, DEFAULT_NARRATION);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        boolean hovered = isHovered();
        // Order matters: the frame fills the whole rectangle, the face then covers all but a
        // one-pixel border, and the bevel strips overwrite the face's top and bottom rows.
        g.fill(x, y, x + width, y + height, FRAME);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, hovered ? FACE_HOVER : FACE);
        g.fill(x + 1, y + 1, x + width - 1, y + 2, BEVEL_HI);
        g.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, BEVEL_LO);
        // The glyph spans rows y+1 to y+16, so it is drawn over both bevel strips; the last two
        // arguments give the texture size so the whole image maps onto the icon.
        g.blit(ICON, x + 2, y + 1, 0, 0, 16, 16, 16, 16);
        // The tooltip is set only once the button is hovered, and a new Tooltip is set on every
        // hovered frame.
        if (hovered) {
            setTooltip(Tooltip
                    .create(Component.translatable("gui.galriria.codex.tooltip")));
        }
    }
}
