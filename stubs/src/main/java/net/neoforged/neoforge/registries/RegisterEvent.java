// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

/** Mod-bus event, posted once per registry: the moment mods add their entries to it. */
public class RegisterEvent extends Event {

    /**
     * This stub only hands out the key and the registry; NeoForge's event also has register
     * methods that add entries to the registry by its key.
     */
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    public Registry<?> getRegistry() {
        return registry;
    }

    /** Registries whose entries others are built from: posted first, in this order. */
    private static final List<String> FIRST = List.of("sound_event", "mob_effect", "attribute",
            "data_component_type", "armor_material", "block", "entity_type", "item");

    /**
     * For the host: posts the event on the mod bus once for every registry the game and NeoForge
     * have, those in FIRST first, then the others in the order they were made.
     */
    public static void postAll(IEventBus modBus) {
        NeoForgeRegistries.ATTACHMENT_TYPES.key();
        List<Registry<?>> order = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(order::add);
        order.sort(Comparator.comparingInt(r -> {
            int i = FIRST.indexOf(r.key().location().getPath());
            return i < 0 ? FIRST.size() : i;
        }));
        for (Registry<?> registry : order) {
            modBus.post(new RegisterEvent(registry.key(), registry));
        }
    }
}
