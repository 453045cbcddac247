// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.client.event;

public class InputEvent {
    public static class InteractionKeyMappingTriggered {
    }
    public static class MouseButton {
        public static class Pre {
        }
    }
    public static class MouseScrollingEvent {
    }
}
