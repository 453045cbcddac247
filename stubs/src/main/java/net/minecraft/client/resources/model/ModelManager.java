// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The baked models and the atlases. The stand-in reads no model files: every model has no display
 * placement, and a block's or item's particle sprite is named after it (minecraft:stone gives
 * minecraft:block/stone), as the game's own models mostly are.
 */
public class ModelManager {

    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();

    public BakedModel getModel(ModelResourceLocation location) {
        return model(getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(location.id()));
    }

    public BakedModel getBlockModel(BlockState state) {
        ResourceLocation block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return model(getAtlas(TextureAtlas.LOCATION_BLOCKS)
                .getSprite(ResourceLocation.fromNamespaceAndPath(block.getNamespace(), "block/" + block.getPath())));
    }

    public BakedModel getItemModel(ItemStack stack) {
        ResourceLocation item = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return model(getAtlas(TextureAtlas.LOCATION_BLOCKS)
                .getSprite(ResourceLocation.fromNamespaceAndPath(item.getNamespace(), "item/" + item.getPath())));
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        return atlases.computeIfAbsent(location, l -> new TextureAtlas());
    }

    private static BakedModel model(TextureAtlasSprite particle) {
        return new BakedModel() {
            @Override
            public ItemTransforms getTransforms() {
                return ItemTransforms.NO_TRANSFORMS;
            }

            @Override
            public TextureAtlasSprite getParticleIcon() {
                return particle;
            }
        };
    }
}
