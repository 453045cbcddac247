// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.common;

public class Tags {
    public static class Biomes {
    }
    public static class Blocks {
    }
    public static class EntityTypes {
    }
}
