// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when a player tames an animal; cancelling it prevents the taming. */
public class AnimalTameEvent extends Event implements ICancellableEvent {

    private final Player tamer;

    /**
     * No animal is held here, while NeoForge's event also gives the tamed animal through
     * getAnimal.
     */
    public AnimalTameEvent(Player tamer) {
        this.tamer = tamer;
    }

    public Player getTamer() {
        return tamer;
    }
}
