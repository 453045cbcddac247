// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import org.jetbrains.annotations.Nullable;

/** An event about one living entity. */
public class LivingEvent extends Event {

    private final LivingEntity entity;

    public LivingEvent(LivingEntity entity) {
        this.entity = entity;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    /** Posted when a living entity jumps. */
    public static class LivingJumpEvent extends LivingEvent {
        public LivingJumpEvent(LivingEntity entity) {
            super(entity);
        }
    }

    /**
     * Asks how visible an entity is to another that looks for it; listeners multiply the
     * visibility, and the game reads the product back.
     */
    public static class LivingVisibilityEvent extends LivingEvent {
        @Nullable
        private final Entity lookingEntity;
        private double visibilityModifier;

        public LivingVisibilityEvent(LivingEntity entity, @Nullable Entity lookingEntity, double visibilityModifier) {
            super(entity);
            this.lookingEntity = lookingEntity;
            this.visibilityModifier = visibilityModifier;
        }

        public void modifyVisibility(double factor) {
            visibilityModifier *= factor;
        }

        public double getVisibilityModifier() {
            return visibilityModifier;
        }

        @Nullable
        public Entity getLookingEntity() {
            return lookingEntity;
        }
    }
}
