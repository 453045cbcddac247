// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;

/**
 * The anvil's menu: the item worked on in slot 0, what goes onto it in slot 1, the result in slot
 * 2, then the player's 27 inventory slots and 9 hotbar slots. When the inputs change the server
 * posts AnvilUpdateEvent; the output a listener sets is the result, costing its experience levels
 * (a creative player pays none) and using up its count of the right-hand stack (all of it when
 * none is set); the event carries the name typed on the screen. With no listener's output, the
 * game's book merging gives the result (its repairs are not played). Closing the menu gives back
 * what is left in the inputs.
 */
public class AnvilMenu extends AbstractContainerMenu {
    private final SimpleContainer inputSlots = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            slotsChanged(this);
        }
    };
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    private final Player player;
    private long cost;
    private int repairItemCountCost;
    /** The name typed on the anvil's screen (null until one is). */
    private String itemName;

    public AnvilMenu(int containerId, Inventory inventory) {
        super(MenuType.ANVIL, containerId);
        this.player = inventory.player;
        addSlot(new Slot(inputSlots, 0, 27, 47));
        addSlot(new Slot(inputSlots, 1, 76, 47));
        addSlot(new Slot(resultSlots, 0, 134, 47) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean mayPickup(Player who) {
                return (who.getAbilities().instabuild || who.experienceLevel >= cost) && cost > 0;
            }

            @Override
            public void onTake(Player who, ItemStack stack) {
                if (!who.getAbilities().instabuild) who.giveExperienceLevels((int) -cost);
                ItemStack right = inputSlots.getItem(1);
                if (repairItemCountCost > 0 && right.getCount() > repairItemCountCost) right.shrink(repairItemCountCost);
                else right = ItemStack.EMPTY;
                // Taking the result here never damages the anvil block or plays a sound, as the
                // game's anvil does.
                inputSlots.setItem(0, ItemStack.EMPTY);
                inputSlots.setItem(1, right);
                super.onTake(who, stack);
            }
        });
        for (int i = 0; i < 27; i++) addSlot(new Slot(inventory, i + 9, 8 + i % 9 * 18, 84 + i / 9 * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + i * 18, 142));
    }

    @Override
    public void slotsChanged(Container container) {
        if (player.level().isClientSide) return;
        ItemStack left = inputSlots.getItem(0);
        ItemStack result = ItemStack.EMPTY;
        cost = 0;
        repairItemCountCost = 0;
        if (!left.isEmpty()) {
            // Base cost 0 here; the game passes the sum of both inputs' prior-work penalties.
            AnvilUpdateEvent event = new AnvilUpdateEvent(left, inputSlots.getItem(1), itemName, 0);
            if (!NeoForge.EVENT_BUS.post(event).isCanceled() && event.getOutput() != null && !event.getOutput().isEmpty()) {
                result = event.getOutput();
                cost = event.getCost();
                repairItemCountCost = event.getMaterialCost();
            } else if (!event.isCanceled()) {
                result = bookMerge(left, inputSlots.getItem(1));
            }
        }
        resultSlots.setItem(0, result);
    }

    /**
     * The game's book merging: each enchantment stored on an enchanted book that can go on the item
     * joins it (the same level twice makes the next, up to the most it has), costing half its anvil
     * cost a level, at least one; a name typed on the screen is given too, for a level more.
     */
    private ItemStack bookMerge(ItemStack left, ItemStack book) {
        ItemEnchantments stored = book.get(DataComponents.STORED_ENCHANTMENTS);
        if (!book.is(Items.ENCHANTED_BOOK) || stored == null) return ItemStack.EMPTY;
        ItemStack out = left.copyWithCount(1);
        EnchantmentHelper.updateEnchantments(out, levels -> {
            // The game also refuses clashing enchantments, charging a level each, adds the
            // prior-work penalty and raises it on the result; none of that happens here.
            for (Holder<Enchantment> enchantment : stored.keySet()) {
                if (!enchantment.value().canEnchant(left)) continue;
                int level = stored.getLevel(enchantment);
                int now = levels.getLevel(enchantment);
                level = Math.min(now == level ? level + 1 : Math.max(now, level), enchantment.value().definition().maxLevel());
                levels.set(enchantment, level);
                cost += (long) Math.max(1, enchantment.value().definition().anvilCost() / 2) * level;
            }
        });
        // A rename alone gives nothing here; the game renames with the right slot empty for a
        // level.
        if (cost == 0) return ItemStack.EMPTY;
        if (itemName != null && !itemName.isBlank() && !itemName.equals(left.getHoverName().getString())) {
            out.set(DataComponents.CUSTOM_NAME, Component.literal(itemName));
            cost++;
        }
        return out;
    }

    /** The result and the inputs go to the inventory (the result hotbar end first); the inventory's into the inputs, else across. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack moved = stack.copy();
        boolean done = index < 3 ? moveItemStackTo(stack, 3, 39, index == 2)
                : moveItemStackTo(stack, 0, 2, false) || moveItemStackTo(stack, index < 30 ? 30 : 3, index < 30 ? 39 : 30, false);
        if (!done) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        if (index == 2) slot.onTake(player, moved);
        return moved;
    }

    /** The name typed on the screen: the result is worked out again with it. */
    public void setItemName(String name) {
        itemName = name;
        slotsChanged(inputSlots);
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true in this stub; the game closes the menu once the anvil block is gone or the
        // player is too far.
        return true;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        clearContainer(player, inputSlots);
    }
}
