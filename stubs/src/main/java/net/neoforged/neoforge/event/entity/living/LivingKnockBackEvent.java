// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before a living entity is knocked back; cancelling it prevents the knockback. */
public class LivingKnockBackEvent extends LivingEvent implements ICancellableEvent {

    /**
     * Carries no knockback strength or direction, unlike NeoForge's event, whose listeners can
     * read and change them.
     */
    public LivingKnockBackEvent(LivingEntity entity) {
        super(entity);
    }
}
