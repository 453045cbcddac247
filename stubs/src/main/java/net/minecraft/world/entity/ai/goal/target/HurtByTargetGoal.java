// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Targets whatever last hurt the mob; with alert-others, mobs of its class nearby join in. */
public class HurtByTargetGoal extends TargetGoal {
    private int timestamp;
    private boolean alertOthers;

    public HurtByTargetGoal(PathfinderMob mob) {
        super(mob, true);
    }

    public HurtByTargetGoal setAlertOthers() {
        alertOthers = true;
        return this;
    }

    @Override
    public boolean canUse() {
        LivingEntity attacker = mob.getLastHurtByMob();
        return attacker != null && mob.getLastHurtByMobTimestamp() != timestamp && mob.canAttack(attacker);
    }

    @Override
    public void start() {
        LivingEntity attacker = mob.getLastHurtByMob();
        timestamp = mob.getLastHurtByMobTimestamp();
        mob.setTarget(attacker);
        if (alertOthers) {
            double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
            for (Mob other : mob.level().getEntitiesOfClass(mob.getClass(), mob.getBoundingBox().inflate(range, 10.0, range), m -> m != mob)) {
                if (other.getTarget() == null && !other.isAlliedTo(attacker)) other.setTarget(attacker);
            }
        }
    }
}
