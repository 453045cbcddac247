// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** One piece of render state, named; a render type is built from several. Nothing is applied in the stand-in. */
public abstract class RenderStateShard {

    protected static final RenderStateShard RENDERTYPE_BEACON_BEAM_SHADER = new Named("rendertype_beacon_beam_shader");
    protected static final RenderStateShard LIGHTNING_TRANSPARENCY = new Named("lightning_transparency");
    protected static final RenderStateShard COLOR_WRITE = new Named("color_write");
    protected static final RenderStateShard NO_CULL = new Named("no_cull");

    protected final String name;

    /**
     * The setup and clear actions are dropped; the game keeps them and runs them around each draw.
     */
    protected RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    private static final class Named extends RenderStateShard {
        Named(String name) {
            super(name, () -> {}, () -> {});
        }
    }

    /** Binds a texture. */
    public static class TextureStateShard extends RenderStateShard {
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture[" + texture + "]", () -> {}, () -> {});
        }
    }
}
