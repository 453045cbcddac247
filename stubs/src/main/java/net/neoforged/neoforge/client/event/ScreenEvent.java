// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
    public static class Init {
        public static class Post {
        }
    }
    public static class Opening {
    }
    public static class Render {
        public static class Post {
        }
        public static class Pre {
        }
    }
}
