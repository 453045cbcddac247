/*
 * Backs the suit stand screen: eight stand slots (four armour, two trinket, two extra) followed by
 * the player's 27 main and 9 hotbar slots. Every stand slot holds at most one item. Armour and
 * lantern rings exclude each other: an armour slot refuses while ringed() finds a ring in a
 * trinket slot, and a trinket slot refuses a ring while plated() finds any armour. Shift-click
 * sends stand items back to the player, and offers player items to the first empty stand slot that
 * accepts them.
 */
package com.galriria.supesmod.menu;

import com.galriria.supesmod.block.entity.SuitStandBlockEntity;
import com.galriria.supesmod.item.AiChipItem;
import com.galriria.supesmod.item.ArcReactorItem;
import com.galriria.supesmod.item.InfinityGauntletItem;
import com.galriria.supesmod.item.KryptoniteRingItem;
import com.galriria.supesmod.item.LanternRingItem;
import com.galriria.supesmod.item.QuantumSplicerItem;
import com.galriria.supesmod.item.StarkGlassesItem;
import com.galriria.supesmod.registry.GalririaItems;
import com.galriria.supesmod.registry.GalririaMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.registries.DeferredItem;

public class SuitStandMenu extends AbstractContainerMenu {

    /** Head, chest, legs, feet. */
    private static final EquipmentSlot[] ARMOUR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /** Item classes accepted in the trinket slots. */
    private static final Class<?>[] TRINKET_KIND = {
            InfinityGauntletItem.class, LanternRingItem.class, KryptoniteRingItem.class,
            StarkGlassesItem.class, AiChipItem.class, QuantumSplicerItem.class, ArcReactorItem.class
    };

    /**
     * Matching uses isInstance, so subclasses of the listed item classes count too.
     */
    private static boolean trinket(ItemStack stack) {
        for (Class<?> kind : TRINKET_KIND) {
            if (kind.isInstance(stack.getItem())) return true;
        }
        return false;
    }

    /** True when a lantern ring sits in either trinket slot; armour can't be added then. */
    public boolean ringed() {
        // Stand indices 4 and 5 are the two trinket slots.
        for (int i = 0; i < 2; i++) {
            if (stand.getItem(4 + i).getItem() instanceof LanternRingItem) return true;
        }
        return false;
    }

    /** True when any armour slot is filled; a lantern ring can't be added then. */
    public boolean plated() {
        // Stand indices 0 to 3 are the armour slots, in ARMOUR order.
        for (int i = 0; i < ARMOUR.length; i++) {
            if (!stand.getItem(i).isEmpty()) return true;
        }
        return false;
    }

    private static boolean construct(ItemStack stack) {
        // Compares the stack against each registered lantern construct item.
        for (DeferredItem<? extends Item> held : GalririaItems.LANTERN_CONSTRUCTS) {
            if (stack.is(held.get())) return true;
        }
        return false;
    }

    private final Container stand;

    public SuitStandMenu(int id, Inventory inventory, Container stand) {
        super(GalririaMenus.SUIT_STAND.get(), id);
        this.stand = stand;
        // Requires at least eight slots, the indices 0 to 7 used below.
        checkContainerSize(stand, 8);

        for (int i = 0; i < ARMOUR.length; i++) {
            // Captured per slot so each armour slot only takes pieces for its own equipment slot;
            // for example, slot 0 takes only HEAD pieces, and only while no ring is present.
            final EquipmentSlot wears = ARMOUR[i];
            addSlot(new Slot(stand, i, 8, 18 + i * 20) {
                @Override public boolean mayPlace(ItemStack stack) {
                    return stack.getItem() instanceof ArmorItem armour
                            && armour.getEquipmentSlot() == wears && !ringed();
                }
                @Override public int getMaxStackSize() { return 1; }
            });
        }
        for (int i = 0; i < 2; i++) {
            addSlot(new Slot(stand, 4 + i, 150, 18 + i * 20) {
                @Override public boolean mayPlace(ItemStack stack) {
                    // Any listed trinket fits, except a lantern ring while any armour is on the
                    // stand.
                    return trinket(stack) && !(stack.getItem() instanceof LanternRingItem && plated());
                }
                @Override public int getMaxStackSize() { return 1; }
            });
        }
        for (int i = 0; i < 2; i++) {
            addSlot(new Slot(stand, 6 + i, 150, 58 + i * 20) {
                // These two slots take any item that is not a lantern construct.
                @Override public boolean mayPlace(ItemStack stack) { return !construct(stack); }
                @Override public int getMaxStackSize() { return 1; }
            });
        }

        // Menu indices 8 to 34 map to inventory slots 9 to 35, and the hotbar below maps menu 35
        // to 43 onto inventory 0 to 8.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 110 + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inventory, col, 8 + col * 18, 168));
    }

    /** Client side: resolve the stand from the block position it sends in the open packet. */
    public SuitStandMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The position is read from the open packet the server sent.
        this(id, inventory, standAt(inventory, buf));
    }

    private static Container standAt(Inventory inventory, RegistryFriendlyByteBuf buf) {
        BlockEntity be = inventory.player.level().getBlockEntity(buf.readBlockPos());
        // With no stand at that position, the menu falls back to an empty eight-slot container, so
        // the size check still passes.
        return be instanceof SuitStandBlockEntity stand ? stand : new SimpleContainer(8);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Menu indices below 8 are stand slots; every index from 8 up is a player slot.
        int wardrobe = 8;

        if (index < wardrobe) {
            // Sends a stand item back into the player slots, trying from the end first.
            if (!moveItemStackTo(stack, wardrobe, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            boolean placed = false;
            // Walks the stand slots in order and stops at the first empty one that accepts the
            // stack. A helmet with no ring present lands in slot 0, while an item that no armour
            // or trinket slot takes falls through to slot 6 or 7.
            for (int i = 0; i < wardrobe && !placed; i++) {
                if (slots.get(i).mayPlace(stack) && !slots.get(i).hasItem()) {
                    placed = moveItemStackTo(stack, i, i + 1, false);
                }
            }
            if (!placed) return ItemStack.EMPTY;
        }
        // Clears the source slot when its stack is used up; otherwise marks it changed so the
        // reduced count syncs.
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    public Container stand() { return stand; }

    /**
     * Validity is left entirely to the stand container.
     */
    @Override public boolean stillValid(Player player) { return stand.stillValid(player); }
}
