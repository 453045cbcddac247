// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import org.jetbrains.annotations.Nullable;

/** Posted when two animals breed; the player who fed them caused it, if any. */
public class BabyEntitySpawnEvent extends Event implements ICancellableEvent {

    @Nullable
    private final Player causedByPlayer;

    /**
     * Only the player is held here, while NeoForge also gives both parents and a child that
     * listeners may replace.
     */
    public BabyEntitySpawnEvent(@Nullable Player causedByPlayer) {
        this.causedByPlayer = causedByPlayer;
    }

    @Nullable
    public Player getCausedByPlayer() {
        return causedByPlayer;
    }
}
