// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Lit TNT. */
public abstract class PrimedTnt extends Entity {
    /**
     * Abstract here, though the game's primed TNT is a concrete class that can be created.
     */
    protected PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }
}
