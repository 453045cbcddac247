// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.common;

/** A config spec: the settings its builder defined (the mod defines none). */
public class ModConfigSpec {

    public static class Builder {
        /**
         * The spec built here is always empty, whereas NeoForge's spec holds each value its
         * builder defined.
         */
        public ModConfigSpec build() {
            return new ModConfigSpec();
        }
    }
}
