package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.item.BasicInjectionItem;
import com.galriria.supesmod.item.InjectionContents;
import com.galriria.supesmod.item.PowerGrantItem;
import com.galriria.supesmod.item.StoredPower;
import com.galriria.supesmod.menu.GeneticChamberMenu;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.registry.GalririaBlockEntities;
import com.galriria.supesmod.registry.GalririaDataComponents;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * A one-slot chamber that, once sealed with a player inside, runs a short cycle and at its
 * midpoint either grants the loaded serum's or vial's power to the occupant, or draws the
 * occupant's power into a blank vial.
 */
public class GeneticChamberBlockEntity extends MachineBlockEntity {

    public static final int VIAL = 0;
    public static final int SLOT_COUNT = 1;
    /** Cycle length, in ticks, from sealing the chamber until it stops (~2.5 s). */
    public static final int RUN_TICKS = 50;
    /**
     * Midpoint of the cycle: 50 / 2 = 25. Since serverTick decrements before comparing, apply()
     * runs once, on the 25th tick after sealing.
     */
    private static final int MOMENT = RUN_TICKS / 2;

    /**
     * Ticks left in the current cycle. Zero means idle, and running() is true only while it is
     * above zero.
     */
    private int ticks;
    /**
     * UUID of the player sealed in. It is set only by sealed() and loading, and apply() acts only
     * if that player is still in the bay.
     */
    private @Nullable UUID subject;

    public GeneticChamberBlockEntity(BlockPos pos, BlockState state) {
        super(GalririaBlockEntities.GENETIC_CHAMBER.get(), pos, state, SLOT_COUNT);
    }

    public boolean running() {
        return this.ticks > 0;
    }

    @Override
    protected int slotLimit(int slot) {
        // Every slot holds at most one item, so a single shrink(1) in apply() empties the chamber.
        return 1;
    }

    /**
     * Seal the chamber. Starts a cycle for the player standing inside when the loaded sample
     * can act on them; otherwise tells the closer or the occupant why nothing happens.
     */
    public void sealed(@Nullable ServerPlayer closer) {
        // Only the server starts cycles. While a cycle is running, sealing again is ignored so the
        // countdown is not reset midway.
        if (this.level == null || this.level.isClientSide || running()) {
            return;
        }
        ItemStack vial = this.items.getStackInSlot(VIAL);
        Player inside = occupant();
        // The occupant may be any Player, but only a ServerPlayer can be treated. With nobody
        // inside, only a non-null closer is told why.
        if (!(inside instanceof ServerPlayer player)) {
            if (closer != null) {
                closer.displayClientMessage(Component.translatable("block.galriria.genetic_chamber.empty"), true);
            }
            return;
        }
        if (!readable(vial)) {
            player.displayClientMessage(Component.translatable("block.galriria.genetic_chamber.no_vial"), true);
            return;
        }
        if (!willWork(player, vial)) {
            return;       // refusal message already sent by willWork
        }
        this.ticks = RUN_TICKS;
        this.subject = player.getUUID();
        // The fade lasts exactly one cycle.
        GalririaNetwork.chamberFade(player, RUN_TICKS);
        this.level.playSound(null, this.worldPosition, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8F, 1.4F);
        setChanged();
    }

    /**
     * True for a power serum that is not drinkable, or for an injection vial that holds no
     * blood.
     */
    private boolean readable(ItemStack stack) {
        if (stack.getItem() instanceof PowerGrantItem serum) {
            return !serum.drinkable();
        }
        if (!(stack.getItem() instanceof BasicInjectionItem)) {
            return false;     // anything else has nothing to do here
        }
        return !stack.getOrDefault(GalririaDataComponents.INJECTION_CONTENTS.get(), InjectionContents.EMPTY).blood();
    }

    /**
     * Whether the loaded sample can act on the occupant: a serum or a filled vial checks that
     * its power can be given, a blank vial checks that the occupant's power can be taken. A
     * refusal is reported to the player.
     */
    private boolean willWork(ServerPlayer player, ItemStack stack) {
        if (stack.getItem() instanceof PowerGrantItem serum) {
            return canGive(player, serum.power());
        }
        // A vial without the contents component counts as EMPTY, so it is treated as blank and
        // written from the occupant.
        InjectionContents content = stack.getOrDefault(GalririaDataComponents.INJECTION_CONTENTS.get(),
                InjectionContents.EMPTY);
        // A vial that carries a power is given to the occupant; a blank vial is written from the occupant.
        return content.hasPower()
                ? canGive(player, Power.byId(content.powerId().orElse("")).orElse(null))
                : canTake(player);
    }

    /** A player entity standing in the chamber bay, if any; the bay is two blocks tall. */
    private @Nullable Player occupant() {
        // Block column from the chamber's base up to two blocks high, so a standing player fits.
        AABB bay = new AABB(this.worldPosition).setMaxY(this.worldPosition.getY() + 2);
        // Inset by 0.05 on every side so a player only at the edge of the column is not picked up.
        // With several players inside, the first returned is used.
        List<Player> found = this.level.getEntitiesOfClass(Player.class, bay.deflate(0.05));
        return found.isEmpty() ? null : found.get(0);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, GeneticChamberBlockEntity be) {
        if (be.ticks <= 0) {
            return;
        }
        // Decrement first. A cycle from 50 therefore reaches 25 exactly once, and ends at 0.
        be.ticks--;
        if (be.ticks == MOMENT) {
            be.apply();
        }
        // Hum at ticks 45, 40, ... 0, which is ten times per cycle.
        if (be.ticks % 5 == 0) {
            level.playSound(null, pos, SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 0.4F, 1.8F);
        }
        // Marked changed every tick so the saved countdown stays current.
        be.setChanged();
    }

    /**
     * Applies the sample to the subject if they are still inside. A serum grants its power and
     * returns its container; a filled vial grants its power and is emptied; a blank vial takes
     * the occupant's power.
     */
    private void apply() {
        if (!(this.level instanceof ServerLevel server) || this.subject == null) {
            return;
        }
        Player raw = server.getPlayerByUUID(this.subject);
        // Must be the very entity standing in the bay now. If the subject left or went offline,
        // nothing is applied, but the countdown still runs out.
        if (!(raw instanceof ServerPlayer player) || player != occupant()) {
            return;       // the subject is no longer in the bay
        }
        ItemStack vial = this.items.getStackInSlot(VIAL);
        // The slot and the occupant's powers are checked again rather than trusted from sealing.
        if (!readable(vial) || !willWork(player, vial)) {
            return;
        }
        if (vial.getItem() instanceof PowerGrantItem serum) {
            give(player, serum.power(), List.of(), serum.variant());
            vial.shrink(1);
            if (serum.container() != null) {
                ItemStack back = new ItemStack(serum.container());
                // If the inventory has no room, the empty container is dropped at the player
                // instead.
                if (!player.getInventory().add(back)) {
                    player.drop(back, false);
                }
            }
            server.playSound(null, this.worldPosition, SoundEvents.BEACON_POWER_SELECT,
                    SoundSource.BLOCKS, 1.0F, 1.0F);
            setChanged();
            return;
        }
        InjectionContents contents = vial.getOrDefault(GalririaDataComponents.INJECTION_CONTENTS.get(),
                InjectionContents.EMPTY);
        if (contents.hasPower()) {
            Power power = Power.byId(contents.powerId().orElse("")).orElse(null);
            // An unknown stored id leaves the vial unchanged and sends no message.
            if (power == null) {
                return;
            }
            // Writing loads directly into the occupant; they were vetted by willWork above.
            give(player, power, contents.extras());
            // With the component gone, getOrDefault reads EMPTY, so the vial counts as blank next
            // time.
            vial.remove(GalririaDataComponents.INJECTION_CONTENTS.get());     // back to a blank vial
        } else {
            Power power = PowerManager.get(player).orElse(null);
            // A null power here matches canTake's refusal, but returns before canTake can send its
            // message.
            if (power == null || !canTake(player)) {
                return;
            }
            // All For One stores its drained collection; any other power is removed from the occupant.
            InjectionContents filled = power == Power.ALL_FOR_ONE
                    ? InjectionContents.ofCollection(power.id(), PowerManager.drainCollection(player))
                    : InjectionContents.ofPower(power.id());
            // All For One keeps its power; only its collection moves into the vial.
            if (power != Power.ALL_FOR_ONE) {
                PowerManager.removeActive(player);
            }
            vial.set(GalririaDataComponents.INJECTION_CONTENTS.get(), filled);
            player.displayClientMessage(
                    Component.translatable("block.galriria.genetic_chamber.took", Component.translatable(power.nameKey())), true);
        }
        server.playSound(null, this.worldPosition, SoundEvents.BEACON_POWER_SELECT, SoundSource.BLOCKS, 1.0F, 1.0F);
        setChanged();
    }

    /** Write a power into the occupant without a variant. */
    private void give(ServerPlayer player, Power power, java.util.List<StoredPower> extras) {
        give(player, power, extras, null);
    }

    private void give(ServerPlayer player, Power power, java.util.List<StoredPower> extras,
            @Nullable String variant) {
        // Non-primary powers are granted alongside the current ones; primary ones through a
        // plain grant, with the variant when one is given.
        if (PowerManager.slotOf(power) != PowerManager.Slot.PRIMARY) {
            PowerManager.grantAlongside(player, power, variant);
        } else if (variant != null) {
            PowerManager.grant(player, power, variant);
        } else {
            PowerManager.grant(player, power);
        }
        // Stored extras are restored only after the main power has been granted.
        if (!extras.isEmpty()) {
            PowerManager.restoreCollection(player, extras);
        }
        player.displayClientMessage(
                Component.translatable("block.galriria.genetic_chamber.gave", Component.translatable(power.nameKey())), true);
    }

    /**
     * Whether the occupant may take {@code stored}: always when they have no power, otherwise
     * only if it can be owned alongside what they have.
     */
    private boolean canGive(ServerPlayer player, @Nullable Power stored) {
        // An unresolved power is refused silently.
        if (stored == null) {
            return false;
        }
        if (PowerManager.get(player).isEmpty()) {
            return true;              // a player without powers takes anything
        }
        if (!PowerManager.canOwnAlongside(player, stored)) {
            player.displayClientMessage(Component.translatable(stored == Power.SYMBIOTE
                    ? "power.galriria.symbiote_refuses" : "power.galriria.already_has_power"), true);
            return false;
        }
        return true;
    }

    /**
     * Whether the occupant's power can be drawn into a vial: they need a power, and the
     * symbiote and the lantern refuse.
     */
    private boolean canTake(ServerPlayer player) {
        Power power = PowerManager.get(player).orElse(null);
        if (power == null) {
            player.displayClientMessage(Component.translatable("block.galriria.genetic_chamber.nothing"), true);
            return false;
        }
        if (power == Power.SYMBIOTE || power == Power.LANTERN) {
            player.displayClientMessage(Component.translatable(power == Power.SYMBIOTE
                    ? "item.galriria.basic_injection.symbiote" : "item.galriria.basic_injection.lantern"), true);
            return false;
        }
        return true;
    }

    public Component getDisplayName() {
        return Component.translatable("container.galriria.genetic_chamber");
    }

    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new GeneticChamberMenu(containerId, inventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Countdown and subject are saved so a cycle in progress resumes after a reload.
        tag.putInt("Ticks", this.ticks);
        if (this.subject != null) {
            tag.putUUID("Subject", this.subject);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key reads as 0, so the chamber loads idle.
        this.ticks = tag.getInt("Ticks");
        // Without a saved subject it stays null, and apply() then does nothing.
        this.subject = tag.hasUUID("Subject") ? tag.getUUID("Subject") : null;
    }
}
