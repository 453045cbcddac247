// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Per-item model properties: named numbers an item model's overrides choose by. */
public class ItemProperties {

    private static final Map<Item, Map<ResourceLocation, ClampedItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        // Values are only stored here, while the game's getProperty hands them to item models.
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(name, property);
    }
}
