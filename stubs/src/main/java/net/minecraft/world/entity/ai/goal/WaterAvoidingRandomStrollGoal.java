// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;

/** Now and then (one tick in 120) walks to a random spot within ten blocks, unless in water. */
public class WaterAvoidingRandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speedModifier;

    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Gives up in water or while targeting; the game's goal ignores the target and heads for
        // land from water.
        return mob.getTarget() == null && !mob.isInWater() && mob.getRandom().nextInt(120) == 0;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        double x = mob.getX() + (mob.getRandom().nextDouble() - 0.5) * 20.0;
        double z = mob.getZ() + (mob.getRandom().nextDouble() - 0.5) * 20.0;
        mob.getNavigation().moveTo(x, mob.getY(), z, speedModifier);
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }
}
