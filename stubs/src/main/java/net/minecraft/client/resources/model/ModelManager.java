// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.resources.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The baked models and the atlases. The stand-in reads no model files, except to see whether an
 * item's model has the parent "builtin/entity": every model has no display placement, and a block's or item's particle sprite is named after it (minecraft:stone gives
 * minecraft:block/stone), as the game's own models mostly are.
 */
public class ModelManager {

    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final Map<ResourceLocation, Boolean> builtinEntity = new HashMap<>();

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
        BakedModel model = model(getAtlas(TextureAtlas.LOCATION_BLOCKS)
                .getSprite(ResourceLocation.fromNamespaceAndPath(item.getNamespace(), "item/" + item.getPath())));
        return builtinEntity.computeIfAbsent(item, ModelManager::hasBuiltinParent) ? new BakedModel() {
            @Override
            public ItemTransforms getTransforms() {
                return model.getTransforms();
            }

            @Override
            public TextureAtlasSprite getParticleIcon() {
                return model.getParticleIcon();
            }

            @Override
            public boolean isCustomRenderer() {
                return true;
            }
        } : model;
    }

    /** Whether models/item/<path>.json names "builtin/entity" as its parent. */
    private static boolean hasBuiltinParent(ResourceLocation item) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(item.getNamespace(), "models/item/" + item.getPath() + ".json");
        try (InputStream in = new ResourceManager("assets").open(file)) {
            JsonElement parent = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().get("parent");
            // Only the direct parent is checked, so a model whose parent in turn names
            // builtin/entity is not a custom renderer here, while the game follows the whole
            // parent chain.
            return parent != null && parent.getAsString().equals("builtin/entity");
        } catch (IOException e) {
            // A missing or unreadable file gives an ordinary model here, while the game falls back
            // to its missing model.
            return false;
        }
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
