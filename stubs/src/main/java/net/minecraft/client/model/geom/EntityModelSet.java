// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.ElytraModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

/**
 * The layer definitions by location (the game's own layers the mod bakes, and those mods
 * register); baking one gives a fresh part tree.
 */
public class EntityModelSet {

    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    public EntityModelSet() {
        roots.put(ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        roots.put(ModelLayers.PLAYER_SLIM, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
        roots.put(ModelLayers.PLAYER_INNER_ARMOR,
                LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(0.5F), 0.0F), 64, 32));
        roots.put(ModelLayers.PLAYER_OUTER_ARMOR,
                LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1.0F), 0.0F), 64, 32));
        roots.put(ModelLayers.ELYTRA, ElytraModel.createLayer());
        // These two layers bake to a root with no children, so getChild on them throws, while the
        // game's layers hold the whole horse and spider.
        roots.put(ModelLayers.SKELETON_HORSE, LayerDefinition.create(new MeshDefinition(), 64, 64));
        roots.put(ModelLayers.SPIDER, LayerDefinition.create(new MeshDefinition(), 64, 32));
    }

    /** For the host: the layers mods registered. */
    public void addLayers(Map<ModelLayerLocation, Supplier<LayerDefinition>> layers) {
        layers.forEach((location, definition) -> roots.put(location, definition.get()));
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.bakeRoot();
    }
}
