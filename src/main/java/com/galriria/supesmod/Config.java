/*
 * SPEC is built from BUILDER when the class loads, and no entries are defined first, so it is
 * empty. The private constructor leaves SPEC as the class's only use.
 */
package com.galriria.supesmod;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The COMMON config that {@link Galriria} registers. It holds no settings: the mod's settings are
 * saved with the world ({@code power/GalririaSettings}) and changed by command.
 */
public final class Config {

    private Config() {}

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec SPEC = BUILDER.build();
}
