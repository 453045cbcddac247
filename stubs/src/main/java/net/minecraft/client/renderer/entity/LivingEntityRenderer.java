// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Draws a living entity with a model and the layers added on top of it. */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {

    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    /**
     * Posts RenderLivingEvent.Pre (cancelling it skips the entity), then turns and scales the pose
     * as the body stands, poses the model from the entity, draws it with its texture and draws each
     * layer over it.
     */
    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffer,
                       int packedLight) {
        if (NeoForge.EVENT_BUS.post(new RenderLivingEvent.Pre<T, M>(entity, partialTick, pose, buffer, packedLight))
                .isCanceled()) return;
        pose.pushPose();
        model.riding = entity.isPassenger();
        float bodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        float headYaw = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot) - bodyYaw;
        float headPitch = entity.getViewXRot(partialTick);
        float age = entity.tickCount + partialTick;
        setupRotations(entity, pose, age, bodyYaw, partialTick, entity.getScale());
        pose.scale(-1.0F, -1.0F, 1.0F);
        scale(entity, pose, partialTick);
        pose.translate(0.0F, -1.501F, 0.0F);
        // Limb swing and its amount are 0 here, so limbs never swing with walking. The game passes
        // the walk animation's position and speed after prepareMobModel.
        model.setupAnim(entity, 0.0F, 0.0F, age, headYaw, headPitch);
        // The game uses the hurt-flash overlay here instead of NO_OVERLAY.
        model.renderToBuffer(pose, buffer.getBuffer(model.renderType(getTextureLocation(entity))), packedLight,
                OverlayTexture.NO_OVERLAY);
        for (RenderLayer<T, M> layer : layers) {
            layer.render(pose, buffer, packedLight, entity, 0.0F, 0.0F, partialTick, age, headYaw, headPitch);
        }
        pose.popPose();
        // The game posts RenderLivingEvent.Post after drawing, but it is never posted here.
        super.render(entity, entityYaw, partialTick, pose, buffer, packedLight);
    }

    /** Turns the pose to the body's yaw; bodyYaw in degrees. */
    protected void setupRotations(T entity, PoseStack pose, float bob, float bodyYaw, float partialTick, float scale) {
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - bodyYaw));
    }

    protected void scale(T entity, PoseStack pose, float partialTick) {
    }

    protected boolean shouldShowName(T entity) {
        return false;
    }
}
