/*
 * Shows a centered 220×120 panel with a title, a hint line and one button; pressing the button
 * sends the server a MephistoDealC2S carrying the id given to the constructor, then closes the
 * screen.
 */
package com.galriria.supesmod.client;

import com.galriria.supesmod.network.MephistoDealC2S;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/** Mephisto's deal screen: a single button accepts the contract. */
public class MephistoDealScreen extends Screen {
  private static final int W = 220;
  private static final int H = 120;

  private final int mephistoId;

  public MephistoDealScreen(int mephistoId) {
    super(Component.literal("Mephisto").withStyle(ChatFormatting.RED));
    this.mephistoId = mephistoId;
  }

  @Override
  protected void init() {
    // Uses the same centering as render, so the button lines up with the panel, and init runs
    // again on resize.
    int left = (this.width - W) / 2;
    int top = (this.height - H) / 2;

    // The button is 180 wide and 24 tall, set 20 in from the panel's left edge and 66 down from
    // its top.
    this.addRenderableWidget(
        Button.builder(
                Component.translatable("merchant.galriria.contract_offer"),
                b -> {
                  PacketDistributor.sendToServer(new MephistoDealC2S(mephistoId));
                  onClose();
                })
            .bounds(left + 20, top + 66, W - 40, 24)
            .build());
  }

  @Override
  public void render(GuiGraphics g, int mx, int my, float partial) {
    this.renderBackground(g, mx, my, partial);

    int left = (this.width - W) / 2;
    int top = (this.height - H) / 2;
    // Colors are ARGB; an alpha byte below full lets the world show through the panel, and the
    // four 1-pixel fills draw its border.
    g.fill(left, top, left + W, top + H, 0xE0140406);
    g.fill(left, top, left + W, top + 1, 0xFF7A1010);
    g.fill(left, top + H - 1, left + W, top + H, 0xFF7A1010);
    g.fill(left, top, left + 1, top + H, 0xFF7A1010);
    g.fill(left + W - 1, top, left + W, top + H, 0xFF7A1010);

    g.drawCenteredString(this.font, this.title, this.width / 2, top + 16, 0xFFFF5555);
    g.drawCenteredString(
        this.font,
        Component.translatable("merchant.galriria.deal_hint"),
        this.width / 2,
        top + 38,
        0xFFB09090);
    // Widgets are drawn after the panel so the button sits on top of the fill.
    for (Renderable r : this.renderables) r.render(g, mx, my, partial);
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }
}
