package com.galriria.supesmod.compat;

import com.galriria.supesmod.item.LanternRingItem;
import com.galriria.supesmod.power.Lantern;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.TriState;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.event.CurioCanUnequipEvent;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Direct access to the Curios API: slot lookups, unequip vetoes and slot
 * predicates.
 */
public final class CuriosCompat {
    /**
     * Mod id string for Curios.
     */
    public static final String MODID = "curios";

    /**
     * Slot names passed to the Curios lookups below. Each must match a slot identifier Curios
     * knows, or lookups find nothing.
     */
    public static final String SLOT_GAUNTLET = "gauntlet";
    public static final String SLOT_POWER_RING = "power_ring";
    public static final String SLOT_POWER_RING_LEFT = "power_ring_left";
    public static final String SLOT_KRYPTONITE_RING = "kryptonite_ring";
    public static final String SLOT_GLASSES = "glasses";
    public static final String SLOT_AI_CHIP = "ai_chip";
    public static final String SLOT_SPLICER = "splicer";
    public static final String SLOT_ARC_REACTOR = "arc_reactor";
    public static final String SLOT_BRACELET = "bracelet";

    private CuriosCompat() {
    }

    /**
     * A bonded lantern ring cannot be taken off while the bond holds, and a rage
     * lantern cannot be removed while {@link Lantern#canRemoveRage} refuses it.
     */
    public static void onCanUnequip(CurioCanUnequipEvent e) {
        // Only players are vetoed. For any other entity the event is left as it came.
        if (!(e.getEntity() instanceof Player pl))
            return;
        // The bond check runs before the rage check. A bonded ring is refused with the bond
        // message and never reaches the rage test.
        if (e.getStack().getItem() instanceof LanternRingItem
                && pl.getData(GalririaAttachments.SPECTRUM.get()).bonded()) {
            // FALSE forbids the unequip. Returning without setting a result leaves the decision to
            // Curios.
            e.setUnequipResult(TriState.FALSE);
            // Only the server sends the message, so a check that runs on the client adds none.
            if (!pl.level().isClientSide)
                pl.displayClientMessage(Component.translatable("spectrum.galriria.bonded_holds"),
                        true);
            return;
        }
        // Stacks that are neither bonded rings nor rage lanterns keep the result as it came.
        if (!Lantern.isRage(e.getStack()))
            return;
        if (Lantern.canRemoveRage(pl))
            return;
        e.setUnequipResult(TriState.FALSE);
        if (!pl.level().isClientSide)
            pl.displayClientMessage(
                    Component
                            .translatable("power.galriria.lantern.rage_holds"),
                    true);
    }

    /** First stack in a named slot, read straight from the handler. */
    public static ItemStack inSlot(LivingEntity entity, String slot) {
        // A null entity reads as ItemStack.EMPTY instead of failing in the Curios lookup.
        return entity == null ? ItemStack.EMPTY : findIn(entity, slot);
    }

    /**
     * An empty or unknown slot, or a null entity, gives ItemStack.EMPTY, so this is false for any
     * ordinary item.
     */
    public static boolean wearing(LivingEntity entity, String slot, Item item) {
        return inSlot(entity, slot).is(item);
    }

    /** An item in any slot. */
    public static ItemStack findAnywhere(LivingEntity entity, Item item) {
        // A null entity gives ItemStack.EMPTY, as in inSlot.
        return entity == null ? ItemStack.EMPTY : findItem(entity, item);
    }

    /** Forces a stack into the first position of a slot. */
    public static boolean put(LivingEntity entity, String slot, ItemStack stack) {
        // Returns false for a null entity, an entity without a curios inventory, or an unknown
        // slot name.
        if (entity == null)
            return false;
        Optional<ICuriosItemHandler> inv = CuriosApi.getCuriosInventory(entity);
        if (inv.isEmpty())
            return false;
        return inv.get().getStacksHandler(slot).map(h -> {
            // Only position 0 is written. Whatever sits there is overwritten, not returned, and
            // other positions of the slot are untouched.
            h.getStacks().setStackInSlot(0, stack);
            return true;
        }).orElse(false);
    }

    /**
     * Slots using the "chosen_pair" predicate accept a lantern ring only when the
     * wearer is bonded.
     */
    public static void registerSlotRules() {
        // Curios slots that name the predicate galriria:chosen_pair are checked by this rule.
        CuriosApi.registerCurioPredicate(
                ResourceLocation.fromNamespaceAndPath(
                        "galriria", "chosen_pair"),
                result -> {
                    // Anything that is not a lantern ring is rejected, so such slots hold rings
                    // only.
                    if (!(result.stack().getItem() instanceof LanternRingItem))
                        return false;
                    LivingEntity wearer = result.slotContext().entity();
                    // Without a wearer there is nothing to be bonded, so the ring is rejected.
                    return wearer != null
                            && wearer.getData(
                                    GalririaAttachments.SPECTRUM.get())
                                    .bonded();
                });
    }

    /**
     * Reads position 0 only. A missing inventory or unknown slot gives ItemStack.EMPTY.
     */
    private static ItemStack findIn(LivingEntity entity, String slot) {
        Optional<ICuriosItemHandler> inv = CuriosApi.getCuriosInventory(entity);
        if (inv.isEmpty())
            return ItemStack.EMPTY;
        return inv.get().getStacksHandler(slot)
                .map(h -> h.getStacks().getStackInSlot(0))
                .orElse(ItemStack.EMPTY);
    }

    /** First curio matching the item. A charm worn in any slot counts. */
    private static ItemStack findItem(LivingEntity entity, Item item) {
        // Searches every slot and returns the first match in the order Curios reports. With no
        // inventory or no match it gives ItemStack.EMPTY.
        Optional<ICuriosItemHandler> inv = CuriosApi.getCuriosInventory(entity);
        return inv.flatMap(h -> h.findFirstCurio(s -> s.is(item)))
                .map(res -> res.stack())
                .orElse(ItemStack.EMPTY);
    }
}
