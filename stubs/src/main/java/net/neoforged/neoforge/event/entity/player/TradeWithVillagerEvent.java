// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;

/** Posted when a player completes a trade with a villager. */
public class TradeWithVillagerEvent extends PlayerEvent {

    private final AbstractVillager villager;

    public TradeWithVillagerEvent(Player player, AbstractVillager villager) {
        super(player);
        this.villager = villager;
    }

    public AbstractVillager getAbstractVillager() {
        return villager;
    }
}
