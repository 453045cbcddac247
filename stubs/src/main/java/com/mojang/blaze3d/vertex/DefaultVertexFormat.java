// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {

    public static final VertexFormat BLOCK = new VertexFormat("block");
}
