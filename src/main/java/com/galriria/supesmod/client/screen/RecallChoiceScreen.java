/*
 * Shows a three-slice radial picker for the recall choice. Each frame `render` recomputes the
 * hovered slice from the cursor angle and stores it, and `mouseClicked` reads that stored value,
 * so a click picks whatever the last frame highlighted. Choosing sends the value to the server,
 * plays a click and closes the screen. The value passed in only highlights the current slice.
 */
package com.galriria.supesmod.client.screen;

import com.galriria.supesmod.network.SetRecallChoiceC2S;
import com.galriria.supesmod.registry.GalririaItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Radial picker for what to recall: Mjolnir (1), both (3) or Stormbreaker (2). Keys 1 / 2 / 3
 * pick the slices in order, or click one; it closes once a choice is made.
 */
public class RecallChoiceScreen extends Screen {

    private static final int RADIUS = 62;
    private static final int INNER = 26;
    /**
     * Slice order runs clockwise from the top; keys 1, 2 and 3 index this array, so key 2 sends 3
     * (both).
     */
    private static final int[] CHOICES = {1, 3, 2};

    private final int current;
    private int hovered = -1;

    public RecallChoiceScreen(int current) {
        super(Component.translatable("gui.galriria.recall.title"));
        this.current = current;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private static ItemStack icon(int choice) {
        // Value 2 gets the Stormbreaker icon and any other value gets Mjolnir; the "both" slice
        // draws one of each.
        return new ItemStack(choice == 2
                ? GalririaItems.STORMBREAKER.get() : GalririaItems.MJOLNIR.get());
    }

    private static String key(int choice) {
        return choice == 1 ? "mjolnir"
                : choice == 2 ? "stormbreaker" : "both";
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(g, mouseX, mouseY, partialTick);
        int cx = this.width / 2;
        int cy = this.height / 2;

        double dx = mouseX - cx;
        double dy = mouseY - cy;
        this.hovered = -1;
        // Inside the inner radius no slice is hovered, so a centre click falls through to the base
        // screen.
        if (dx * dx + dy * dy > INNER * INNER) {
            // 0° is up, clockwise: one slice per choice.
            double angle = Math.toDegrees(Math.atan2(dy, dx)) + 90.0;
            if (angle < 0) {
                angle += 360.0;
            }
            // The modulo folds an angle of exactly 360 back into slice 0.
            this.hovered = (int) (angle / (360.0 / CHOICES.length)) % CHOICES.length;
        }

        var pose = g.pose();
        pose.pushPose();
        // Lifts the wheel above the background layer.
        pose.translate(0f, 0f, 200f);

        for (int i = 0; i < CHOICES.length; i++) {
            // Slice centre in `atan2` terms, so slice 0 sits at 60 degrees from the top, 44 px
            // out.
            double mid = Math.toRadians(i * (360.0 / CHOICES.length)
                    + 360.0 / CHOICES.length / 2.0 - 90.0);
            int px = cx + (int) (Math.cos(mid) * (RADIUS - 18));
            int py = cy + (int) (Math.sin(mid) * (RADIUS - 18));
            boolean on = CHOICES[i] == this.current;
            // Hover styling takes priority over the current-choice styling.
            boolean over = this.hovered == i;

            g.fill(px - 22, py - 22, px + 22, py + 22,
                    over ? 0xC0384A6A : on ? 0xA0243048 : 0x90141820);
            g.renderOutline(px - 22, py - 22, 44, 44,
                    over ? 0xFF9FD4FF : on ? 0xFF4A6E9E : 0xFF2A3038);
            if (CHOICES[i] == 3) {
                g.renderItem(icon(1), px - 16, py - 8);
                g.renderItem(icon(2), px, py - 8);
            } else {
                g.renderItem(icon(CHOICES[i]), px - 8, py - 8);
            }
            Component label = Component.translatable("gui.galriria.recall." + key(CHOICES[i]));
            g.drawString(this.font, label, px - this.font.width(label) / 2, py + 26,
                    over ? 0xFFFFFFFF : 0xFFA8B0BC, true);
        }

        Component title = Component.translatable("gui.galriria.recall.title");
        g.drawString(this.font, title, cx - this.font.width(title) / 2,
                cy - RADIUS - 28, 0xFFE0E6F0, true);
        pose.popPose();

        // Child widgets drawn on top.
        for (var r : this.renderables) {
            r.render(g, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (this.hovered >= 0) {
            choose(CHOICES[this.hovered]);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Accepts only as many number keys as there are slices.
        if (key >= GLFW.GLFW_KEY_1 && key < GLFW.GLFW_KEY_1 + CHOICES.length) {
            choose(CHOICES[key - GLFW.GLFW_KEY_1]);
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    private void choose(int choice) {
        PacketDistributor.sendToServer(new SetRecallChoiceC2S(choice));
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1f));
        onClose();
    }
}
