// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** Facts about the running program. The stand-in host is a client with its integrated server. */
public final class FMLEnvironment {

    private FMLEnvironment() {}

    /**
     * Always CLIENT here; NeoForge sets it from how the game launched.
     */
    public static final Dist dist = Dist.CLIENT;
}
