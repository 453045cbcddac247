// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;
import org.jetbrains.annotations.Nullable;

/** Posted when a mob is about to change its target; cancelling it keeps the old one. */
public class LivingChangeTargetEvent extends LivingEvent implements ICancellableEvent {

    @Nullable
    private LivingEntity newTarget;

    /**
     * No target type or original target is kept here, while NeoForge's event has getTargetType and
     * getOriginalAboutToBeSetTarget.
     */
    public LivingChangeTargetEvent(LivingEntity entity, @Nullable LivingEntity newTarget) {
        super(entity);
        this.newTarget = newTarget;
    }

    @Nullable
    public LivingEntity getNewAboutToBeSetTarget() {
        return newTarget;
    }

    public void setNewAboutToBeSetTarget(@Nullable LivingEntity newTarget) {
        this.newTarget = newTarget;
    }
}
