// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.ResourceLocation;

/**
 * A named region of an atlas. The stand-in has no atlas packing, so every sprite spans the whole
 * atlas: u and v run from 0 to 1.
 */
public class TextureAtlasSprite {

    private final SpriteContents contents;
    private final float u0 = 0.0F;
    private final float u1 = 1.0F;
    private final float v0 = 0.0F;
    private final float v1 = 1.0F;

    public TextureAtlasSprite(ResourceLocation name) {
        this.contents = new SpriteContents(name);
    }

    public SpriteContents contents() {
        return contents;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    /** The u at a fraction (0 to 1) across the sprite. */
    public float getU(float fraction) {
        return u0 + (u1 - u0) * fraction;
    }

    public float getV(float fraction) {
        return v0 + (v1 - v0) * fraction;
    }

    /** A consumer whose uvs are taken as within this sprite; with the sprite spanning the atlas it is the same consumer. */
    public VertexConsumer wrap(VertexConsumer consumer) {
        return consumer;
    }
}
