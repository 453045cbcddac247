/*
 * Renders the blocks of a CustomConstruct as a tinted model at the current pose origin, optionally
 * turned by quarter-turns and inflated per cell. The two shorter draw overloads pass zero quarters
 * and zero swell on to the full one. block renders a single state with the same tinting. Colour
 * and alpha come from wrapping the caller's buffer source with TintedBuffers, and the block
 * renderer writes into that wrapper.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galriria.supesmod.power.CustomConstruct;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Draws a custom construct's blocks, tinted, around the current pose origin.
 */
public final class ConstructModel {
    private ConstructModel() {
    }

    public static void draw(CustomConstruct design, PoseStack ps, MultiBufferSource buffers,
                            int rgb, float alpha, int light) {
        draw(design, ps, buffers, rgb, alpha, light, 0);
    }

    /** Quarter-turns rotate the construct about the origin column. */
    public static void draw(CustomConstruct design, PoseStack ps, MultiBufferSource buffers,
                            int rgb, float alpha, int light, int quarters) {
        draw(design, ps, buffers, rgb, alpha, light, quarters, 0.0F);
    }

    /**
     * draw() with a swell: {@code swell} inflates every cell about its own centre by (1 + swell).
     */
    public static void draw(CustomConstruct design, PoseStack ps, MultiBufferSource buffers,
                            int rgb, float alpha, int light, int quarters, float swell) {
        // A null design draws nothing.
        if (design == null) return;
        MultiBufferSource tinted = TintedBuffers.of(buffers, rgb, alpha);
        BlockRenderDispatcher renderer = Minecraft.getInstance().getBlockRenderer();
        // Block states and cell coordinates are both turned using the same quarters value, so a
        // moved block is also rotated to match.
        Rotation rotation = CustomConstruct.rotation(quarters);
        for (CustomConstruct.Cell cell : design.cells()) {
            BlockState state = cell.state().rotate(rotation);
            // Air is tested after rotation; air cells push no pose and draw nothing.
            if (state.isAir()) continue;
            int[] turned = CustomConstruct.turn(cell.x(), cell.y(), cell.z(), quarters);
            // Each cell gets its own pose so its translation and scale do not carry into the next
            // cell; the pop after rendering must stay paired with this push.
            ps.pushPose();
            ps.translate(turned[0], turned[1], turned[2]);
            // Scales about the block centre by shifting to (0.5, 0.5, 0.5), scaling and shifting
            // back. With swell 0.1 a cell spans -0.05 to 1.05 on each axis instead of 0 to 1. Zero
            // or negative swell skips scaling.
            if (swell > 0.0F) {
                float out = 1.0F + swell;
                ps.translate(0.5F, 0.5F, 0.5F);
                ps.scale(out, out, out);
                ps.translate(-0.5F, -0.5F, -0.5F);
            }
            renderer.renderSingleBlock(state, ps, tinted, light, OverlayTexture.NO_OVERLAY,
                    ModelData.EMPTY, null);
            ps.popPose();
        }
    }

    /** A single tinted block. Caller positions the pose. */
    public static void block(BlockState state, PoseStack ps, MultiBufferSource buffers,
                             int rgb, float alpha, int light) {
        // Air draws nothing; no pose is pushed here, so the caller's current pose is used as it
        // stands.
        if (state.isAir()) return;
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(state, ps,
                TintedBuffers.of(buffers, rgb, alpha), light, OverlayTexture.NO_OVERLAY,
                ModelData.EMPTY, null);
    }
}
