package com.galriria.supesmod.client.fx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Render types for the mod's glow effects: the vanilla {@code beacon_beam}
 * shader sampling a texture, lightning transparency, colour-only writes and
 * no culling.
 *
 * <p>The {@code RenderStateShard} builders are protected; this class extends
 * {@link RenderType} only to reach them and is never instantiated. The
 * per-texture render types are memoized.
 */
public class GalririaRenderTypes extends RenderType {
    private GalririaRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode,
                             int bufferSize, boolean affectsCrumbling, boolean sortOnUpload,
                             Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
        // Runs after super, so any attempt to construct this class fails.
        throw new UnsupportedOperationException("a key to the protected builders, not a render type");
    }

    /**
     * Memoized per texture, so repeated calls return the same RenderType and share one buffer.
     * Colour-only writes leave depth untouched, so overlapping glows do not hide one another.
     * Lightning transparency adds them together.
     */
    private static final
    Function<ResourceLocation, RenderType> GLOW = Util.memoize(texture -> create(
            "galriria_glow", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 1536, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RENDERTYPE_BEACON_BEAM_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                    .setTransparencyState(LIGHTNING_TRANSPARENCY)
                    .setWriteMaskState(COLOR_WRITE)
                    .setCullState(NO_CULL)
                    .createCompositeState(false)));

    /**
     * Glow render type for the given texture, shared per texture.
     */
    public static RenderType glow(ResourceLocation texture) {
        return GLOW.apply(texture);
    }
}
