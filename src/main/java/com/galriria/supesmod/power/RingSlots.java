package com.galriria.supesmod.power;

import com.galriria.supesmod.compat.CuriosCompat;
import com.galriria.supesmod.item.LanternRingItem;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Keeps the ring curio slots in step with the bearer's powers. A lantern ring in the
 * {@code power_ring} slot grants the Lantern power in the ring's colour and takes it away
 * when removed. A lantern ring in the {@code power_ring_left} slot stays only while the
 * Spectrum is bonded. The {@link GalririaItems#KRYPTONITE_RING} sets the
 * {@link GalririaAttachments#KRYPTONITE_RING} flag while worn.
 *
 * Skipped entirely inside the Vestige Realm.
 */
public final class RingSlots {

    private RingSlots() {}

    /** Whether the bearer holds the Lantern power. */
    public static boolean ringGranted(PowerData d) {
        return d.hasPowerId(Power.LANTERN.id());
    }

    /** The Lantern power rides its ring ({@link RingSlots#lantern}), so it cannot be
     *  removed while that ring is worn. */
    public static boolean untouchable(ServerPlayer p, String powerId) {
        // This applies only to the Lantern id, and only while a lantern ring sits in the power
        // ring slot.
        return Power.LANTERN.id().equals(powerId) && wearingPowerRing(p);
    }

    /** Whether a lantern ring occupies the power ring slot. */
    public static boolean wearingPowerRing(ServerPlayer p) {
        return CuriosCompat.inSlot(p, "power_ring").getItem() instanceof LanternRingItem;
    }

    /** Claim or release the Lantern power with the ring, check the left ring, and turn the
     *  kryptonite ring into its flag. */
    public static void tick(ServerPlayer p) {
        // Inside the realm nothing is granted or removed, and the kryptonite flag keeps its last
        // value.
        if (VestigeRealm.inRealm(p)) {
            return;
        }
        lantern(p);
        otherLantern(p);
        kryptonite(p);
    }

    private static void lantern(ServerPlayer p) {
        PowerData d = p.getData(GalririaAttachments.POWER.get());
        ItemStack worn = CuriosCompat.inSlot(p, "power_ring");
        boolean ring = worn.getItem() instanceof LanternRingItem;
        boolean held = d.hasPowerId(Power.LANTERN.id());

        // With no ring, a held Lantern is removed however it was gained.
        if (!ring) {
            if (held) {
                PowerManager.removeOwnedPower(p, Power.LANTERN.id());
                p.displayClientMessage(Component.translatable("item.galriria.lantern_ring.removed"), true);
            }
            return;
        }

        // A ring with an unknown or missing colour counts as Will.
        String color = LanternColor.byId(LanternRingItem.colorOf(worn))
                .orElse(LanternColor.WILL).id();

        // With Arachnid and Symbiote also held there is no room for the Lantern: drop it.
        if (held && d.hasPowerId(Power.ARACHNID.id()) && d.hasPowerId(Power.SYMBIOTE.id())) {
            PowerManager.removeOwnedPower(p, Power.LANTERN.id());
            p.displayClientMessage(Component.translatable("power.galriria.secondary_full"), true);
            return;
        }

        if (!held) {
            if (!PowerManager.canOwnAlongside(p, Power.LANTERN)) {
                // Every 40 ticks rather than every tick, so the message is not spammed.
                if (p.tickCount % 40 == 0) {
                    p.displayClientMessage(Component.translatable("power.galriria.secondary_full"), true);
                }
                return;
            }
            // Grant the Lantern in the ring's colour, with a matching battery.
            PowerManager.addOwnedPower(p, Power.LANTERN.id(), color, false, false);
            giveBattery(p, color);
            p.displayClientMessage(Component.translatable("item.galriria.lantern_ring.equipped",
                    Component.translatable("lantern.galriria.color." + color)), true);
            return;
        }

        // A ring of another colour re-grants the Lantern in that colour.
        String was = d.getVariantFor(Power.LANTERN.id()).orElse("");
        if (!color.equals(was)) {
            // Removing first lets the new colour become the variant. The battery is skipped if one
            // of that colour is already carried.
            PowerManager.removeOwnedPower(p, Power.LANTERN.id());
            PowerManager.addOwnedPower(p, Power.LANTERN.id(), color, false, false);
            giveBattery(p, color);
        }
    }

    /**
     * The left-hand lantern ring. Without a Spectrum bond it is taken off and returned to
     * the inventory (or dropped at the player's feet). With a bond, each new colour worn
     * there brings its battery once.
     */
    private static void otherLantern(ServerPlayer p) {
        ItemStack here = CuriosCompat.inSlot(p, "power_ring_left");
        if (here.getItem() instanceof LanternRingItem
                && !p.getData(GalririaAttachments.SPECTRUM.get()).bonded()) {
            // The slot is emptied before the ring is returned, so it is never in both places.
            CuriosCompat.put(p, "power_ring_left", ItemStack.EMPTY);
            // If the inventory cannot take it, the ring drops at the player's feet.
            if (!p.getInventory().add(here)) {
                p.drop(here, false);
            }
            p.displayClientMessage(Component.translatable("item.galriria.lantern_ring.not_chosen"), true);
            // Forget the last colour, so a ring worn after bonding gets its battery.
            p.setData(GalririaAttachments.LEFT_RING_BATTERY.get(), "");
            return;
        }
        if (!(here.getItem() instanceof LanternRingItem)) {
            // An empty slot forgets the colour, so putting the same ring back gives a battery
            // again if none is carried.
            p.setData(GalririaAttachments.LEFT_RING_BATTERY.get(), "");
            return;
        }
        String color = LanternColor.byId(LanternRingItem.colorOf(here))
                .orElse(LanternColor.WILL).id();
        // The same colour as last time gives nothing. A battery comes once per colour change.
        if (color.equals(p.getData(GalririaAttachments.LEFT_RING_BATTERY.get()))) {
            return;
        }
        p.setData(GalririaAttachments.LEFT_RING_BATTERY.get(), color);
        giveBattery(p, color);
    }

    /**
     * Give a power battery in the colour, unless the inventory already holds one of it.
     */
    private static void giveBattery(ServerPlayer p, String color) {
        // Every inventory slot is scanned, and a match on item plus colour component stops the
        // gift.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.is(GalririaItems.POWER_BATTERY.get())
                    && color.equals(s.get(GalririaDataComponents.LANTERN_COLOR.get()))) {
                return;
            }
        }
        ItemStack battery = new ItemStack(GalririaItems.POWER_BATTERY.get());
        battery.set(GalririaDataComponents.LANTERN_COLOR.get(), color);
        if (!p.getInventory().add(battery)) {
            p.drop(battery, false);
        }
    }

    /** Mirror whether the kryptonite ring is worn into its attachment flag. */
    private static void kryptonite(ServerPlayer p) {
        boolean worn = CuriosCompat.inSlot(p, "kryptonite_ring")
                .is(GalririaItems.KRYPTONITE_RING.get());
        // A missing flag counts as not worn.
        boolean was = Boolean.TRUE.equals(p.getData(GalririaAttachments.KRYPTONITE_RING.get()));
        // The attachment is written only when the state flips.
        if (worn != was) {
            p.setData(GalririaAttachments.KRYPTONITE_RING.get(), worn);
        }
    }
}
