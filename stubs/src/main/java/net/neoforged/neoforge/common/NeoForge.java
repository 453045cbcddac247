// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** Holds the game bus, on which gameplay events are posted. */
public final class NeoForge {

    private NeoForge() {}

    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
