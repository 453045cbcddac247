// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

/**
 * A named way of drawing (shader, texture, blending). The stand-in keeps the name; the factory
 * methods give one shared instance per name and texture.
 */
public class RenderType extends RenderStateShard {

    private static final Map<String, RenderType> SHARED = new ConcurrentHashMap<>();

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        // The name carries the state's shard names, and the format, mode and flags are dropped;
        // the game's type keeps only the given name and holds the state.
        return new RenderType(name + state, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {});
    }

    private static RenderType shared(String name, ResourceLocation texture) {
        String key = texture == null ? name : name + "[" + texture + "]";
        // Every shared type gets the block vertex format and quads; in the game, entity types use
        // the entity format and lines draw in line mode.
        return SHARED.computeIfAbsent(key, k -> new RenderType(k, DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
                1536, false, false, () -> {}, () -> {}));
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return shared("entity_cutout", texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return shared("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return shared("entity_translucent", texture);
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return shared("entity_translucent_cull", texture);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return shared("entity_translucent_emissive", texture);
    }

    public static RenderType armorCutoutNoCull(ResourceLocation texture) {
        return shared("armor_cutout_no_cull", texture);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return shared("eyes", texture);
    }

    public static RenderType beaconBeam(ResourceLocation texture, boolean translucent) {
        return shared(translucent ? "beacon_beam_translucent" : "beacon_beam", texture);
    }

    public static RenderType energySwirl(ResourceLocation texture, float u, float v) {
        // u and v are ignored; in the game they offset the texture.
        return shared("energy_swirl", texture);
    }

    public static RenderType armorEntityGlint() {
        return shared("armor_entity_glint", null);
    }

    public static RenderType lightning() {
        return shared("lightning", null);
    }

    public static RenderType lines() {
        return shared("lines", null);
    }

    /** The pieces of state a render type is made of. */
    public static final class CompositeState {
        private final List<RenderStateShard> shards;

        private CompositeState(List<RenderStateShard> shards) {
            this.shards = shards;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return shards.toString();
        }

        public static final class CompositeStateBuilder {
            private final List<RenderStateShard> shards = new ArrayList<>();

            private CompositeStateBuilder with(RenderStateShard shard) {
                shards.add(shard);
                return this;
            }

            public CompositeStateBuilder setShaderState(RenderStateShard shard) {
                return with(shard);
            }

            public CompositeStateBuilder setTextureState(RenderStateShard shard) {
                return with(shard);
            }

            public CompositeStateBuilder setTransparencyState(RenderStateShard shard) {
                return with(shard);
            }

            public CompositeStateBuilder setWriteMaskState(RenderStateShard shard) {
                return with(shard);
            }

            public CompositeStateBuilder setCullState(RenderStateShard shard) {
                return with(shard);
            }

            public CompositeState createCompositeState(boolean outline) {
                // outline is ignored; in the game it decides whether the type also draws into the
                // outline buffer.
                return new CompositeState(List.copyOf(shards));
            }
        }
    }
}
