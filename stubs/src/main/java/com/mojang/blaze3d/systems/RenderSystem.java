// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package com.mojang.blaze3d.systems;

/** Render state; the stand-in keeps the fog range the mod reads and restores, and draws nothing. */
public class RenderSystem {

    private static float shaderFogStart = 0.0F;
    private static float shaderFogEnd = 1.0F;

    /**
     * Empty, as is depthMask, while the game changes the depth state it draws with.
     */
    public static void enableDepthTest() {
    }

    public static void depthMask(boolean write) {
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static void setShaderFogStart(float start) {
        shaderFogStart = start;
    }

    public static void setShaderFogEnd(float end) {
        shaderFogEnd = end;
    }
}
