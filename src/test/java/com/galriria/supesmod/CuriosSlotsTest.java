package com.galriria.supesmod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galriria.supesmod.compat.CuriosCompat;
import com.galriria.supesmod.power.Spectrum;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import standin.Out;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;

/** Job 40: the ring slots the mod's Curios data gives a player, and the rule that keeps a bonded ring on. */
class CuriosSlotsTest extends HostTest {

    /** The player takes the stack out of the curio slot, as from Curios' screen; gives what was printed. */
    private static List<String> takeOff(String slot, List<ItemStack> taken) {
        List<String> out = new ArrayList<>();
        Consumer<String> listener = out::add;
        Out.listen(listener);
        try {
            taken.add(CuriosApi.unequip(player(), slot, 0));
        } finally {
            Out.unlisten(listener);
        }
        return out;
    }

    private static void bond(boolean bonded) {
        Spectrum spectrum = player().getData(GalririaAttachments.SPECTRUM.get());
        spectrum.setBonded(bonded);
        player().setData(GalririaAttachments.SPECTRUM.get(), spectrum);
    }

    @Test
    void aBondedRingCannotBeTakenOff() {
        play("/galriria debug spectrum ring will", "button Accept");
        assertTrue(CuriosCompat.inSlot(player(), CuriosCompat.SLOT_POWER_RING).is(GalririaItems.LANTERN_RING.get()));

        bond(true);
        List<ItemStack> taken = new ArrayList<>();
        assertPrinted(takeOff(CuriosCompat.SLOT_POWER_RING, taken), "[actionbar] The bond holds the ring in place.");
        assertTrue(taken.get(0).isEmpty());
        assertTrue(CuriosCompat.inSlot(player(), CuriosCompat.SLOT_POWER_RING).is(GalririaItems.LANTERN_RING.get()));

        bond(false);
        takeOff(CuriosCompat.SLOT_POWER_RING, taken);
        assertTrue(taken.get(1).is(GalririaItems.LANTERN_RING.get()));
        assertTrue(CuriosCompat.inSlot(player(), CuriosCompat.SLOT_POWER_RING).isEmpty());
    }

    @Test
    void theSecondRingSlotTakesALanternRingOnlyFromABondedWearer() {
        for (String slot : List.of(CuriosCompat.SLOT_POWER_RING, CuriosCompat.SLOT_POWER_RING_LEFT,
                CuriosCompat.SLOT_KRYPTONITE_RING, CuriosCompat.SLOT_GAUNTLET)) {
            assertTrue(CuriosCompat.put(player(), slot, ItemStack.EMPTY), () -> "the player has no " + slot + " slot");
        }
        Predicate<SlotResult> chosenPair = CuriosApi.getCurioPredicate(
                ResourceLocation.fromNamespaceAndPath("galriria", "chosen_pair")).orElseThrow();
        ItemStack ring = new ItemStack(GalririaItems.LANTERN_RING.get());
        ring.set(GalririaDataComponents.LANTERN_COLOR.get(), "fear");
        SlotContext left = new SlotContext(CuriosCompat.SLOT_POWER_RING_LEFT, player(), 0);

        assertFalse(chosenPair.test(new SlotResult(left, ring)));
        bond(true);
        assertTrue(chosenPair.test(new SlotResult(left, ring)));
        assertFalse(chosenPair.test(new SlotResult(left, new ItemStack(GalririaItems.KRYPTONITE_RING.get()))));
    }
}
