package com.galriria.supesmod.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galriria.supesmod.power.BlastType;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

/**
 * Renderer for one {@link BlastType}'s discharge, drawn in the order of its
 * {@linkplain #passes() render layers}.
 */
public interface BlastStyle
{
    RenderType[] passes();

    void draw(int pass, Draw d);

    record Draw(
            VertexConsumer vc, PoseStack ps, Camera camera, Vec3 forward,
            float size, float charge, int rgb, float age, BlastType type)
    {
        /** Resolved colour: the override, else the type's own. */
        public int colour()
        {
            // Zero means no override, so pure black cannot be asked for. The alpha byte of the
            // type's colour is dropped.
            return rgb != 0 ? rgb : type.glowColor() & 0xFFFFFF;
        }

        /** The current top pose of the stack. */
        public PoseStack.Pose pose()
        {
            // Reflects any pose pushed onto ps, so read it after pushing.
            return ps.last();
        }
    }
}
