// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

/** Key codes and the key a mapping is bound to. */
public class InputConstants {

    public static final int KEY_1 = GLFW.GLFW_KEY_1;

    public enum Type {
        /**
         * The game's Type also has SCANCODE.
         */
        KEYSYM, MOUSE
    }

    /** A keyboard key or mouse button by its GLFW code. */
    public static final class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }
    }
}
