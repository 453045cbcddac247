// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.blockentity;

import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.SkullModelBase;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.SkullBlock;

/** Mob heads. The stand-in has no head models, so no skull type draws. */
public class SkullBlockRenderer {

    /**
     * This always gives an empty map, while the game's gives a model for every skull type, so a
     * lookup by type finds nothing.
     */
    public static Map<SkullBlock.Type, SkullModelBase> createSkullRenderers(EntityModelSet models) {
        return Map.of();
    }

    public static RenderType getRenderType(SkullBlock.Type type, ResolvableProfile profile) {
        return RenderType.entityCutoutNoCull(ResourceLocation.withDefaultNamespace("textures/entity/skull/" + type + ".png"));
    }

    /**
     * This draws nothing.
     */
    public static void renderSkull(Direction direction, float yRot, float mouthAnimation, PoseStack pose,
                                   MultiBufferSource buffer, int light, SkullModelBase model, RenderType type) {
    }
}
