// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

/** Mod-bus event: mods add their key mappings. */
public class RegisterKeyMappingsEvent extends Event {

    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping key) {
        // The mapping is only listed here, whereas NeoForge adds it to the game options' key
        // mappings.
        mappings.add(key);
    }

    /** For the host: the mappings registered, in order. */
    public List<KeyMapping> getMappings() {
        return mappings;
    }
}
