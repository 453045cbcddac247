// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** An experience orb. */
public abstract class ExperienceOrb extends Entity {
    /**
     * Abstract in this stub; the game's ExperienceOrb is a concrete class that can be created
     * directly.
     */
    protected ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }
}
