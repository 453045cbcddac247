// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

/** One trade a merchant offers: what it costs, what it gives, and how many times it may be made. */
public class MerchantOffer {
    private final ItemStack cost;
    private final ItemStack result;
    private final int maxUses;
    private int uses;

    public MerchantOffer(ItemStack cost, ItemStack result, int maxUses) {
        this.cost = cost;
        this.result = result;
        this.maxUses = maxUses;
    }

    public ItemStack assemble() {
        return result.copy();
    }

    public void increaseUses() {
        uses++;
    }

    /** Whether the payment covers the cost (the same item, as many or more) while the offer lasts. */
    public boolean satisfiedBy(ItemStack payment) {
        // Here one stack must match item and components exactly; the game takes two payments and
        // adjusts counts for demand and discounts.
        return uses < maxUses && ItemStack.isSameItemSameComponents(payment, cost) && payment.getCount() >= cost.getCount();
    }

    /** Takes the cost out of the payment; false when it does not cover it. */
    public boolean take(ItemStack payment) {
        if (!satisfiedBy(payment)) return false;
        payment.shrink(cost.getCount());
        return true;
    }
}
