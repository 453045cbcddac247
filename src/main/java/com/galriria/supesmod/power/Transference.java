package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

/**
 * <b>Transference</b> — passing powers from one player to another.
 */
public final class Transference {
    /** Deep red. */
    public static final int COLOR = 0xFFCE1F1F;

    private Transference() {}

    /** Hand slot index. */
    public static final int SLOT_HAND = 0;

    /** Whether Transference was inherited (its variant is "vestige"). */
    public static boolean inherited(PowerData data) {
        // A missing variant reads as "" and counts as not inherited.
        return "vestige".equals(data.getVariantFor(Power.TRANSFERENCE.id()).orElse(""));
    }

    /**
     * The power ids this holder may offer to pass on.
     */
    public static java.util.List<String> offerable(PowerData data) {
        // Null when no power is active.
        Power active = data.getPower().orElse(null);
        // All for One offers everything it owns except itself.
        if (active == Power.ALL_FOR_ONE) {
            java.util.List<String> ids = new java.util.ArrayList<>();
            for (String id : data.ownedPowerIds()) if (!id.equals(Power.ALL_FOR_ONE.id())) ids.add(id);
            return ids;
        }
        // An inherited holder may offer only One for All, if they have it.
        if (inherited(data)) {
            // Both results are immutable.
            return data.hasPowerId(Power.ONE_FOR_ALL.id())
                    ? java.util.List.of(Power.ONE_FOR_ALL.id()) : java.util.List.of();
        }
        // Everyone else offers everything but the Lantern.
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (String id : data.ownedPowerIds()) {
            if (!Power.LANTERN.id().equals(id)) ids.add(id);
        }
        return ids;
    }

    /**
     * Moves every power {@code giver} owns to {@code target}, except the Lantern while the giver wears a
     * power ring.
     *
     * @return whether there was anything to give
     */
    public static boolean giveEverything(net.minecraft.server.level.ServerPlayer giver,
                                         net.minecraft.server.level.ServerPlayer target) {
        PowerData data = giver.getData(GalririaAttachments.POWER.get());
        java.util.List<PowerData.Owned> all = new java.util.ArrayList<>();
        PowerData.Owned keptLantern = null;
        for (String id : data.ownedPowerIds()) {
            // A Lantern worn as a ring stays with the giver.
            if (Power.LANTERN.id().equals(id) && com.galriria.supesmod.power.RingSlots.wearingPowerRing(giver)) {
                keptLantern = data.ownedById(id).orElse(null);
                continue;
            }
            data.ownedById(id).ifPresent(all::add);
        }
        // False means neither player was changed.
        if (all.isEmpty()) return false;

        // Copy everything out before the giver's powers are removed.
        record Carried(String id, String variant, boolean skin, boolean host) {}
        java.util.List<Carried> carried = new java.util.ArrayList<>(all.size());
        for (PowerData.Owned o : all) {
            // The variant is null when the owned power has none.
            carried.add(new Carried(o.id(), o.variant().orElse(null), o.arachnidSkin(), o.arachnidHost()));
        }
        PowerManager.remove(giver);
        if (keptLantern != null) {
            PowerManager.addOwnedPower(giver, keptLantern.id(), keptLantern.variant().orElse(null),
                    keptLantern.arachnidSkin(), keptLantern.arachnidHost());
        }
        for (Carried c : carried) {
            PowerManager.addOwnedPower(target, c.id(), c.variant(), c.skin(), c.host());
        }
        giver.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("power.galriria.transference.gave_all"), false);
        target.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("power.galriria.transference.got_all"), false);
        return true;
    }

    /**
     * Hands One for All down.
     *
     * <p>The giver drops every other "vestige" power, keeps the embers of their own One for All variant
     * as the active power and keeps their tolerance. The receiver gets One for All as the eighth or
     * ninth wielder (see {@link com.galriria.supesmod.power.OneForAllWielder}), chosen at random.
     */
    public static void passOn(net.minecraft.server.level.ServerPlayer giver,
                              net.minecraft.server.level.ServerPlayer target) {
        PowerData gd = giver.getData(GalririaAttachments.POWER.get());
        // A One for All with no variant is treated as the eighth wielder's.
        String was = gd.getVariantFor(Power.ONE_FOR_ALL.id()).orElse(
                com.galriria.supesmod.power.OneForAllWielder.EIGHTH.id());
        // Read before any removal so it can be put back afterwards.
        float tolerance = gd.getTolerance();
        // The receiver becomes the eighth or the ninth wielder at random.
        String theirs = giver.getRandom().nextBoolean()
                ? com.galriria.supesmod.power.OneForAllWielder.EIGHTH.id()
                : com.galriria.supesmod.power.OneForAllWielder.NINTH.id();

        // Drop every other inherited ("vestige") power from the giver.
        for (String id : java.util.List.copyOf(gd.ownedPowerIds())) {
            if ("vestige".equals(gd.getVariantFor(id).orElse(""))
                    && !id.equals(Power.ONE_FOR_ALL.id())) {
                PowerManager.removeOwnedPower(giver, id);
            }
        }

        // Swap the giver's One for All for its embers.
        PowerManager.removeOwnedPower(giver, Power.ONE_FOR_ALL.id());
        PowerManager.addOwnedPower(giver, Power.ONE_FOR_ALL.id(),
                com.galriria.supesmod.power.OneForAllWielder.embersOf(was), false, false);
        // Restore the giver's tolerance and keep One for All active.
        PowerData after = giver.getData(GalririaAttachments.POWER.get());
        after.setTolerance(tolerance);
        giver.setData(GalririaAttachments.POWER.get(), after);
        PowerManager.setActivePower(giver, Power.ONE_FOR_ALL.id());

        // The receiver gets the full wielder variant, not embers.
        PowerManager.addOwnedPower(target, Power.ONE_FOR_ALL.id(), theirs, false, false);
        giver.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("power.galriria.transference.embers"), false);
        // The wielder name is looked up by the variant id chosen above.
        target.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                "power.galriria.ofa.inherited",
                net.minecraft.network.chat.Component.translatable(
                        "power.galriria.ofa.wielder." + theirs)), false);
    }
}
