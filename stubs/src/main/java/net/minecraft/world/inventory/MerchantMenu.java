// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import org.jetbrains.annotations.Nullable;

/**
 * A merchant's menu: two payment slots, the result slot, then the player's inventory (the rest,
 * then the hotbar). The first offer the payment covers fills the result; taking it pays and makes
 * the trade. Closed, the payment goes back to the player.
 */
public class MerchantMenu extends AbstractContainerMenu {
    private static final int RESULT = 2;

    @Nullable
    private final AbstractVillager trader;
    @Nullable
    private MerchantOffer active;
    private final SimpleContainer container = new SimpleContainer(3) {
        @Override
        public void setItem(int slot, ItemStack stack) {
            super.setItem(slot, stack);
            if (slot != RESULT) updateResult();
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            ItemStack out = super.removeItem(slot, amount);
            if (slot != RESULT) updateResult();
            return out;
        }
    };

    /** The client's copy: its slots follow the server's. */
    public MerchantMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null);
    }

    public MerchantMenu(int containerId, Inventory inventory, @Nullable AbstractVillager trader) {
        super(MenuType.MERCHANT, containerId);
        this.trader = trader;
        addSlot(new Slot(container, 0, 136, 37));
        addSlot(new Slot(container, 1, 162, 37));
        addSlot(new Slot(container, RESULT, 220, 37) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                pay();
            }
        });
        for (int i = 0; i < 36; i++) addSlot(new Slot(inventory, i < 27 ? i + 9 : i - 27, 0, 0));
    }

    private void updateResult() {
        active = null;
        if (trader != null) {
            for (MerchantOffer offer : trader.getOffers()) {
                // Only the first payment slot is matched and paid from; the game's merchant menu
                // matches offers against both payment slots.
                if (offer.satisfiedBy(container.getItem(0))) {
                    active = offer;
                    break;
                }
            }
        }
        container.setItem(RESULT, active == null ? ItemStack.EMPTY : active.assemble());
    }

    /** The result was taken: the offer's cost comes out of the payment and the merchant hears of the trade. */
    private void pay() {
        MerchantOffer offer = active;
        if (offer != null && trader != null && offer.take(container.getItem(0))) trader.notifyTrade(offer);
        updateResult();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicks move nothing here; the game's merchant menu moves stacks between the
        // payment, result and inventory slots.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return trader == null || trader.isAlive() && trader.getTradingPlayer() == player;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (trader == null) return;
        trader.setTradingPlayer(null);
        for (int i = 0; i < RESULT; i++) {
            ItemStack left = container.removeItemNoUpdate(i);
            if (!left.isEmpty() && !player.getInventory().add(left)) player.drop(left, false);
        }
    }
}
