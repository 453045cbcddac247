// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.fml.config;

/** A mod's config file. */
public class ModConfig {

    /** Where a config applies: COMMON is read on both sides. */
    public enum Type {
        /**
         * Only COMMON here; NeoForge also has CLIENT and SERVER.
         */
        COMMON
    }
}
