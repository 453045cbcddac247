// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

/** An open menu: its slots, the synced data and the stack on the cursor. */
public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    @Nullable
    private final MenuType<?> menuType;
    private final List<ContainerData> data = new ArrayList<>();
    /** The data values the client was last sent, in slot order across every added ContainerData. */
    private final List<Integer> remoteData = new ArrayList<>();
    @Nullable
    private ContainerSynchronizer synchronizer;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData values) {
        data.add(values);
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    /**
     * A click on a slot. The stand-in plays shift-clicks (the host's put and take move the rest):
     * a slot the player may take from moves its stack through quickMoveStack, again while the
     * same item stays in it and some moved.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (clickType != ClickType.QUICK_MOVE || slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (!slot.mayPickup(player)) return;
        ItemStack moved = quickMoveStack(player, slotId);
        while (!moved.isEmpty() && slot.getItem().is(moved.getItem())) moved = quickMoveStack(player, slotId);
    }

    /** A container of this menu changed (a crafting grid, an anvil's inputs). */
    public void slotsChanged(Container container) {
    }

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public void removed(Player player) {
    }

    /** On the server, what the container still holds goes back to the player (dropped if it does not fit). */
    protected void clearContainer(Player player, Container container) {
        if (player.level().isClientSide) return;
        // Always tries the inventory first; the game drops everything when the player has been
        // removed or has disconnected.
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack left = container.removeItemNoUpdate(i);
            if (!left.isEmpty() && !player.getInventory().add(left)) player.drop(left, false);
        }
    }

    /** The server's menu sends through this (the game's to the player's connection) to the client's. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
    }

    /**
     * Sends each data value that changed since it was last sent (all of them the first time). The
     * slots' items are kept in step by the stand-in host itself.
     */
    public void broadcastChanges() {
        if (synchronizer == null) return;
        int index = 0;
        for (ContainerData values : data) {
            for (int i = 0; i < values.getCount(); i++, index++) {
                int value = values.get(i);
                if (index == remoteData.size()) remoteData.add(null);
                if (Integer.valueOf(value).equals(remoteData.get(index))) continue;
                remoteData.set(index, value);
                synchronizer.sendDataChange(this, index, value);
            }
        }
    }

    /** The client's side of a data value the server sent: index counts across every added ContainerData. */
    public void setData(int index, int value) {
        for (ContainerData values : data) {
            if (index < values.getCount()) {
                values.set(index, value);
                return;
            }
            index -= values.getCount();
        }
    }

    public static void checkContainerSize(Container container, int minimum) {
        if (container.getContainerSize() < minimum) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minimum);
        }
    }

    /**
     * Moves the stack into slots start (inclusive) to end (exclusive): first onto equal stacks,
     * then into empty slots. True if any of it moved; what is left stays in {@code stack}.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int limit = slot.getMaxStackSize(here);
                    int room = limit - here.getCount();
                    if (room > 0) {
                        int put = Math.min(room, stack.getCount());
                        stack.shrink(put);
                        here.grow(put);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int put = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                slot.set(stack.split(put));
                moved = true;
                break;
            }
        }
        return moved;
    }
}
