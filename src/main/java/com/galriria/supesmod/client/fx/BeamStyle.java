package com.galriria.supesmod.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.power.BeamType;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

/**
 * How one {@link BeamType} looks. A beam draws its shape in a sequence of
 * {@linkplain #passes() render layers}, in order.
 */
public interface BeamStyle
{
    /** Render layers this style draws into, in pass order. */
    RenderType[] passes();

    /**
     * Draws one pass. pass is an index into passes(), and the passes are drawn in that order.
     */
    void draw(int pass, Draw d);

    /** Everything a style needs for one beam. */
    record Draw(
            VertexConsumer vc, PoseStack.Pose pose, Vec3 cam, Camera camera,
            Vec3 origin, Vec3 end, Vec3 dir, double length, float scale,
            int rgb, float time, BeamType type)
    {
    }
}
