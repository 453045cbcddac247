/*
 * Runs a timed print on a cradle block, moving from idle to printing to done and back to idle. A
 * player picks a CradlePrint by index with select. craft charges its materials from the player's
 * inventory and starts a 600-tick count. collect equips or hands out the finished pieces and
 * resets the cradle. Each change is set on the server tick and sent out as a block update, while
 * the client tick moves progress forward between updates. The menu reads selected, progress and
 * state through a read-only ContainerData, and all four fields are saved to NBT and reused as the
 * update tag.
 */
package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.menu.SuitCradleMenu;
import com.galriria.supesmod.registry.GalririaBlockEntities;

import java.util.List;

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
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class SuitCradleBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * At the standard 20 ticks per second, a print takes 30 seconds.
     */
    public static final int PRINT_TICKS = 600;

    /**
     * Indices into the ContainerData; DATA_COUNT is how many values the menu tracks.
     */
    public static final int DATA_SELECTED = 0;
    public static final int DATA_PROGRESS = 1;
    public static final int DATA_STATE = 2;
    public static final int DATA_COUNT = 3;

    public static final int IDLE = 0;
    public static final int PRINTING = 1;
    public static final int DONE = 2;

    private int selected;
    private int progress;
    private int state = IDLE;
    /**
     * Index of the print on the bed, or -1 when the bed is empty; it is kept apart from selected
     * so the print that was started is tracked.
     */
    private int printing = -1;

    public SuitCradleBlockEntity(BlockPos pos, BlockState blockState) {
        super(GalririaBlockEntities.SUIT_CRADLE.get(), pos, blockState);
    }

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case DATA_SELECTED -> selected;
                case DATA_PROGRESS -> progress;
                case DATA_STATE -> state;
                // An unknown index reads as 0 rather than throwing.
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Server-owned; the screen reads, the server acts.
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public ContainerData data() {
        return data;
    }

    public int selected() {
        return selected;
    }

    public int state() {
        return state;
    }

    @Nullable
    public CradlePrint onBed() {
        // Also null if the stored index no longer maps to a print.
        return printing < 0 ? null : CradlePrint.byIndex(printing);
    }

    /** 0..1 across the printing run; 1 once done, 0 while idle. */
    public float printed() {
        if (state == DONE) return 1.0F;
        // Example: progress 300 gives 300 / 600 = 0.5; min stops the client's counting from going
        // past 1.
        if (state == PRINTING) return Math.min(1.0F, progress / (float) PRINT_TICKS);
        return 0.0F;
    }

    /** The selection only changes while idle. */
    public void select(int index) {
        // Sends nothing when the index is invalid or unchanged, so only a real change triggers a
        // block update.
        if (state != IDLE || CradlePrint.byIndex(index) == null || index == selected) return;
        selected = index;
        sync();
    }

    // === The print cycle =========================================================== //

    /**
     * Start the selected print: charge its materials to the player's inventory and start
     * printing. Only possible while idle, so a running print is never replaced.
     *
     * @return true if the print started
     */
    public boolean craft(Player player) {
        if (state != IDLE) return false;
        CradlePrint print = CradlePrint.byIndex(selected);
        // If charge returns false, the cradle stays idle and no fields change.
        if (print == null || !print.charge(player.getInventory())) return false;
        printing = selected;
        progress = 0;
        state = PRINTING;
        sync();
        if (level != null) {
            // A null player makes the server play the sound to every nearby player.
            level.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.6F, 1.6F);
        }
        return true;
    }

    /**
     * Collection: if the player wears no armor, the pieces are equipped directly; otherwise they
     * go to the inventory, or are dropped when it is full.
     */
    public void collect(Player player) {
        CradlePrint print = onBed();
        if (state != DONE || print == null) return;
        boolean bare = true;
        // Any one worn armor piece means no piece is equipped, and all of them go to the
        // inventory.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (!player.getItemBySlot(slot).isEmpty()) {
                bare = false;
                break;
            }
        }
        List<ItemStack> pieces = print.pieces();
        for (int i = 0; i < pieces.size(); i++) {
            ItemStack piece = pieces.get(i);
            // Non-armor pieces, such as a starship, always take the inventory route.
            if (bare && piece.getItem() instanceof ArmorItem armour) {
                // Each piece goes to its own slot, so a print without a helmet leaves the head bare.
                player.setItemSlot(armour.getEquipmentSlot(), piece);
            } else if (!player.getInventory().add(piece)) {
                player.drop(piece, false);
            }
        }
        // Clearing printing empties the bed, so a second collect returns early.
        printing = -1;
        progress = 0;
        state = IDLE;
        sync();
        if (level != null) {
            level.playSound(null, worldPosition, SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.BLOCKS, 0.9F, 1.0F);
        }
        player.displayClientMessage(Component.translatable("block.galriria.suit_cradle.collected",
                Component.translatable(print.suit().nameKey())), true);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SuitCradleBlockEntity be) {
        if (be.state != PRINTING) return;
        be.progress++;
        // Progress is clamped to PRINT_TICKS, and only the server ever sets DONE.
        if (be.progress >= PRINT_TICKS) {
            be.progress = PRINT_TICKS;
            be.state = DONE;
            level.playSound(null, pos, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 0.7F, 1.4F);
            be.sync();
        } else if (be.progress % 20 == 0) {
            be.sync();
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, SuitCradleBlockEntity be) {
        // The client only guesses progress between syncs and stops at PRINT_TICKS; it waits for
        // the server to switch to DONE.
        if (be.state == PRINTING && be.progress < PRINT_TICKS) be.progress++;
    }

    /** Every state change leaves the same way: marked dirty and sent to clients. */
    private void sync() {
        setChanged();
        // On the client only setChanged runs; on the server, sendBlockUpdated sends
        // getUpdatePacket to players tracking the block.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    // === MenuProvider =============================================================== //

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.galriria.suit_cradle");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new SuitCradleMenu(containerId, inventory, this);
    }

    // === NBT ======================================================================== //

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Selected", selected);
        tag.putInt("Progress", progress);
        tag.putInt("State", state);
        tag.putInt("Printing", printing);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // getInt returns 0 for a missing key, so an old tag loads as idle with the first print
        // selected.
        selected = tag.getInt("Selected");
        progress = tag.getInt("Progress");
        state = tag.getInt("State");
        // printing falls back to -1 explicitly, because 0 is a valid print index.
        printing = tag.contains("Printing") ? tag.getInt("Printing") : -1;
    }

    // === Client sync ================================================================ //

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries the same four fields, so the client's loadAdditional rebuilds the
        // full state.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * The bed has no inventory, but a finished suit that was never collected is spilled
     * when the cradle goes.
     */
    public void drops() {
        CradlePrint print = onBed();
        // Only a finished print is spilled; an idle or printing cradle drops nothing here.
        if (level == null || print == null || state != DONE) return;
        Containers.dropContents(level, worldPosition, new SimpleContainer(print.pieces().toArray(new ItemStack[0])));
    }

    /** Is a finished suit waiting on the bed? */
    public boolean readyToCollect() {
        return state == DONE;
    }

    /** Opens the menu, sending the block position along. */
    public void open(ServerPlayer player) {
        // The client menu reads the block position from the buffer to find this block entity.
        player.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
    }
}
