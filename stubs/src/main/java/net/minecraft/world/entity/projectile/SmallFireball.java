// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A blaze's small fireball. */
public abstract class SmallFireball extends AbstractHurtingProjectile {
    /**
     * Abstract in this stub; the game's class is not.
     */
    protected SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }
}
