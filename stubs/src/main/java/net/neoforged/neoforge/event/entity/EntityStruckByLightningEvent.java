// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when lightning strikes an entity; cancelling it spares the entity. */
public class EntityStruckByLightningEvent extends Event implements ICancellableEvent {

    private final Entity entity;

    /**
     * Carries no bolt, while NeoForge's event also gives the LightningBolt through getLightning.
     */
    public EntityStruckByLightningEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
