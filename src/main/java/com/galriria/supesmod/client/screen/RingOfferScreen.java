/*
 * Shows the ring offer held in ClientRingOffer as a modal and sends the player's answer to the
 * server. init builds either three buttons for a pair (each ring, or both) or accept and decline
 * for a single ring, and each button goes through answer, which sends a RingAnswerC2S and closes
 * the screen. render darkens everything, then draws each ring as a 3D model over a flat
 * stacked-disc aura, then the text and the buttons. The screen does not pause the game, and Escape
 * does not close it.
 */
package com.galriria.supesmod.client.screen;

import com.mojang.math.Axis;
import com.galriria.supesmod.client.ClientRingOffer;
import com.galriria.supesmod.client.PowerSkinLayer;
import com.galriria.supesmod.network.RingAnswerC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public class RingOfferScreen extends Screen {
    /**
     * Model units to GUI pixels; a ring in a pair uses scale 0.72, so 560 × 0.72 = 403.2 pixels
     * per unit.
     */
    private static final float SIZE = 560f;
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("galriria", "textures/effect/white.png");

    public RingOfferScreen() { super(Component.translatable("spectrum.galriria.offer")); }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    protected void init() {
        // Buttons sit 70 below centre, under the two text lines drawn at +30 and +46.
        int y = height / 2 + 70;
        // Answer codes: 0 decline, 1 accept, 2 take the named ring of a pair, 3 take both.
        if (ClientRingOffer.isPair()) {
            // The three 100-wide pair buttons span -160..-60, -50..50 and 60..160 around the
            // centre, with 10-pixel gaps.
            addRenderableWidget(Button.builder(corps(ClientRingOffer.first()), b -> answer(2, ClientRingOffer.first()))
                .bounds(width / 2 - 160, y, 100, 20).build());
            addRenderableWidget(Button.builder(corps(ClientRingOffer.second()), b -> answer(2, ClientRingOffer.second()))
                .bounds(width / 2 - 50, y, 100, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("spectrum.galriria.take_both"),
                    b -> answer(3, "")).bounds(width / 2 + 60, y, 100, 20).build());
        } else {
            // Accept spans -104..-4 and decline 4..104, leaving an 8-pixel gap centred on the
            // screen.
            addRenderableWidget(Button.builder(Component.translatable("spectrum.galriria.accept"),
                b -> answer(1, ClientRingOffer.first())).bounds(width / 2 - 104, y, 100, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("spectrum.galriria.decline"),
                b -> answer(0, ClientRingOffer.first())).bounds(width / 2 + 4, y, 100, 20).build());
        }
    }

    private static Component corps(String id) { return Component.translatable("lantern.galriria.color." + id); }

    private void answer(int what, String which) {
        PacketDistributor.sendToServer(new RingAnswerC2S(what, which));
        // Sending comes first, then the screen clears itself.
        if (minecraft != null) minecraft.setScreen(null);
    }

    /**
     * With Escape off, the answer call from a button is what closes the screen in this code.
     */
    @Override public boolean shouldCloseOnEsc() { return false; }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        gui.fill(0, 0, width, height, 0xF0000000);

        float age = ClientRingOffer.age();
        int cy = height / 2 - 20;
        if (ClientRingOffer.isPair()) {
            // Two rings side by side.
            ring(gui, width / 2 - 130, cy, ClientRingOffer.first(), age, 0.72f);
            // Adding 1.4 to the age puts this ring's bob, drift and breath out of phase with the
            // first ring.
            ring(gui, width / 2 + 130, cy, ClientRingOffer.second(), age + 1.4f, 0.72f);
            text(gui, Component.translatable("spectrum.galriria.pair_title"),
                    Component.translatable("spectrum.galriria.pair_desc"));
        } else {
            ring(gui, width / 2, cy, ClientRingOffer.first(), age, 1.0f);
            text(gui, Component.translatable("spectrum.galriria.offer_title", corps(ClientRingOffer.first())),
                    Component.translatable("spectrum.galriria.offer_desc"));
        }
        // Widgets are drawn by hand after the rings and text so they sit on top of them.
        for (var r : renderables) r.render(gui, mouseX, mouseY, partialTick);
    }

    private void text(GuiGraphics gui, Component title, Component under) {
        gui.drawCenteredString(font, title, width / 2, height / 2 + 30, 0xFFFFFFFF);
        gui.drawCenteredString(font, under, width / 2, height / 2 + 46, 0xFFA0A0A8);
    }

    private void ring(GuiGraphics gui, int cx, int cy, String id, float age, float scale) {
        int rgb = ClientRingOffer.colourOf(id);
        // The ring bobs, drifts and breathes with light.
        float bob = (float) Math.sin(age * 1.5f) * 3f;
        float drift = (float) Math.sin(age * 0.8f) * 14f;
        float breath = 0.5f + 0.5f * (float) Math.sin(age * 2.2f);

        aura(gui, cx, (int) (cy + bob), rgb, breath, scale);

        gui.pose().pushPose();
        // A z of 40 lifts the model in front of the aura fills.
        gui.pose().translate(cx, cy + bob, 40);
        // Y is negated so the model's up points up on screen, where GUI y grows downward.
        gui.pose().scale(SIZE * scale, -SIZE * scale, -SIZE * scale);
        gui.pose().mulPose(Axis.XP.rotationDegrees(-12f));
        gui.pose().mulPose(Axis.YP.rotationDegrees(drift));

        com.mojang.blaze3d.platform.Lighting.setupForEntityInInventory();
        var buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        com.mojang.blaze3d.vertex.VertexConsumer glow = buffers.getBuffer(
                com.galriria.supesmod.client.fx.GalririaRenderTypes.glow(WHITE));
        // Glow shells are drawn largest first: with breath 1, i=3 scales by 1.39 at alpha 0.16/3 ≈
        // 0.053, and i=1 scales by 1.13 at alpha 0.16.
        for (int i = 3; i >= 1; i--) {
            float out = 1.0f + i * (0.10f + 0.03f * breath);
            gui.pose().pushPose();
            gui.pose().scale(out, out, out);
            PowerSkinLayer.drawRing(gui.pose().last(), glow, rgb, 0.16f / i);
            gui.pose().popPose();
        }
        // Flushing here draws the glow before the solid ring, and the flush at 301 happens before
        // the lighting is reset.
        buffers.endBatch();
        PowerSkinLayer.drawRing(gui.pose().last(),
                buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE)), rgb, 1.0f);
        buffers.endBatch();
        com.mojang.blaze3d.platform.Lighting.setupFor3DItems();
        gui.pose().popPose();
    }

    // A soft disc of light behind the ring, pulsing with the breath.
    private void aura(GuiGraphics gui, int cx, int cy, int rgb, float breath, float scale) {
        int steps = 26;
        float outer = (96f + 10f * breath) * scale;
        for (int i = steps; i >= 1; i--) {
            float t = (float) i / steps;
            int r = Math.round(outer * t);
            // Alpha falls off with the square of t: at t=0.5 and breath 1 it is round(86 × 0.25) =
            // 22, and at t=1 it is 0, so the faint outer discs are skipped.
            int alpha = Math.round(86f * (1f - t) * (1f - t) * (0.75f + 0.25f * breath));
            if (alpha <= 1) continue;
            disc(gui, cx, cy, r, (alpha << 24) | rgb);
        }
    }

    private void disc(GuiGraphics gui, int cx, int cy, int radius, int argb) {
        for (int dy = -radius; dy <= radius; dy++) {
            // Half-width of each row comes from the circle equation; the top and bottom rows give
            // 0 and are not drawn.
            int half = (int) Math.sqrt((double) radius * radius - (double) dy * dy);
            if (half > 0) gui.fill(cx - half, cy + dy, cx + half, cy + dy + 1, argb);
        }
    }
}
