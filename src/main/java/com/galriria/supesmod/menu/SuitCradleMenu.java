package com.galriria.supesmod.menu;

import com.galriria.supesmod.block.entity.CradlePrint;
import com.galriria.supesmod.block.entity.SuitCradleBlockEntity;
import com.galriria.supesmod.registry.GalririaMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The suit cradle. The player picks a print and crafts it from materials drawn from
 * their own inventory; the menu itself holds only the player's slots.
 */
public class SuitCradleMenu extends AbstractContainerMenu {

    private final BlockEntity blockEntity;
    private final ContainerData data;
    private final Inventory inventory;

    /**
     * Server side: the cradle's own data, so its changes reach the client.
     */
    public SuitCradleMenu(int containerId, Inventory playerInventory, SuitCradleBlockEntity be) {
        this(containerId, playerInventory, be, be.data());
    }

    /** Client-side: reconstruct the menu from the block position sent in the open packet. */
    public SuitCradleMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        // Client side: a blank three-value store that the data slots fill; its size must match the
        // cradle's data count.
        this(containerId, playerInventory, resolve(playerInventory, buf), new SimpleContainerData(3));
    }

    private SuitCradleMenu(int containerId, Inventory playerInventory, BlockEntity be, ContainerData data) {
        super(GalririaMenus.SUIT_CRADLE.get(), containerId);
        this.blockEntity = be;
        this.data = data;
        this.inventory = playerInventory;

        // The cradle holds no items; only the player's inventory and hotbar slots are added.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Menu slots 0-26 are player inventory indices 9-35; row 2, col 8 is index 35 at
                // (152, 158).
                addSlot(new Slot(playerInventory, col + row * 9 + 9,
                        8 + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Menu slots 27-35 are the hotbar, inventory indices 0-8; quickMoveStack relies on
            // this split.
            addSlot(new Slot(playerInventory, col, 8 + col * 18, HOTBAR_Y));
        }
        // Syncs the selection (0), progress ticks (1) and state (2) to the client.
        addDataSlots(data);
    }

    public static final int INV_Y = 122;

    public static final int HOTBAR_Y = 180;

    /** Button id that starts crafting the chosen print. */
    public static final int BUTTON_CRAFT = 100;

    private static BlockEntity resolve(Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        BlockEntity be = playerInventory.player.level().getBlockEntity(pos);
        if (be instanceof SuitCradleBlockEntity) return be;
        // Throwing here keeps the client menu from opening against some other block.
        throw new IllegalStateException("Suit cradle not found at " + pos);
    }

    /** Chosen print index. */
    public int selected() { return data.get(0); }

    /** Cradle state: 1 while printing, 2 once finished. */
    public float printedState() { return state(); }

    public int state() { return data.get(2); }

    /** Print progress, {@code 0..1}. */
    public float printed() {
        if (state() == 2) return 1f;
        if (state() != 1) return 0f;
        // Progress counts up to 600; 300 gives 0.5, and anything higher is clamped to 1.
        return Math.min(1f, data.get(1) / 600.0f);
    }

    /** Screen side: the chosen print, or {@code null}. */
    public CradlePrint choice() { return CradlePrint.byIndex(selected()); }

    /** Screen side: every material of the chosen print is in the inventory. */
    public boolean affordable() {
        CradlePrint print = choice();
        return print != null && print.affordable(inventory);
    }

    /** Held count of one material item, for the screen's readout. */
    public int held(Item item) { return CradlePrint.held(inventory, item); }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (!(blockEntity instanceof SuitCradleBlockEntity be) || !stillValid(player)) return false;
        // The craft id is checked before the print range, so the print count must stay below 100
        // for every print to stay selectable.
        if (id == BUTTON_CRAFT) return be.craft(player);
        // Any other id is a print index; out-of-range ids are refused.
        if (id < 0 || id >= CradlePrint.ALL.size()) return false;

        be.select(id);
        return true;
    }

    /** Shift-click only tidies the player's own inventory; nothing is ever taken from the cradle. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;

        ItemStack inSlot = slot.getItem();
        ItemStack moved = inSlot.copy();
        boolean fromMain = index < 27;
        // Main inventory moves to the hotbar (27-35), and the hotbar to main (0-26).
        if (!moveItemStackTo(inSlot, fromMain ? 27 : 0, fromMain ? 36 : 27, false)) {
            return ItemStack.EMPTY;
        }
        // A partly moved stack stays, marked changed so the client sees the new count.
        if (inSlot.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes the menu once the cradle is gone or the player is too far away.
        return Container.stillValidBlockEntity(blockEntity, player);
    }
}
