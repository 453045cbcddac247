// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.ai.goal.target;

import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.jetbrains.annotations.Nullable;

/**
 * About once every randomInterval ticks, targets the nearest entity of the class within follow
 * range (shortened by how visible it is) that passes the filter (and that the mob sees, if it must).
 */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    private final Class<T> targetType;
    private final int randomInterval;
    @Nullable
    private final Predicate<LivingEntity> selector;
    @Nullable
    private LivingEntity found;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    /**
     * mustReach is ignored; with it set, the game's goal also skips targets it cannot find a path
     * to.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach,
            @Nullable Predicate<LivingEntity> selector) {
        super(mob, mustSee);
        this.targetType = targetType;
        this.randomInterval = randomInterval;
        this.selector = selector;
    }

    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        found = null;
        double best = range * range;
        for (T e : mob.level().getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range, 4.0, range), e -> e != mob)) {
            if (!e.isAlive() || !mob.canAttack(e) || selector != null && !selector.test(e)) continue;
            if (mustSee && !mob.hasLineOfSight(e)) continue;
            double d = mob.distanceToSqr(e);
            double seen = Math.max(range * e.getVisibilityPercent(mob), 2.0);
            if (d < best && d <= seen * seen) {
                best = d;
                found = e;
            }
        }
        return found != null;
    }

    @Override
    public void start() {
        mob.setTarget(found);
    }
}
