package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galriria.supesmod.block.SuitCradleBlock;
import com.galriria.supesmod.block.entity.CradlePrint;
import com.galriria.supesmod.block.entity.SuitCradleBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the suit being printed on the cradle, standing on a wall cradle or
 * lying on a floor cradle, together with the cradle's working lights.
 */
public class SuitCradleRenderer implements BlockEntityRenderer<SuitCradleBlockEntity> {

    /** Scale of the printed figure. */
    private static final float SCALE = 0.75f;

    /** The bed's top surface height. */
    private static final double BED = 0.20;

    /** The back wall's face. */
    private static final double BACK = 0.80;

    private static final double PANEL = 0.09375;

    private static final double HEAD_HALF = 0.19921875;

    /**
     * Used as the height of the standing figure's origin.
     */
    private static final double FEET_ALONG = 0.23828125;

    public SuitCradleRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(SuitCradleBlockEntity be, float partialTick, PoseStack ps,
                       MultiBufferSource buffer, int light, int overlay) {
        // With nothing on the bed, the figure gets a null suit id and both the figure and the
        // lights get zero progress.
        CradlePrint layout = be.onBed();
        draw(be, ps, buffer, light, layout, layout == null ? 0f : be.printed());
        // The lights are drawn even when the bed is empty.
        lights(be, ps, buffer, layout == null ? 0f : be.printed());
    }

    /** The figure itself, set on the cradle at its scale. */
    private void draw(SuitCradleBlockEntity be, PoseStack ps, MultiBufferSource buffer,
                      int light, CradlePrint layout, float printed) {
        BlockState state = be.getBlockState();
        Direction facing = state.getValue(SuitCradleBlock.FACING);
        boolean wall = state.getValue(SuitCradleBlock.WALL);
        // The direction is resolved as for the MAIN part, whatever part this block state is.
        Direction along = SuitCradleBlock.toward(state.setValue(SuitCradleBlock.PART, SuitCradleBlock.Part.MAIN));

        ps.pushPose();
        if (wall) {
            // Standing upright, pushed back toward the wall and turned to face out.
            Direction into = facing.getOpposite();
            double depth = 0.10078125000000004;
            ps.translate(0.5 + into.getStepX() * depth,
                    FEET_ALONG,
                    0.5 + into.getStepZ() * depth);
            // Turns the figure to face out of the wall, along facing.
            ps.mulPose(Axis.YP.rotationDegrees(180 - facing.toYRot()));
        } else {
            // Lying along the bed, tipped over onto its back.
            ps.translate(0.5 - along.getStepX() * 0.26171875,
                    0.39921875,
                    0.5 - along.getStepZ() * 0.26171875);
            // Heads the figure along the bed, then the X turn lays it on its back.
            ps.mulPose(Axis.YP.rotationDegrees(180 - along.getOpposite().toYRot()));
            ps.mulPose(Axis.XP.rotationDegrees(90));
        }
        // Matrix calls apply to vertices in reverse, so the -1.501 offset below is in scaled model
        // units.
        ps.scale(SCALE, SCALE, SCALE);
        // The same y-down flip and 1.501 lift the game's living-entity renderer applies before
        // drawing model parts.
        ps.scale(-1f, -1f, 1f);
        ps.translate(0, -1.501, 0);
        CradleFigure.draw(ps, buffer, light, layout == null ? null : layout.suit().id(), printed);
        ps.popPose();
    }

    /** The working lights, placed in block space independently of the figure. */
    private void lights(SuitCradleBlockEntity be, PoseStack ps, MultiBufferSource buffer,
                        float printed) {
        BlockState state = be.getBlockState();
        Direction facing = state.getValue(SuitCradleBlock.FACING);
        boolean wall = state.getValue(SuitCradleBlock.WALL);
        Direction along = SuitCradleBlock.toward(state.setValue(SuitCradleBlock.PART, SuitCradleBlock.Part.MAIN));
        Vec3 axis, out, stand;
        if (wall) {
            axis = new Vec3(0, 1, 0);
            out = Vec3.atLowerCornerOf(facing.getNormal());
            // Set back toward the back wall and raised half a block.
            stand = new Vec3(0.5, 0.5, 0.5)
                    .add(out.scale(0.5 - BACK))
                    .add(axis.scale(0.5));
        } else {
            axis = Vec3.atLowerCornerOf(along.getNormal());
            out = new Vec3(0, 1, 0);
            // For the floor, the stand sits at bed height, half a block along the bed.
            stand = new Vec3(0.5, BED, 0.5).add(axis.scale(0.5));
        }
        boolean busy = be.state() == 1;
        // Wrapping at 100000 keeps whole tick counts exact as a float.
        float time = be.getLevel() == null ? 0f
                : be.getLevel().getGameTime() % 100000;
        CradleLight.draw(ps, buffer, stand, axis, out, printed, busy, time);
    }

    @Override
    public boolean shouldRenderOffScreen(SuitCradleBlockEntity be) {
        // The figure and lights reach past the block, so they are drawn even when the block itself
        // is off screen.
        return true;
    }

    @Override
    public int getViewDistance() {
        // Rendered out to 96 blocks.
        return 96;
    }
}
