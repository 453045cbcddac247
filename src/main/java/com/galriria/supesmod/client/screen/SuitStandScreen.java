package com.galriria.supesmod.client.screen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.math.Axis;
import com.galriria.supesmod.block.SuitStandBlock;
import com.galriria.supesmod.block.entity.SuitStandBlockEntity;
import com.galriria.supesmod.client.CradleFigure;
import com.galriria.supesmod.item.LanternRingItem;
import com.galriria.supesmod.menu.SuitStandMenu;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/**
 * The suit stand's GUI: the stand's slots, and a preview of the stand beside them.
 *
 * The preview is the bare figure plus the stand's own block entity renderer, drawn into a GUI matrix every
 * frame, so it always shows what the stand currently holds. Dragging in the viewer turns it. Moves the
 * stand won't take are refused on the client with a short message.
 */
public class SuitStandScreen extends AbstractContainerScreen<SuitStandMenu> {

    private static final ResourceLocation PANEL = ResourceLocation.fromNamespaceAndPath("galriria",
            "textures/gui/suit_stand.png");

    /** The viewer. The figure fills it; drags turn it. */
    private static final int VIEW_X = 30, VIEW_Y = 16, VIEW_W = 116, VIEW_H = 88;
    /** Scale of the figure, in GUI pixels per block. */
    private static final float SIZE = 38f;
    /** Forward tilt of the figure, in degrees. */
    private static final float TILT = 8f;

    /** Drag-to-spin angle. */
    private float spin;
    private boolean turning;

    /** The last refusal shown, and until when. */
    private Component refusal;
    private long refusalUntil;
    private static final long SAID_FOR = 3_000L;

    public SuitStandScreen(SuitStandMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // A taller panel; the inventory label follows its bottom edge.
        this.imageHeight = 192;
        // The label is taken from the height just set: 192 - 94 = 98. The two lines must stay in
        // this order.
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void renderBg(GuiGraphics gui, float partialTick, int mouseX, int mouseY) {
        gui.blit(PANEL, leftPos, topPos, 0, 0, imageWidth, imageHeight, imageWidth, imageHeight);
        figure(gui, partialTick);
    }

    /** The stand, drawn into the viewer every frame from the live block entity. */
    private void figure(GuiGraphics gui, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        int cx = leftPos + VIEW_X + VIEW_W / 2, cy = topPos + VIEW_Y + VIEW_H / 2;
        gui.enableScissor(leftPos + VIEW_X, topPos + VIEW_Y,
                leftPos + VIEW_X + VIEW_W, topPos + VIEW_Y + VIEW_H);
        gui.pose().pushPose();
        gui.pose().translate(cx, cy, 120);
        gui.pose().scale(SIZE, SIZE, -SIZE);
        gui.pose().mulPose(Axis.XP.rotationDegrees(TILT));
        gui.pose().mulPose(Axis.YP.rotationDegrees(spin));
        gui.pose().translate(0F, -0.5F, 0F);
        Lighting.setupForEntityInInventory();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // The bare figure first, then the stand's own renderer over it.
        CradleFigure.draw(gui.pose(), buffers, LightTexture.FULL_BRIGHT, null, 0F);
        // Without a stand block entity, only the bare figure is drawn.
        if (menu.stand() instanceof SuitStandBlockEntity be) {
            // Move into block space: undo the flip, face the stand's FACING, and centre on the block.
            BlockEntityRenderer<SuitStandBlockEntity> renderer = mc.getBlockEntityRenderDispatcher().getRenderer(be);
            if (renderer != null) {
                gui.pose().pushPose();
                // This offset is given before the flip, in the figure's scaled units. Scaling x
                // and y by -1 turns the GUI's downward y back to world up.
                gui.pose().translate(0F, 1.501F, 0F);
                gui.pose().scale(-1F, -1F, 1F);
                // Direction.toYRot gives south 0 and north 180, so a north-facing stand gets no
                // extra turn and a south-facing one turns 180 degrees.
                gui.pose().mulPose(Axis.YP.rotationDegrees(
                        -(180F - be.getBlockState().getValue(SuitStandBlock.FACING).toYRot())));
                // This comes after the rotation, so the block's centre, not its corner, sits on
                // the turning axis.
                gui.pose().translate(-0.5F, 0F, -0.5F);
                renderer.render(be, partialTick, gui.pose(), buffers, LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY);
                gui.pose().popPose();
            }
        }
        buffers.endBatch();
        Lighting.setupFor3DItems();
        gui.pose().popPose();
        gui.disableScissor();
    }

    private Rect2i bay() {
        return new Rect2i(leftPos + VIEW_X, topPos + VIEW_Y, VIEW_W, VIEW_H);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A press in the viewer is consumed, so it never reaches the base screen as a slot click
        // or an outside click.
        if (bay().contains((int) mouseX, (int) mouseY)) {
            turning = true;
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (turning) {
            // Each pixel dragged turns the stand 2 degrees. The remainder keeps the angle within
            // ±360, and it may go negative.
            spin = (spin + (float) dx * 2F) % 360F;
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        turning = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    // ── things you can't do here ──────────────────────────────────────────

    /** The refusal sentence, or null when this click is fine. Checked before the click is passed on, so a
     *  refused move never reaches the server. */
    private Component refuse(Slot slot, int slotId, ClickType type) {
        // A click that hits no slot, such as one outside the panel, is never refused.
        if (slot == null || slotId < 0) {
            return null;
        }
        // Slots from 8 on are the player's inventory.
        boolean fromInventory = slotId >= 8;
        // A shift-click moves the slot's own stack. Any other click moves what the cursor carries.
        ItemStack moving = type == ClickType.QUICK_MOVE ? slot.getItem() : menu.getCarried();
        // && binds tighter than ||: an empty stack, or a non-shift click in the inventory, passes.
        if (moving.isEmpty() || type != ClickType.QUICK_MOVE && fromInventory) {
            // An empty move, or a plain click in the player's inventory, is never refused.
            return null;
        }
        // A shift-click out of the stand's slots only returns a piece to the player.
        if (type == ClickType.QUICK_MOVE && !fromInventory) {
            return null;
        }
        // A ring and plate armour never go on the stand together. Each is refused while the other
        // is present.
        if (moving.getItem() instanceof LanternRingItem && menu.plated()) {
            return Component.translatable("block.galriria.suit_stand.ring_blocked");
        }
        if (moving.getItem() instanceof ArmorItem && menu.ringed()) {
            return Component.translatable("block.galriria.suit_stand.armour_blocked");
        }
        return null;
    }

    @Override
    protected void slotClicked(Slot slot, int slotId, int mouseButton, ClickType type) {
        Component why = refuse(slot, slotId, type);
        if (why != null) {
            refusal = why;
            refusalUntil = Util.getMillis() + SAID_FOR;
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.playSound(SoundEvents.VILLAGER_NO, 0.5F, 1.4F);
            }
            // Returning without super keeps the refused click from reaching the server.
            return;
        }
        super.slotClicked(slot, slotId, mouseButton, type);
    }

    private void refusal(GuiGraphics gui) {
        // The last refusal is kept after it expires, but it is drawn only until refusalUntil.
        if (refusal == null || Util.getMillis() > refusalUntil) {
            return;
        }
        // A red warning line near the bottom of the viewer.
        int w = this.font.width(refusal) + 8;
        // The line is centred on the whole panel. With the default 176 px width, that matches the
        // viewer's centre at 30 + 58 = 88.
        int x = leftPos + (imageWidth - w) / 2;
        int y = topPos + VIEW_Y + VIEW_H - 16;
        gui.fill(x, y, x + w, y + 13, 0xE0400808);
        gui.renderOutline(x, y, w, 13, 0xFFFF5555);
        gui.drawString(this.font, refusal, x + 4, y + 3, 0xFFFF5555, false);
    }

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        renderBackground(gui, mouseX, mouseY, partialTick);
        super.render(gui, mouseX, mouseY, partialTick);
        // The refusal is drawn after the slots so it covers them, and before the tooltip so a
        // tooltip stays on top.
        refusal(gui);
        renderTooltip(gui, mouseX, mouseY);
    }
}
