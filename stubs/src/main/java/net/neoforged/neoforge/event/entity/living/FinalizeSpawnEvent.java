// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.Event;

/** Posted when a mob is about to be finished and added by a spawn; it may be called off. */
public class FinalizeSpawnEvent extends Event {

    private final Mob mob;
    private final ServerLevelAccessor level;
    private final MobSpawnType spawnType;
    /**
     * Only spawn cancelling is offered here, while NeoForge's event is also cancellable, which
     * skips finalizeSpawn but still adds the mob.
     */
    private boolean spawnCancelled;

    public FinalizeSpawnEvent(Mob mob, ServerLevelAccessor level, MobSpawnType spawnType) {
        this.mob = mob;
        this.level = level;
        this.spawnType = spawnType;
    }

    public Mob getEntity() {
        return mob;
    }

    public ServerLevelAccessor getLevel() {
        return level;
    }

    public MobSpawnType getSpawnType() {
        return spawnType;
    }

    public void setSpawnCancelled(boolean cancel) {
        this.spawnCancelled = cancel;
    }

    public boolean isSpawnCancelled() {
        return spawnCancelled;
    }
}
