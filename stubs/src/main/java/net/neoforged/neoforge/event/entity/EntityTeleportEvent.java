// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before an entity teleports; cancelling it keeps the entity where it is. */
public class EntityTeleportEvent extends Event implements ICancellableEvent {

    private final Entity entity;

    /**
     * No target position is held here, while NeoForge's event carries target coordinates that
     * listeners can read and change.
     */
    public EntityTeleportEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /** An enderman's (or shulker's) own teleport. */
    public static class EnderEntity extends EntityTeleportEvent {
        public EnderEntity(Entity entity) {
            super(entity);
        }
    }
}
