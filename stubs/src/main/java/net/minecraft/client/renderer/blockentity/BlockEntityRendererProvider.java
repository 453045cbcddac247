// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Makes the renderer for one block-entity type. */
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {

    BlockEntityRenderer<T> create(Context context);

    /** What a renderer may use while it is built. */
    class Context {
        private final Minecraft minecraft;

        /**
         * This context is built from the client alone, while the game's constructor takes the
         * dispatchers, item renderer, model set and font directly.
         */
        public Context(Minecraft minecraft) {
            this.minecraft = minecraft;
        }

        public EntityRenderDispatcher getEntityRenderer() {
            return minecraft.getEntityRenderDispatcher();
        }

        public ItemRenderer getItemRenderer() {
            return minecraft.getItemRenderer();
        }

        public EntityModelSet getModelSet() {
            return minecraft.getEntityModels();
        }

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return getModelSet().bakeLayer(layer);
        }
    }
}
