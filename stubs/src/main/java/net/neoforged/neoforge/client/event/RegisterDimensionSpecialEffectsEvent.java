// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

/** Mod-bus event: mods add sky and fog effects that dimension types name. */
public class RegisterDimensionSpecialEffectsEvent extends Event {

    private final Map<ResourceLocation, DimensionSpecialEffects> effects = new HashMap<>();

    public void register(ResourceLocation id, DimensionSpecialEffects effect) {
        // Only stored; NeoForge makes dimension types naming the id use it.
        effects.put(id, effect);
    }
}
