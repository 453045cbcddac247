// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;

/** Events about the client's baked models. */
public class ModelEvent extends Event {

    /** Mod-bus event: mods name extra models to load that no block or item uses directly. */
    public static class RegisterAdditional extends ModelEvent {
        private final List<ModelResourceLocation> models = new ArrayList<>();

        public void register(ModelResourceLocation model) {
            // Only collects the name; NeoForge also loads and bakes the model.
            models.add(model);
        }
    }
}
