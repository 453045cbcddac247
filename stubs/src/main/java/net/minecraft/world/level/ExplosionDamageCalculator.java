// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

/** How much an explosion hurts an entity: up to twice its radius in hearts at the centre, none at twice the radius away. */
public class ExplosionDamageCalculator {
    /**
     * The game also weighs how exposed the entity is.
     */
    public float getEntityDamageAmount(Explosion explosion, Entity entity) {
        double reach = explosion.radius() * 2.0;
        double near = 1.0 - Math.sqrt(entity.distanceToSqr(explosion.center())) / reach;
        return near <= 0 ? 0.0F : (float) (near * reach * 2.0 + 1.0);
    }
}
