/*
 * Backs the tailor screen, which holds only the player's 36 inventory slots plus one synced data
 * value: the current selection. The button id decides the action. Fixed ids trigger tailoring,
 * repair or building the Lex suit, ids from BUTTON_HERO up pick a hero, and small ids pick a suit
 * alt. The selection packs both kinds into one int, storing alts as their index and heroes as
 * negative numbers. The screen-side getters decode it through the block entity.
 */
package com.galriria.supesmod.menu;

import com.galriria.supesmod.block.entity.LexBuild;
import com.galriria.supesmod.block.entity.SuitRepair;
import com.galriria.supesmod.block.entity.SuitTailorBlockEntity;
import com.galriria.supesmod.item.HeroSuit;
import com.galriria.supesmod.item.SuitAlt;
import com.galriria.supesmod.registry.GalririaMenus;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The tailor's screen: only the player's own inventory. Buttons pick a suit alt or hero,
 * tailor the chosen suit, repair costume pieces or build the Lex suit.
 */
public class SuitTailorMenu extends AbstractContainerMenu {

    /**
     * The three action ids are tested before any range, and every id of 200 or more is read as a
     * hero pick.
     */
    public static final int BUTTON_TAILOR = 100;
    public static final int BUTTON_HERO = 200;
    public static final int BUTTON_REPAIR = 150;
    public static final int BUTTON_BUILD_LEX = 160;

    private final BlockEntity blockEntity;
    private final ContainerData data;
    private final Inventory inventory;

    public SuitTailorMenu(int containerId, Inventory playerInventory, SuitTailorBlockEntity be) {
        this(containerId, playerInventory, be, be.data());
    }

    /** Client-side: reconstruct the menu from the block position sent in the open packet. */
    public SuitTailorMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        // On the client the single value starts at zero and is then overwritten by data-slot
        // syncing from the server's copy.
        this(containerId, playerInventory, resolve(playerInventory, buf), new SimpleContainerData(1));
    }

    private SuitTailorMenu(int containerId, Inventory playerInventory, BlockEntity be, ContainerData data) {
        super(GalririaMenus.SUIT_TAILOR.get(), containerId);
        this.blockEntity = be;
        this.data = data;
        this.inventory = playerInventory;

        // Only the player's inventory and hotbar slots.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory slots 9 to 35 come first as menu indices 0 to 26; the hotbar
                // follows as 27 to 35.
                addSlot(new Slot(playerInventory, col + row * 9 + 9,
                        8 + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, HOTBAR_Y));
        }
        // Registers the selection value so changes made on the server reach the open screen.
        addDataSlots(data);
    }

    public static final int INV_Y = 122;

    public static final int HOTBAR_Y = 180;

    private static BlockEntity resolve(Inventory playerInventory, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        BlockEntity be = playerInventory.player.level().getBlockEntity(pos);
        if (be instanceof SuitTailorBlockEntity) return be;
        // Throws instead of building a menu with no tailor behind it.
        throw new IllegalStateException("Suit tailor not found at " + pos);
    }

    /** Chosen alt index {@code >=0}, or a hero as {@code -(i + 1)}. */
    public int selected() { return data.get(0); }

    /** Screen side: the chosen alt, or {@code null} when a hero is chosen. */
    public SuitAlt choice() { return SuitTailorBlockEntity.altOf(selected()); }

    /** Screen side: the player's inventory. */
    public Inventory inventory() { return inventory; }

    /** Screen side: the hero behind the current choice. */
    public HeroSuit hero() { return SuitTailorBlockEntity.heroOf(selected()); }

    public String preview() {
        SuitAlt alt = choice();
        // When no alt is chosen, the preview id comes from the selected hero.
        return alt == null ? hero().id() : alt.id();
    }

    /** Screen side: whether the player carries the chosen hero's suit. */
    public boolean hasSuit() {
        return SuitTailorBlockEntity.findSuit(inventory, hero()) != null;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Nothing happens when the block entity is not a tailor or the player can no longer use
        // it.
        if (!(blockEntity instanceof SuitTailorBlockEntity be) || !stillValid(player)) return false;
        if (id == BUTTON_TAILOR) return be.tailor(player);
        if (id == BUTTON_BUILD_LEX) return LexBuild.build(player);
        if (id == BUTTON_REPAIR) {
            // Both the damaged pieces and their cost are based on the currently selected hero.
            List<ItemStack> pieces = SuitRepair.damagedCostume(inventory, hero());
            boolean done = SuitRepair.repair(player, pieces, SuitRepair.costumeCost(hero(), pieces));
            if (done) {
                // A null player makes the sound reach every nearby player, the clicker included.
                player.level().playSound(null, player.blockPosition(),
                        SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                        SoundSource.BLOCKS, 1.0f, 0.8f);
            }
            return done;
        }
        // Hero picks are encoded as negatives: id 203 gives -(203 - 200) - 1 = -4, which stands
        // for hero 3 under the -(i + 1) scheme.
        if (id >= BUTTON_HERO) {
            be.select(-(id - BUTTON_HERO) - 1);
            return true;
        }
        // Any remaining id outside the alt list is refused without changing the selection.
        if (id < 0 || id >= SuitAlt.ALL.size()) return false;

        be.select(id);
        return true;
    }

    /** Shift-click only tidies the player's own inventory; nothing is ever taken from here. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;

        ItemStack inSlot = slot.getItem();
        ItemStack moved = inSlot.copy();
        // Each shift-click moves a stack between the main inventory (0 to 26) and the hotbar (27
        // to 35), never outside them.
        boolean fromMain = index < 27;
        if (!moveItemStackTo(inSlot, fromMain ? 27 : 0, fromMain ? 36 : 27, false)) {
            return ItemStack.EMPTY;
        }
        // Clears the slot when fully moved; otherwise marks it changed so the leftover count
        // syncs.
        if (inSlot.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return moved;
    }

    @Override
    public boolean stillValid(Player player) {
        // Validity depends on the tailor block entity still being present and the player staying
        // near it.
        return Container.stillValidBlockEntity(blockEntity, player);
    }
}
