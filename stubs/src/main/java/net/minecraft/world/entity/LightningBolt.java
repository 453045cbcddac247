// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;
import org.jetbrains.annotations.Nullable;

/**
 * A lightning strike. On its first tick (unless it is only visual) it strikes every entity
 * within three blocks: each strike posts the struck-by-lightning event, and uncancelled the
 * entity's thunderHit burns and hurts it. It is gone after a few ticks.
 */
public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;
    @Nullable
    private ServerPlayer cause;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    public void setCause(@Nullable ServerPlayer cause) {
        this.cause = cause;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server)) return;
        // Only the strike is done here; the game's bolt also plays thunder, may set fire around it
        // and can flash again before it goes.
        if (life == 2 && !visualOnly) {
            for (Entity struck : server.getEntities(this, getBoundingBox().inflate(3.0, 6.0, 3.0), Entity::isAlive)) {
                if (!NeoForge.EVENT_BUS.post(new EntityStruckByLightningEvent(struck)).isCanceled()) {
                    struck.thunderHit(server, this);
                }
            }
        }
        if (--life < 0) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }
}
