// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out a vertex buffer per render type. */
@FunctionalInterface
public interface MultiBufferSource {

    VertexConsumer getBuffer(RenderType type);

    /** The game's batching source. The stand-in renders nothing, so every buffer discards what it is given. */
    class BufferSource implements MultiBufferSource {

        private static final VertexConsumer DISCARD = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        };

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return DISCARD;
        }

        /**
         * Draws nothing here; the game uploads and draws the buffered vertices.
         */
        public void endBatch() {
        }

        public void endBatch(RenderType type) {
        }
    }
}
