// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.npc;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;
import org.jetbrains.annotations.Nullable;

/** A mob that trades: its offers, and the player trading with it (one at a time). */
public abstract class AbstractVillager extends AgeableMob {
    private final List<MerchantOffer> offers = new ArrayList<>();
    @Nullable
    private Player tradingPlayer;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    /**
     * The offers start empty and nothing here ever fills them, unlike the game, which fills them
     * through updateTrades on the first call.
     */
    public List<MerchantOffer> getOffers() {
        return offers;
    }

    @Nullable
    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    public void setTradingPlayer(@Nullable Player player) {
        this.tradingPlayer = player;
    }

    public boolean isTrading() {
        return tradingPlayer != null;
    }

    /** Opens the merchant menu over this mob's offers for the player. */
    public void openTradingScreen(Player player, Component title) {
        // Only the menu is opened; the game also sends the offers to the player's client once the
        // menu opens.
        if (player instanceof ServerPlayer sp) sp.openMenu(new SimpleMenuProvider((id, inventory, p) -> new MerchantMenu(id, inventory, this), title));
    }

    /** A trade was made: the offer counts a use and TradeWithVillagerEvent is posted. */
    public void notifyTrade(MerchantOffer offer) {
        // Unlike the game, the trade gives no trade experience and plays no sound; it only counts
        // the use and posts the event.
        offer.increaseUses();
        if (tradingPlayer != null) NeoForge.EVENT_BUS.post(new TradeWithVillagerEvent(tradingPlayer, this));
    }
}
