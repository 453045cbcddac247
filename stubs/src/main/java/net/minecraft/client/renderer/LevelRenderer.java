// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.AABB;

/** The world renderer. The stand-in has no light engine, so every place is fully lit. */
public class LevelRenderer {

    public static int getLightColor(BlockGetter level, BlockPos pos) {
        // Always full bright; the game packs the block and sky light at the position.
        return LightTexture.FULL_BRIGHT;
    }

    /** Outlines a box (no lines are drawn in the stand-in). */
    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, AABB box,
                                     float red, float green, float blue, float alpha) {
    }
}
