/*
 * Renders a MetalProjectile either as MetalOrbRenderer's iron ball, when orbSize is positive, or
 * as its carried item tumbling along its flight yaw, then calls the base renderer, which handles
 * the name tag.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.galriria.supesmod.entity.MetalProjectile;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

/** A thrown metal projectile: the carried item tumbling in flight, or an iron orb when it has a size. */
public class MetalProjectileRenderer extends EntityRenderer<MetalProjectile> {
  private final ItemRenderer items;

  public MetalProjectileRenderer(EntityRendererProvider.Context context) {
    super(context);
    this.items = context.getItemRenderer();
  }

  @Override
  public boolean shouldRender(MetalProjectile entity, Frustum frustum,
      double camX, double camY, double camZ) {
    // Always true, so frustum culling is skipped and the projectile is drawn even when its
    // bounding box is off screen.
    return true;
  }

  @Override
  public void render(MetalProjectile entity, float entityYaw, float partialTicks, PoseStack ps,
      MultiBufferSource buffer, int light) {
    // Ticks plus the partial tick give a smooth clock: the orb turns 0.18 radians per tick, and
    // the item turns 30 degrees per tick, a full flip every 12 ticks.
    float spin = (entity.tickCount + partialTicks);
    float size = entity.orbSize();
    ps.pushPose();
    if (size > 0) {
      // orb form: a roiling ball of iron
      MetalOrbRenderer.render(ps, buffer.getBuffer(RenderType.entityCutoutNoCull(MetalOrbRenderer.IRON)),
          light, size, spin * 0.18F);
    } else {
    ps.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTicks, entity.yRotO, entity.getYRot()) - 90F));
    ps.mulPose(Axis.ZP.rotationDegrees(spin * 30F)); // end-over-end tumble

    ps.scale(1.1F, 1.1F, 1.1F);
    // The entity id is the render seed, so one projectile draws the same way each frame.
    items.renderStatic(entity.carried(), ItemDisplayContext.GROUND, light, OverlayTexture.NO_OVERLAY, ps, buffer, entity.level(), entity.getId());

    }
    // Matches the push before the branch, so neither form's transforms reach super.render.
    ps.popPose();
    super.render(entity, entityYaw, partialTicks, ps, buffer, light);
  }

  @Override
  public ResourceLocation getTextureLocation(MetalProjectile entity) {
    return MetalOrbRenderer.IRON;
  }
}
