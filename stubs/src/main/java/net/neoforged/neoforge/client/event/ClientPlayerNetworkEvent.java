// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** The client's connection to a world. */
public class ClientPlayerNetworkEvent extends Event {

    /** Posted when the client leaves the world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
