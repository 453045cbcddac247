// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

/** Mod-bus event: mods add HUD layers, drawn in the order registered. */
public class RegisterGuiLayersEvent extends Event {

    private final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        layers.put(id, layer);
    }

    /** For the host: the layers, bottom to top. */
    public Map<ResourceLocation, LayeredDraw.Layer> getLayers() {
        return layers;
    }
}
