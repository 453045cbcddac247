/*
 * Draws a WebProjectile as two pieces: a ribbon trailing behind it along its velocity, and a
 * spinning, pulsing billboard glob at its position. Both pieces use the same colour, taken from
 * the projectile's tint. Size depends on the projectile's mode. The ribbon uses the unrotated
 * pose, while the glob is drawn inside a pushed pose that is popped before super.render, so the
 * glob's rotations do not leak into the base renderer.
 */
package com.galriria.supesmod.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.galriria.supesmod.entity.WebProjectile;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/** Web fluid in flight: a camera-facing glob that spins and pulses, plus a translucent
 *  ribbon stretched back along the velocity. */
public class WebGlobRenderer extends EntityRenderer<WebProjectile> {

    private static final ResourceLocation GLOB =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/web_glob.png");
    private static final ResourceLocation TRAIL =
            ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/web_trail.png");

    public WebGlobRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(WebProjectile web, float yaw, float partial, PoseStack ps,
                       MultiBufferSource buffers, int light) {
        int tint = web.webTint();
        // A tint of 0 falls back to an opaque near-white; otherwise the alpha is forced to full
        // and the RGB is kept. For example, 0x3366cc becomes 0xff3366cc.
        int c = tint != 0 ? (0xff000000 | (tint & 0x00ffffff)) : 0xfff4f4f8;
        // Mode 2 gives the largest glob at 0.7, mode 1 gives 0.32 and any other mode 0.40. These
        // are half-widths, since the quad spans -1 to 1.
        float size = web.mode() == 2 ? 0.7f : web.mode() == 1 ? 0.32f : 0.40f;
        float age = web.tickCount + partial;

        // Trail: a velocity-aligned ribbon fading to nothing behind the head.
        Vec3 v = web.getDeltaMovement();
        // Below 0.01 blocks per tick there is no trail, which keeps normalize and the cross
        // product away from a near-zero vector.
        if (v.lengthSqr() > 1.0e-4) {
            // Trail length is speed times 1.4, capped at 2.2 blocks and stretched by 1.3 in mode
            // 2. At speed 1.0 it is 1.4; at speed 3.0 it caps at 2.2, or 2.86 in mode 2.
            Vec3 back = v.normalize().scale(-Math.min(2.2, v.length() * 1.4)
                    * (web.mode() == 2 ? 1.3 : 1.0));
            Vec3 toCam = entityRenderDispatcher.camera.getPosition()
                    .subtract(web.getPosition(partial));
            // The side vector is perpendicular to both the trail and the line to the camera, so
            // the ribbon faces the viewer. Its half-width is 0.45 times the glob size.
            Vec3 side = back.cross(toCam).normalize().scale(size * 0.45);
            VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(TRAIL));
            PoseStack.Pose pose = ps.last();
            vert(vc, pose, side.x, side.y, side.z, 0, 0, c, light);
            vert(vc, pose, -side.x, -side.y, -side.z, 1, 0, c, light);
            // The tail corners narrow to 30% of the head width and take zero alpha, so the ribbon
            // tapers and fades out.
            vert(vc, pose, back.x - side.x * 0.3, back.y - side.y * 0.3, back.z - side.z * 0.3,
                    1, 1, c & 0x00ffffff, light);
            vert(vc, pose, back.x + side.x * 0.3, back.y + side.y * 0.3, back.z + side.z * 0.3,
                    0, 1, c & 0x00ffffff, light);
        }

        ps.pushPose();
        // Applying the camera orientation turns the quad into a billboard that always faces the
        // viewer; the spin of 25 degrees per tick is then added around its facing axis.
        ps.mulPose(entityRenderDispatcher.cameraOrientation());
        ps.mulPose(Axis.ZP.rotationDegrees(age * 25f));
        // The glob's scale pulses between 0.92 and 1.08 of its size.
        float pulse = 1f + 0.08f * (float) Math.sin(age * 1.3f);
        ps.scale(size * pulse, size * pulse, size * pulse);
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(GLOB));
        PoseStack.Pose pose = ps.last();
        vert(vc, pose, -1, -1, 0, 0, 1, c, light);
        vert(vc, pose, 1, -1, 0, 1, 1, c, light);
        vert(vc, pose, 1, 1, 0, 1, 0, c, light);
        vert(vc, pose, -1, 1, 0, 0, 0, c, light);
        ps.popPose();
        super.render(web, yaw, partial, ps, buffers, light);
    }

    private static void vert(VertexConsumer vc, PoseStack.Pose pose, double x, double y, double z,
                             float u, float vv, int argb, int light) {
        vc.addVertex(pose, (float) x, (float) y, (float) z).setColor(argb)
                .setUv(u, vv).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, 0, 1, 0);
    }

    @Override
    public ResourceLocation getTextureLocation(WebProjectile entity) {
        return GLOB;
    }
}
