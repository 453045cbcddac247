// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

/** Posted when a living entity turns into another (a villager struck by lightning, ...). */
public class LivingConversionEvent extends LivingEvent {

    /**
     * There is no Pre subclass here, while NeoForge posts a cancellable Pre before the conversion
     * and Post after it.
     */
    public LivingConversionEvent(LivingEntity entity) {
        super(entity);
    }

    public static class Post extends LivingConversionEvent {
        private final LivingEntity outcome;

        public Post(LivingEntity entity, LivingEntity outcome) {
            super(entity);
            this.outcome = outcome;
        }

        public LivingEntity getOutcome() {
            return outcome;
        }
    }
}
