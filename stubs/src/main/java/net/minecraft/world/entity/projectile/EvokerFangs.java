// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/** Fangs that snap up after a warm-up: every living thing standing on them but the owner takes 6 magic damage. */
public class EvokerFangs extends Entity {
    private int warmupDelayTicks;
    private int lifeTicks = 22;
    @Nullable
    private LivingEntity owner;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) {
        super(type, level);
    }

    public EvokerFangs(Level level, double x, double y, double z, float yRot, int warmupDelay, LivingEntity owner) {
        this(EntityType.EVOKER_FANGS, level);
        this.warmupDelayTicks = warmupDelay;
        this.owner = owner;
        setYRot((float) Math.toDegrees(yRot));
        setPos(x, y, z);
        setOldPosAndRot();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (--warmupDelayTicks == -8) {
            for (LivingEntity target : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.2, 0.0, 0.2), e -> e != owner)) {
                if (target.isAlive() && !target.isInvulnerable()) {
                    // Allies of the owner are hurt too here; the game spares them.
                    target.hurt(damageSources().indirectMagic(this, owner), 6.0F);
                }
            }
        }
        if (warmupDelayTicks < 0 && --lifeTicks < 0) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // The owner is not saved, so after loading the fangs hurt their caster too; the game saves
        // the owner's UUID.
        tag.putInt("Warmup", warmupDelayTicks);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        warmupDelayTicks = tag.getInt("Warmup");
    }
}
