// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** An item worn in an equipment slot (a right-click puts it on). */
public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    /**
     * Puts the held stack on and gives back what was worn there (for the hand); fails if the same
     * thing is already worn.
     */
    default InteractionResultHolder<ItemStack> swapWithEquipmentSlot(Item item, Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        EquipmentSlot slot = getEquipmentSlot();
        ItemStack worn = player.getItemBySlot(slot);
        // Only a matching stack blocks the swap here; the game also refuses while the worn piece
        // has the binding curse, outside creative.
        if (ItemStack.isSameItemSameComponents(held, worn)) return InteractionResultHolder.fail(held);
        ItemStack back = worn.isEmpty() ? ItemStack.EMPTY : worn.copy();
        if (!level.isClientSide) player.setItemSlot(slot, held.copy());
        return InteractionResultHolder.sidedSuccess(back, level.isClientSide);
    }
}
