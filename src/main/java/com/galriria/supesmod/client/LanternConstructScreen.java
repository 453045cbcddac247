/*
 * Shows a non-pausing radial menu of nine construct slots read from the client loadout. The slots
 * sit on a circle of radius 66 around the screen centre, starting at the top and going clockwise.
 * slotCenter feeds both drawing and hit testing, so a click lands on the slot drawn under the
 * cursor. A click within 16 pixels of a slot, or a 1-9 key, sends that slot index to the server
 * and closes the screen. Each slot shows a custom design's first cell, a construct item stamped
 * with the player's lantern colour, or a letter badge in that colour.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.network.ConstructC2S;
import com.galriria.supesmod.power.ConstructKind;
import com.galriria.supesmod.power.LanternColor;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The construct wheel: nine slots in a ring. Clicking a slot or pressing
 * 1-9 sends that slot to the server and closes the wheel.
 */
public class LanternConstructScreen extends Screen {

    private static final int SLOTS = 9;
    private final double radius = 66.0;
    private final int tint;
    /**
     * Read once when the screen is built; both the item stamping and the tint use this value.
     */
    private final String colour = ClientPowerState.getVariant();

    public LanternConstructScreen() {
        super(Component.translatable("ability.galriria.lantern_construct"));
        // An id that LanternColor does not recognise falls back to WILL's colour for the tint.
        this.tint = LanternColor.byId(colour).orElse(LanternColor.WILL).rgb();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private double[] slotCenter(int i) {
        // Slot 0 is straight above the centre, and each next slot is 40 degrees further clockwise;
        // slot 2 lands at -10 degrees, to the right of and slightly above the centre.
        double angle = -Math.PI / 2 + 2 * Math.PI * i / SLOTS;
        return new double[]{width / 2.0 + Math.cos(angle) * radius,
                height / 2.0 + Math.sin(angle) * radius};
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        renderBackground(graphics, mouseX, mouseY, partialTicks);

        int hover = slotAt(mouseX, mouseY);
        com.galriria.supesmod.power.ConstructLoadout loadout = ClientLoadout.get();
        for (int i = 0; i < SLOTS; i++) {
            double[] center = slotCenter(i);
            // Subtracting 8 centres a 16-pixel icon on the slot point.
            int x = (int) center[0] - 8;
            int y = (int) center[1] - 8;
            String id = loadout.slot(i);

            // A 24-pixel backing square for each slot, lighter for the hovered one.
            graphics.fill(x - 4, y - 4, x + 20, y + 20,
                    i == hover ? 0x66FFFFFF : 0x33000000);

            // Empty ids keep their backing square but get no icon or label.
            if (id.isEmpty()) continue;
            Component name = draw(graphics, id, x, y);
            // Only the hovered slot shows its name, 16 pixels below its centre.
            if (i == hover && name != null) {
                graphics.drawCenteredString(font, name, (int) center[0], (int) center[1] + 16, 0xFFFFFFFF);
            }
        }

        graphics.drawCenteredString(font, this.title, width / 2, height / 2 - 4, 0xFFFFFFFF);
        graphics.drawCenteredString(font,
                Component.translatable("gui.galriria.constructs.wheel_hint"),
                width / 2, height / 2 + 8, 0x80FFFFFF);
    }

    /** Draws one slot's construct, returning its name (null if unknown). */
    private Component draw(GuiGraphics graphics, String id, int x, int y) {
        // Custom ids resolve through the loadout's design list; a missing design returns null, so
        // no label is drawn.
        if (com.galriria.supesmod.power.ConstructKind.isCustom(id)) {
            com.galriria.supesmod.power.CustomConstruct design =
                    ClientLoadout.get().design(com.galriria.supesmod.power.ConstructKind.customIndex(id));
            if (design == null) return null;
            // A design with no cells draws no icon but still returns its name.
            if (!design.cells().isEmpty())
                graphics.renderItem(new net.minecraft.world.item.ItemStack(
                        design.cells().get(0).resolve()), x, y);
            return Component.literal(design.name());
        }
        ConstructKind kind = ConstructKind.byId(id);
        if (kind == null) return null;
        net.minecraft.world.item.ItemStack stack = kind.item();
        if (!stack.isEmpty()) {
            // Stamps the lantern colour onto the stack before it is drawn; an empty or null colour
            // leaves the stack unstamped.
            if (colour != null && !colour.isEmpty())
                stack.set(com.galriria.supesmod.registry.GalririaDataComponents.LANTERN_COLOR.get(), colour);
            graphics.renderItem(stack, x, y);
            return stack.getHoverName();
        }
        // no item: a tinted square with the construct's initial
        graphics.fill(x, y, x + 16, y + 16, 0x80000000 | tint);
        // Construct kinds without an item get a half-transparent square in the tint, plus the
        // first character of the id, upper-cased in the root locale, in the opaque tint.
        graphics.drawString(font, kind.id().substring(0, 1).toUpperCase(java.util.Locale.ROOT),
                x + 5, y + 4, 0xFF000000 | tint, false);
        return Component.translatable("construct.galriria." + kind.id());
    }

    private int slotAt(double mx, double my) {
        for (int i = 0; i < SLOTS; i++) {
            double[] center = slotCenter(i);
            // Neighbouring slot centres are about 45 pixels apart (2 × 66 × sin 20°), so these
            // 16-pixel circles never overlap and at most one slot matches.
            if (Math.hypot(mx - center[0], my - center[1]) <= 16) return i;
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int slot = slotAt(mouseX, mouseY);
        if (slot >= 0) {
            // Only the slot index goes to the server.
            PacketDistributor.sendToServer(new ConstructC2S(slot));
            onClose();
            return true;
        }
        // Clicks outside every slot fall through to the default screen handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // 1-9 cast the corresponding slot directly
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) {
            // GLFW key codes 1 to 9 are consecutive, so key 1 maps to slot 0 and key 9 to slot 8,
            // with no hover needed.
            PacketDistributor.sendToServer(new ConstructC2S(key - GLFW.GLFW_KEY_1));
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }
}
