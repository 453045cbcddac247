// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.api.distmarker;

/** Which physical side a program runs as. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
