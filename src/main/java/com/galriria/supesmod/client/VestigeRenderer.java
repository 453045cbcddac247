package com.galriria.supesmod.client;

import com.galriria.supesmod.entity.VestigeEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** Renders a vestige as a full-bright player model, its skin picked by the entity's tint. */
public class VestigeRenderer extends LivingEntityRenderer<VestigeEntity, PlayerModel<VestigeEntity>> {
    // Skin textures, indexed by the entity's tint.
    private static final ResourceLocation[] SKINS;
    static {
        // One texture per entry of VestigeEntity.SKINS, in the same order, so a tint indexes both
        // arrays.
        SKINS = new ResourceLocation[VestigeEntity.SKINS.length];
        for (int i = 0; i < VestigeEntity.SKINS.length; i++) {
            SKINS[i] = ResourceLocation.fromNamespaceAndPath("galriria", "textures/entity/vestige/" + VestigeEntity.SKINS[i] + ".png");
        }
    }

    public VestigeRenderer(EntityRendererProvider.Context ctx) {
        // Shadow radius 0.5; false selects the wide-arm player model.
        super(ctx, new PlayerModel<>(ctx.bakeLayer(ModelLayers.PLAYER), false), 0.5f);
    }

    @Override
    public ResourceLocation getTextureLocation(VestigeEntity e) {
        int i = e.tint();
        // Out-of-range tints fall back to the first skin.
        return SKINS[i >= 0 && i < SKINS.length ? i : 0];
    }

    @Override
    protected int getBlockLightLevel(VestigeEntity e, BlockPos pos) {
        // Only block light is forced to full; sky light still comes from the level.
        return 15; // always fully lit
    }
}
