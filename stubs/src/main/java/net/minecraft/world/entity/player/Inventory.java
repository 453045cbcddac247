// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * A player's items: 36 main slots (0-8 the hotbar, selected the held one), 4 armour slots
 * (36-39, feet to head) and the offhand (40), seen as one container of 41 slots.
 */
public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    /** Each stack's own tick, with its index in its part and whether it is the held one. */
    public void tick() {
        for (NonNullList<ItemStack> part : compartments) {
            for (int i = 0; i < part.size(); i++) {
                if (!part.get(i).isEmpty()) part.get(i).inventoryTick(player.level(), player, i, selected == i);
            }
        }
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < 9 ? items.get(selected) : ItemStack.EMPTY;
    }

    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> part : compartments) {
            if (slot < part.size()) return part.get(slot);
            slot -= part.size();
        }
        return ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> part : compartments) {
            if (slot < part.size()) {
                part.set(slot, stack);
                return;
            }
            slot -= part.size();
        }
    }

    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() ? ItemStack.EMPTY : stack.split(count);
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    /** Takes this very stack out of whichever slot holds it. */
    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> part : compartments) {
            for (int i = 0; i < part.size(); i++) {
                if (part.get(i) == stack) {
                    part.set(i, ItemStack.EMPTY);
                    return;
                }
            }
        }
    }

    /**
     * Puts as much of the stack as fits into the main slots: first onto stacks of the same item,
     * then into empty slots. The stack keeps what did not fit; true when all of it went in.
     */
    public boolean add(ItemStack stack) {
        // Unlike the game, which first tops up the held slot and then the offhand, and in creative
        // mode takes the whole stack, this fills only main slots in order.
        if (stack.isEmpty()) return false;
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack there = items.get(i);
            if (!there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack)) {
                int move = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
                if (move > 0) {
                    there.grow(move);
                    stack.shrink(move);
                }
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.split(stack.getMaxStackSize()));
            }
        }
        return stack.isEmpty();
    }

    /** Adds the stack; what does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    public boolean isEmpty() {
        for (NonNullList<ItemStack> part : compartments) {
            for (ItemStack stack : part) {
                if (!stack.isEmpty()) return false;
            }
        }
        return true;
    }

    public void clearContent() {
        for (NonNullList<ItemStack> part : compartments) part.clear();
    }

    /**
     * Does nothing here, where the game's inventory counts each change.
     */
    public void setChanged() {
    }

    public boolean stillValid(Player player) {
        // Any other player fails here, and distance is not checked; the game accepts any player
        // who is still present and within reach.
        return player == this.player;
    }

    /** Writes each non-empty slot as a compound with its "Slot" number (armour from 100, offhand 150). */
    public ListTag save(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.isEmpty()) continue;
            if (stack.save(player.registryAccess()) instanceof CompoundTag saved) {
                // The slot is written as an int; the game writes it as a byte.
                saved.putInt("Slot", i < 36 ? i : i < 40 ? 100 + i - 36 : 150);
                list.add(saved);
            }
        }
        return list;
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            int slot = tag.getInt("Slot");
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), tag);
            if (slot < 36) items.set(slot, stack);
            else if (slot >= 100 && slot < 104) armor.set(slot - 100, stack);
            else if (slot == 150) offhand.set(0, stack);
        }
    }
}
