// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted when an entity mounts or dismounts another; cancelling it prevents the change. */
public class EntityMountEvent extends Event implements ICancellableEvent {

    private final Entity mounting;
    private final Entity beingMounted;
    /**
     * Readable only through isDismounting, while NeoForge's event also has isMounting and
     * getLevel.
     */
    private final boolean isMounting;

    public EntityMountEvent(Entity mounting, Entity beingMounted, boolean isMounting) {
        this.mounting = mounting;
        this.beingMounted = beingMounted;
        this.isMounting = isMounting;
    }

    public Entity getEntityMounting() {
        return mounting;
    }

    public Entity getEntityBeingMounted() {
        return beingMounted;
    }

    public boolean isDismounting() {
        return !isMounting;
    }
}
