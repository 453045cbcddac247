// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The creeper. It swells while its swell direction is positive (or once ignited) and explodes
 * after 30 ticks of swelling (radius 3), taking itself out.
 */
public class Creeper extends Monster {
    private static final int MAX_SWELL = 30;
    private int swell;
    private int swellDir = -1;
    private boolean ignited;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    public void setSwellDir(int swellDir) {
        this.swellDir = swellDir;
    }

    public void ignite() {
        ignited = true;
    }

    @Override
    public void tick() {
        if (isAlive() && !level().isClientSide) {
            if (ignited) swellDir = 1;
            swell = Math.max(0, swell + swellDir);
            if (swell >= MAX_SWELL) {
                // A charged creeper does not double the radius here, and no cloud of its potion
                // effects is left behind, unlike the game.
                level().explode(this, getX(), getY(), getZ(), 3.0F, Level.ExplosionInteraction.MOB);
                discard();
                return;
            }
        }
        super.tick();
    }
}
