package com.galriria.supesmod.client;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Key mappings for the five ability slots and the power switch. They are created once at class
 * load and handed to the game when the key-mapping event fires.
 */
public final class GalririaKeybinds {
    // The mod's own category, so the controls screen groups the power keys together.
    public static final String CATEGORY = "key.categories.galriria";

    private GalririaKeybinds() {
    }

    // Default keys for the ability slots: Z, X, C, V, B.
    private static final int[] DEFAULT_KEYS = {
            GLFW.GLFW_KEY_Z,
            GLFW.GLFW_KEY_X,
            GLFW.GLFW_KEY_C,
            GLFW.GLFW_KEY_V,
            GLFW.GLFW_KEY_B,
    };

    // Built up front and registered in onRegisterKeyMappings.
    private static final KeyMapping[] ABILITIES = new KeyMapping[5];

    private static final KeyMapping SWITCH_POWER = new KeyMapping(
            "key.galriria.switch_power", GLFW.GLFW_KEY_N, CATEGORY);

    static {
        for (int i = 0; i < ABILITIES.length; i++) {
            // Translation keys count from 1, so slot 0 is "key.galriria.ability_1". DEFAULT_KEYS must
            // have at least as many entries as ABILITIES.
            ABILITIES[i] = new KeyMapping("key.galriria.ability_" + (i + 1), DEFAULT_KEYS[i], CATEGORY);
        }
    }

    /** The key mapping for the given ability slot. */
    public static KeyMapping get(int slot) {
        // The slot must be in 0..count()-1. Any other value throws ArrayIndexOutOfBoundsException.
        return ABILITIES[slot];
    }

    /** The key for switching the active power. */
    public static KeyMapping switchPower() {
        return SWITCH_POWER;
    }

    public static int count() {
        return ABILITIES.length;
    }

    /**
     * Only mappings registered here show up in the controls screen and receive key state.
     */
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        for (KeyMapping key : ABILITIES)
            event.register(key);
        event.register(SWITCH_POWER);
    }
}
