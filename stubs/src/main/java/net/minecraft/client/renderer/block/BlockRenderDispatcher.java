// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Block models and the drawing of single blocks (nothing is drawn in the stand-in). */
public class BlockRenderDispatcher {

    private final ModelManager models;

    public BlockRenderDispatcher(ModelManager models) {
        this.models = models;
    }

    public BakedModel getBlockModel(BlockState state) {
        return models.getBlockModel(state);
    }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
    }

    public void renderSingleBlock(BlockState state, PoseStack pose, MultiBufferSource buffer, int light, int overlay,
                                  ModelData modelData, RenderType renderType) {
    }
}
