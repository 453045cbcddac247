// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

/** Posted when a player gets out of bed. */
public class PlayerWakeUpEvent extends PlayerEvent {

    private final boolean wakeImmediately;

    public PlayerWakeUpEvent(Player player, boolean wakeImmediately) {
        super(player);
        this.wakeImmediately = wakeImmediately;
    }

    /** True when the player woke at once (not because the night passed). */
    public boolean wakeImmediately() {
        return wakeImmediately;
    }
}
