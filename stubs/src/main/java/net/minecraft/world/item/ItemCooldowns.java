// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** A player's item cooldowns: an item can't be used again until its cooldown has run out. */
public class ItemCooldowns {
    private final Map<Item, Integer> ends = new HashMap<>();
    private int tickCount;

    public void addCooldown(Item item, int ticks) {
        ends.put(item, tickCount + ticks);
    }

    public boolean isOnCooldown(Item item) {
        Integer end = ends.get(item);
        return end != null && end > tickCount;
    }

    /** One tick passes; ended cooldowns are dropped. */
    public void tick() {
        tickCount++;
        ends.values().removeIf(end -> end <= tickCount);
    }
}
