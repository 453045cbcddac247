// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.entity.Entity;

/** Makes the renderer for one entity type. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {

    EntityRenderer<T> create(Context context);

    /** What a renderer may use while it is built: the client's dispatcher, item renderers, models and font. */
    class Context {
        private final Minecraft minecraft;

        /**
         * This context is built from the client alone, while the game's constructor takes the
         * dispatcher, item renderers, models, resources and font directly.
         */
        public Context(Minecraft minecraft) {
            this.minecraft = minecraft;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() {
            return minecraft.getEntityRenderDispatcher();
        }

        public ItemRenderer getItemRenderer() {
            return minecraft.getItemRenderer();
        }

        public ItemInHandRenderer getItemInHandRenderer() {
            return minecraft.getEntityRenderDispatcher().getItemInHandRenderer();
        }

        public EntityModelSet getModelSet() {
            return minecraft.getEntityModels();
        }

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return getModelSet().bakeLayer(layer);
        }
    }
}
