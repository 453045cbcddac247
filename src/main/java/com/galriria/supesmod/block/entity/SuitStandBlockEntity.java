package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.item.LanternRingItem;
import com.galriria.supesmod.registry.GalririaBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds a suit stand's worn equipment. The first four slots mirror the armour slots (head to feet), the
 * next two hold trinkets, and the last two are the main and off hands.
 */
public class SuitStandBlockEntity extends BlockEntity implements Container {
    /**
     * Slot order here is the order swap() pairs stand slots with the player's equipment: stand
     * slot i swaps with ARMOUR[i].
     */
    private static final EquipmentSlot[] ARMOUR =
            {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    /** First trinket slot: two accessories sit after the four armour slots. */
    public static final int TRINKET_FIRST = ARMOUR.length;
    public static final int TRINKETS = 2;
    /**
     * 4 armour + 2 trinkets + 2 hands = 8 slots; MAIN_HAND is 6 and OFF_HAND is 7.
     */
    public static final int SLOTS = ARMOUR.length + TRINKETS + 2; // + main hand, off hand
    public static final int MAIN_HAND = ARMOUR.length + TRINKETS;
    public static final int OFF_HAND = MAIN_HAND + 1;

    private final NonNullList<ItemStack> worn = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

    public SuitStandBlockEntity(BlockPos pos, BlockState state) {
        super(GalririaBlockEntities.SUIT_STAND.get(), pos, state);
    }

    public ItemStack get(int slot) {
        // Out-of-range slots read as EMPTY instead of throwing. In range, this returns the live
        // stack, so callers that mutate it must call changed() themselves.
        return slot >= 0 && slot < worn.size() ? worn.get(slot) : ItemStack.EMPTY;
    }

    public void set(int slot, ItemStack stack) {
        // Out-of-range writes are silently dropped.
        if (slot >= 0 && slot < worn.size()) {
            worn.set(slot, stack);
            changed();
        }
    }

    /**
     * Whether the stand's Lantern ring prevents armour swapping. Only Lantern rings lock the set
     * ({@link LanternRingItem}); any other trinket is banked without that lock.
     */
    public boolean ringed() {
        return !ring().isEmpty();
    }

    /** The banked Lantern ring ({@link LanternRingItem}), or EMPTY if none. */
    public ItemStack ring() {
        // Scans only the two trinket slots (4 and 5) and returns the first Lantern ring found.
        for (int i = 0; i < TRINKETS; i++) {
            var stack = get(TRINKET_FIRST + i);
            if (stack.getItem() instanceof LanternRingItem) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /** The banked trinket of a given item class, or EMPTY. */
    public ItemStack trinket(Class<?> kind) {
        for (int i = 0; i < TRINKETS; i++) {
            var stack = get(TRINKET_FIRST + i);
            // isInstance matches subclasses of kind too. The first matching trinket slot wins.
            if (kind.isInstance(stack.getItem())) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Marks the stand for saving and, on the server only, re-sends it to clients so they see the
     * new contents.
     */
    public void changed() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Swaps a player's worn armour with the stand's, slot by slot (a blank stand slot takes the player's
     * piece and leaves theirs empty). Refused while a Lantern ring is banked.
     */
    public void swap(ServerPlayer player) {
        // Checked before anything moves, so a refused swap leaves both sides untouched.
        if (ringed()) {
            player.displayClientMessage(Component.translatable("block.galriria.suit_stand.armour_blocked"), true);
            return;
        }
        boolean moved = false;
        for (int i = 0; i < ARMOUR.length; i++) {
            // Both sides are copied before either is written, so neither write clobbers the
            // other's piece.
            ItemStack mine = player.getItemBySlot(ARMOUR[i]).copy();
            ItemStack theirs = worn.get(i).copy();
            // Slots that are empty on both sides are skipped, so a stand and player with no armour
            // report no swap.
            if (!mine.isEmpty() || !theirs.isEmpty()) {
                player.setItemSlot(ARMOUR[i], theirs);
                // Writes worn directly rather than through set(), so the save and sync happen once
                // after the loop.
                worn.set(i, mine);
                moved = true;
            }
        }
        // Nothing moved, so there is no save, sync, sound or message.
        if (!moved) {
            return;
        }
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            level.playSound(null, worldPosition, SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.BLOCKS, 0.9F, 1.0F);
        }
        player.displayClientMessage(Component.translatable("block.galriria.suit_stand.swapped"), true);
    }

    // -- Container, over the same slots ----------------------------------------------------------------

    @Override
    public int getContainerSize() {
        return worn.size();
    }

    @Override
    public boolean isEmpty() {
        // True only when all eight slots are empty.
        return worn.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Splits up to amount off the slot. Only a non-empty result counts as a change.
        var removed = ContainerHelper.removeItem(worn, slot, amount);
        if (!removed.isEmpty()) {
            changed();
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(worn, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        set(slot, stack);
    }

    @Override
    public boolean stillValid(Player player) {
        // 64.0 is 8 blocks squared. The menu also closes if this block entity has been replaced at
        // its position.
        return level != null && level.getBlockEntity(worldPosition) == this
                && player.distanceToSqr(worldPosition.getCenter()) <= 64.0;
    }

    @Override
    public void clearContent() {
        worn.clear();
        changed();
    }

    @Override
    public int getMaxStackSize() {
        // Every slot holds a single item.
        return 1;
    }

    /** Spills the worn set when the stand is broken, like a normal container. */
    public void drops() {
        if (level != null) {
            // The SimpleContainer wraps the current stacks so the vanilla helper can spill all
            // eight slots at the stand's position.
            Containers.dropContents(level, worldPosition,
                    new SimpleContainer(worn.toArray(new ItemStack[0])));
        }
    }

    // -- persistence + sync ---------------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        ContainerHelper.saveAllItems(tag, worn, provider);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        worn.clear(); // slots absent from the tag must not keep their old items
        ContainerHelper.loadAllItems(tag, worn, provider);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = super.getUpdateTag(provider);
        // The items ride in the update tag so clients that start tracking the stand see its
        // contents.
        ContainerHelper.saveAllItems(tag, worn, provider);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
