/*
 * Backs the Stark workbench screen with nine grid slots and a result slot over the bench's item
 * handler. It also offers a repair button that fixes damaged iron suit pieces in the player's own
 * inventory. The base menu calls addMachineSlots, which sends the grid slots through the
 * overridden addSlot. Because of that, the grid slots and the result slot both go inactive while
 * repairView is true. Taking the result, by click or shift-click, stamps legion suits with the
 * taker's UUID and name, then tells the bench to consume the grid.
 */
package com.galriria.supesmod.menu;

import com.galriria.supesmod.block.entity.StarkWorkbenchBlockEntity;
import com.galriria.supesmod.block.entity.SuitBuild;
import com.galriria.supesmod.block.entity.SuitRepair;
import com.galriria.supesmod.item.IronSuitItem;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaMenus;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/** The Stark workbench: {@link MachineMenu} 3x3 grid plus the result slot (9). */
public class StarkWorkbenchMenu extends MachineMenu {

    /** True while the screen shows the repair view; the grid and result slots are hidden then. */
    public boolean repairView;

    /** Button id that repairs damaged iron suit pieces. */
    public static final int BUTTON_REPAIR = 1;

    public StarkWorkbenchMenu(int containerId, Inventory playerInventory, StarkWorkbenchBlockEntity be) {
        // The count 10 matches what addMachineSlots adds: nine grid slots plus the result slot.
        // playerInv is assigned only after super returns, so it is still null while the base
        // constructor runs.
        super(GalririaMenus.STARK_WORKBENCH.get(), containerId, playerInventory, be, 10);
        playerInv = playerInventory;
    }

    private Inventory playerInv;

    public StarkWorkbenchMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        this(containerId, playerInventory,
                MachineMenu.resolve(playerInventory, buf, StarkWorkbenchBlockEntity.class));
    }

    @Override
    protected void addSlot(IItemHandler handler, int index, int x, int y) {
        // Hidden while the repair view is up.
        addSlot(new SlotItemHandler(handler, index, x, y) {
            // Read on every query, so flipping repairView hides the grid at once without
            // rebuilding any slots.
            @Override public boolean isActive() { return !repairView; }
        });
    }

    public Inventory inventory() { return playerInv; }

    /** Repairs the damaged iron suit pieces in the player's inventory. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Any other id, or a player no longer valid for this menu, is refused with no change.
        if (id != BUTTON_REPAIR || !stillValid(player)) return false;

        List<ItemStack> pieces = SuitRepair.damagedIron(player.getInventory());
        // The cost is computed from the same list that gets repaired; SuitRepair.repair decides
        // whether the repair goes ahead.
        boolean done = SuitRepair.repair(player, pieces, SuitRepair.ironCost(pieces));
        if (done) {
            // A null player makes the sound reach every nearby player, the clicker included.
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.7f, 1.3f);
        }
        return done;
    }

    @Override
    protected void addMachineSlots(IItemHandler h) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // The handler index is col + row * 3 and each cell is 18 pixels, so row 1, col 2
                // gives index 5 at (66, 35).
                addSlot(h, col + row * 3, 30 + col * 18, 17 + row * 18);
            }
        }
        // Index 9 sits at y 35, level with the middle grid row.
        addSlot(new ResultSlot(h, 9, 124, 35));
    }

    /** Output slot: can only be taken when the grid matches a suit build; taking it consumes
     *  the grid and stamps Legion suits with their owner. */
    private class ResultSlot extends SlotItemHandler {
        ResultSlot(IItemHandler h, int idx, int x, int y) { super(h, idx, x, y); }

        @Override public boolean isActive() { return !repairView; }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        @Override public boolean mayPickup(Player player) {
            // Pickup depends on whether the grid contents match a build, not on what the result
            // slot holds.
            return SuitBuild.match(bench().getItems()) != null;
        }

        @Override
        public void onTake(Player player, ItemStack stack) {
            if (stack.getItem() instanceof IronSuitItem iron && iron.suit().legion()) {
                stack.set(GalririaDataComponents.SUIT_OWNER.get(), player.getUUID().toString());
                stack.set(GalririaDataComponents.SUIT_OWNER_NAME.get(), player.getGameProfile().getName());
            }
            bench().consumeForResult();
            super.onTake(player, stack);
        }
    }

    private StarkWorkbenchBlockEntity bench() {
        return (StarkWorkbenchBlockEntity) blockEntity;
    }

    /** Shift-click: take = consume; otherwise the base class moves stacks in. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Only the result slot needs special handling; every other index keeps the base behaviour.
        if (index != 9) return super.quickMoveStack(player, index);

        Slot slot = slots.get(index);
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return ItemStack.EMPTY;
        }
        ItemStack result = slot.getItem();
        // This path does not go through onTake, so the legion owner stamp is repeated here.
        // Stamping before the copy below means the returned stack carries it too.
        if (result.getItem() instanceof IronSuitItem iron && iron.suit().legion()) {
            result.set(GalririaDataComponents.SUIT_OWNER.get(), player.getUUID().toString());
            result.set(GalririaDataComponents.SUIT_OWNER_NAME.get(), player.getGameProfile().getName());
        }
        ItemStack taken = slot.getItem().copy();
        // Targets menu slots 10 through 45 and fills from the end first; if nothing fits, the grid
        // and result are left untouched.
        if (!moveItemStackTo(slot.getItem(), 10, 46, true)) {
            return ItemStack.EMPTY;
        }
        slot.set(ItemStack.EMPTY);
        // The grid is consumed only after the result has left the slot, which mirrors the order
        // used in onTake.
        bench().consumeForResult();
        return taken;
    }
}
