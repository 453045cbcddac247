package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.item.HeroSuit;
import com.galriria.supesmod.item.HeroSuitItem;
import com.galriria.supesmod.item.SuitAlt;
import com.galriria.supesmod.menu.SuitTailorMenu;
import com.galriria.supesmod.registry.GalririaBlockEntities;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the player-chosen <b>cut</b> that the Suit Tailor imprints on a hero suit. {@link #selected} is
 * the index into {@link SuitAlt#ALL}; negative values encode a <i>classic</i> cut (the suit's default
 * skin) as {@code -(suit.ordinal() + 1)}. Tailoring re-dresses whichever suit the player carries.
 * Server-authoritative.
 */
public class SuitTailorBlockEntity extends BlockEntity implements MenuProvider {
    public static final int DATA_SELECTED = 0;
    public static final int DATA_COUNT = 1;

    private int selected = -1;

    public SuitTailorBlockEntity(BlockPos pos, BlockState state) {
        super(GalririaBlockEntities.SUIT_TAILOR.get(), pos, state);
    }

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            return i == DATA_SELECTED ? selected : 0;
        }

        @Override
        public void set(int i, int v) {
            // Server-owned; writes through the menu data are ignored.
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public ContainerData data() {
        return data;
    }

    /** Sets the chosen cut; non-negative is a {@link SuitAlt} index, negative is a classic cut. */
    public void select(int code) {
        // Negative codes are accepted down to minus the number of heroes. With five heroes, -1 to
        // -5 are valid.
        boolean valid = code >= 0 ? code < SuitAlt.ALL.size() : -code <= HeroSuit.values().length;
        // Out-of-range and unchanged codes return before sync(), so they cause no save and no
        // packet.
        if (!valid || code == selected) {
            return;
        }
        selected = code;
        sync();
    }

    /** The hero a (possibly negative) selection belongs to. */
    public static HeroSuit heroOf(int code) {
        // Decodes -(ordinal + 1). For example, -3 maps to values()[2].
        return code >= 0 ? SuitAlt.ALL.get(code).hero() : HeroSuit.values()[(-code) - 1];
    }

    /** The selected alt cut, or {@code null} for a classic one. */
    @Nullable
    public static SuitAlt altOf(int code) {
        return code >= 0 ? SuitAlt.ALL.get(code) : null;
    }

    /**
     * Whether {@code inv} carries a complete {@code hero} suit ({@link HeroSuitItem}s): a chestplate,
     * leggings and boots — and a helmet too, if the suit ships one ({@link HeroSuit#helmet()}). Returns
     * one inventory index per armour kind in the order head, chest, legs, boots, with {@code -1} for a
     * piece not found (only possible for the helmet of a helmetless suit), or {@code null} if any required
     * piece is missing.
     */
    @Nullable
    public static int[] findSuit(Inventory inv, HeroSuit hero) {
        // Indices are inventory positions, in head, chest, legs, feet order.
        int[] found = {-1, -1, -1, -1};
        EquipmentSlot[] want = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        // Walks every inventory index, so worn armour and offhand items count as carried.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.getItem() instanceof HeroSuitItem piece && piece.suit() == hero) {
                for (int s = 0; s < want.length; s++) {
                    // The first piece found for a kind wins, and later duplicates are ignored. The
                    // break keeps one piece from filling two kinds.
                    if (found[s] < 0 && piece.getEquipmentSlot() == want[s]) {
                        found[s] = i;
                        break;
                    }
                }
            }
        }
        for (int s = 0; s < found.length; s++) {
            // Slot 0 may stay -1 only when the hero has no helmet. Every other gap means the suit
            // is incomplete.
            if (found[s] < 0 && !(s == 0 && !hero.helmet())) {
                return null;
            }
        }
        return found;
    }

    /**
     * Applies the selected cut to the player's carried suit. For a helmetless suit, a helmet is added when
     * the cut wants one and removed when it doesn't. Each found piece then gets
     * {@link GalririaDataComponents#SUIT_ALT} set to the alt's id, or cleared for a classic cut. Returns
     * {@code false} when no complete suit is carried.
     */
    public boolean tailor(Player player) {
        // Relies on select() having kept selected within range, since heroOf indexes without
        // checking.
        HeroSuit hero = heroOf(selected);
        SuitAlt alt = altOf(selected);
        int[] slots = findSuit(player.getInventory(), hero);
        if (slots == null) {
            return false;
        }
        // A classic cut follows the hero's own helmet rule, and an alt cut follows its own.
        boolean wantsHelmet = alt == null ? hero.helmet() : alt.helmet();
        // Suits that ship a helmet always keep it. Only helmetless suits gain or lose one here.
        if (!hero.helmet()) { // a helmetless suit's helmet comes and goes with the cut
            if (wantsHelmet && slots[0] < 0) { // gain a helmet
                // Element 0 of the hero's pieces is taken to be the helmet.
                ItemStack helmet = new ItemStack(GalririaItems.piecesOf(hero).get(0).get());
                // If there is no room, this helmet is dropped rather than held. The re-scan then
                // leaves slot 0 at -1, and the dropped helmet is not tailored.
                player.getInventory().placeItemBackInInventory(helmet);
                slots = findSuit(player.getInventory(), hero); // re-scan now the helmet is held
            } else if (!wantsHelmet && slots[0] >= 0) { // lose it
                // Removes one item from the helmet's stack and marks it absent so the loop below
                // skips it.
                player.getInventory().removeItem(slots[0], 1);
                slots[0] = -1;
            }
        }
        // Every found piece gets the same cut, and -1 entries are skipped.
        for (int slot : slots) {
            if (slot < 0) {
                continue;
            }
            ItemStack stack = player.getInventory().getItem(slot);
            if (alt == null) {
                stack.remove(GalririaDataComponents.SUIT_ALT.get());
            } else {
                stack.set(GalririaDataComponents.SUIT_ALT.get(), alt.id());
            }
        }
        // The stacks were changed in place, so the inventory is flagged explicitly.
        player.getInventory().setChanged();
        if (level != null) {
            level.playSound(null, worldPosition, SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                    SoundSource.BLOCKS, 0.9F, 1.2F);
        }
        player.displayClientMessage(Component.translatable("block.galriria.suit_tailor.cut",
                Component.translatable(alt == null ? hero.nameKey() : alt.nameKey())), true);
        return true;
    }

    /** Pushes the selection to every client tracking this block and flags it for persistence. */
    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /** Opens the tailor's UI for a player (server-side); the selection syncs via {@link #data()}. */
    public void open(ServerPlayer player) {
        // The block position is written to the open buffer so the client menu can find this
        // tailor.
        player.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.galriria.suit_tailor");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new SuitTailorMenu(id, inv, this);
    }

    // -- persistence + sync ---------------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt("Selected", selected);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        selected = tag.getInt("Selected"); // absent -> 0; callers treat negative as classic
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = super.getUpdateTag(provider);
        // Reuses the save format, so clients receive "Selected" just as it is stored.
        saveAdditional(tag, provider);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
