// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The end crystal. */
public abstract class EndCrystal extends Entity {
    /**
     * Abstract here, though the game's end crystal is a concrete class that can be created.
     */
    protected EndCrystal(EntityType<? extends EndCrystal> type, Level level) {
        super(type, level);
    }
}
