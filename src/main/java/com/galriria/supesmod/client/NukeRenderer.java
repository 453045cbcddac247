/*
 * Draws the blast as two nested spheres through BlastSphereRenderer, both sized by the entity's
 * power and timed by its progress. One is an emissive fireball that grows, turns orange and fades;
 * the other is a translucent shock shell that expands as it fades. shouldRender widens culling to
 * the shell's full reach.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galriria.supesmod.client.fx.FxGeometry;
import com.galriria.supesmod.entity.NukeEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * The nuclear blast over its lifetime: a white-hot fireball swelling and cooling to orange, inside
 * a fainter shock shell that races out ahead of it, both fading before the entity goes.
 */
public class NukeRenderer extends EntityRenderer<NukeEntity> {

    /** Fireball radius at full power, in blocks; the blast itself reaches further. */
    private static final float FIREBALL = 9.0F;

    public NukeRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(NukeEntity nuke, Frustum frustum, double x, double y, double z) {
        // The fireball dwarfs the one-block entity, so cull by the shell's reach instead.
        double r = FIREBALL * 2.2 * (0.35 + 0.65 * nuke.power());
        // At power 1 the box reaches 19.8 blocks from the centre; at power 0 it reaches about 6.9.
        return frustum.isVisible(new AABB(nuke.position(), nuke.position()).inflate(r));
    }

    @Override
    public void render(NukeEntity nuke, float yaw, float partial, PoseStack ps,
                       MultiBufferSource buffers, int light) {
        // p runs from 0 to 1 over the blast's life, as the timings below assume.
        float p = nuke.progress(partial);
        // Power shrinks the whole blast the way it shrinks the damage radius.
        float size = FIREBALL * (0.35F + 0.65F * nuke.power());
        // The fireball grows fast and eases out, full by p = 0.4: at p = 0.2 it is 0.75 of its size.
        float rest = 1F - Math.min(1F, p / 0.4F);
        float grow = 1F - rest * rest;
        // Both fade over the last 40 percent.
        float fade = p < 0.6F ? 1F : 1F - (p - 0.6F) / 0.4F;
        // The core colour moves from near-white to orange over the first half of the life; at p =
        // 0.25 it is an even mix.
        int core = FxGeometry.mix(0xFFFFF0, 0xFF6A10, Mth.clamp(p * 2F, 0F, 1F));
        BlastSphereRenderer.render(ps, buffers.getBuffer(RenderType.entityTranslucentEmissive(BlastSphereRenderer.WHITE)),
                size * grow, FxGeometry.argb(0.85F * fade, core));
        // The shock shell runs out to 2.2 times the fireball over the first half.
        float shock = Math.min(1F, p / 0.5F);
        // The shell's alpha falls as it grows, from 0.25 down to 0 once it reaches full size at p
        // = 0.5.
        BlastSphereRenderer.render(ps, buffers.getBuffer(RenderType.entityTranslucent(BlastSphereRenderer.WHITE)),
                size * 2.2F * shock, FxGeometry.argb(0.25F * (1F - shock), 0xFFE8C0));
        super.render(nuke, yaw, partial, ps, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(NukeEntity entity) {
        return BlastSphereRenderer.WHITE;
    }
}
