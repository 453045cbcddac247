// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package com.mojang.blaze3d.vertex;

/** The layout of a vertex (named only; nothing is uploaded). */
public class VertexFormat {

    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        /**
         * The game's Mode also has strip, fan and debug kinds.
         */
        LINES, TRIANGLES, QUADS
    }
}
