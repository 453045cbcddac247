// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerInteractEvent {
    public static class EntityInteract {
    }
    public static class LeftClickBlock {
    }
    public static class LeftClickEmpty {
    }
    public static class RightClickBlock {
    }
    public static class RightClickEmpty {
    }
    public static class RightClickItem {
    }
}
