/*
 * Draws a thrown hammer entity as its carried item stack, oriented along its velocity. render
 * pushes the pose and rotates the model's +Y axis onto the travel direction. It then adds an
 * oscillating tilt about X, scales, draws through the item renderer and pops before the base
 * render. Stormbreaker stacks are aimed by horizontal velocity only, so they stay level.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galriria.supesmod.entity.ThrownHammerEntity;
import com.galriria.supesmod.item.StormbreakerItem;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ThrownHammerRenderer extends EntityRenderer<ThrownHammerEntity> {

    /**
     * Peak tilt in degrees; sin(age * 0.35) completes a swing about every 18 ticks.
     */
    private static final float WOBBLE = 7f;
    private final ItemRenderer items;

    public ThrownHammerRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.items = context.getItemRenderer();
    }

    @Override
    public void render(ThrownHammerEntity entity, float yaw, float partialTick, PoseStack ps,
                       MultiBufferSource buffers, int packedLight) {
        ps.pushPose();

        // Lie along the flight path, with a little wobble on top.
        // Stormbreaker stays level, aimed along its horizontal travel only.
        Vec3 travel = entity.getDeltaMovement();
        boolean axe = StormbreakerItem.isStormbreaker(entity.hammer());
        Vec3 aim = axe ? new Vec3(travel.x, 0, travel.z) : travel;
        // Near-zero travel leaves the model unrotated; for Stormbreaker this also covers purely
        // vertical motion, since aim then has no horizontal part.
        if (aim.lengthSqr() > 1.0e-5) {
            Vec3 d = aim.normalize();
            // rotateTo gives the shortest rotation carrying the model's up axis onto the travel
            // direction.
            ps.mulPose(new Quaternionf().rotateTo(
                    new Vector3f(0, 1, 0), new Vector3f((float) d.x, (float) d.y, (float) d.z)));
        }
        float age = entity.tickCount + partialTick;
        ps.mulPose(Axis.XP.rotationDegrees(Mth.sin(age * 0.35f) * WOBBLE));

        // Scale the model up; the item renderer centres it on the origin itself.
        ps.scale(1.15f, 1.15f, 1.15f);
        items.renderStatic(entity.hammer(), ItemDisplayContext.NONE, packedLight,
                OverlayTexture.NO_OVERLAY, ps, buffers, entity.level(), entity.getId());
        // Popping before super.render keeps the rotation and scale away from whatever the base
        // renderer draws.
        ps.popPose();

        super.render(entity, yaw, partialTick, ps, buffers, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(ThrownHammerEntity entity) {
        // Returns the block atlas, the texture sheet item models are drawn from.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
