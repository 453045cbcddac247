package com.galriria.supesmod.power;
import com.galriria.supesmod.item.StoredPower;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.network.SyncFormS2C;
import com.galriria.supesmod.network.SyncPowerS2C;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * These are static helpers over the POWER attachment. Every change reads the data, modifies it and
 * writes it back with setData, then re-applies attributes and syncs as needed.
 */
public final class PowerManager {

    private PowerManager() {}

    public static Optional<Power> get(Player player) {
        return player.getData(GalririaAttachments.POWER.get()).getPower();
    }

    public static boolean hasSymbiote(Player player) {
        return player.getData(GalririaAttachments.POWER.get()).hasPowerId(Power.SYMBIOTE.id());
    }

    public static boolean hasPower(Player player, Power p) {
        return player.getData(GalririaAttachments.POWER.get()).hasPowerId(p.id());
    }

    /** Whether this player ignores fall damage — any power that flat-negates it. */
    public static boolean negatesFallDamage(Player player) {
        if (IronMan.survivesFall(player)) return true;
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // The first Gamma power met in the list decides the answer, so any owned powers after it
        // are not checked.
        for (String id : data.ownedPowerIds()) {
            // Ids that no longer resolve to a Power are skipped rather than failing.
            Power p = Power.byId(id).orElse(null);
            if (p == null) continue;
            if (p == Power.ARACHNID || p == Power.MR_FANTASTIC || p == Power.SYMBIOTE || p == Power.BONE_CLAWS) {
                return true;
            }
            if (p.category() == PowerCategory.GAMMA) {
                return !data.isGammaFallVulnerable();
            }
        }
        return false;
    }

    /** Whether this power rides alongside another owned power (Lantern, Symbiote, Black Panther). */
    public static boolean ridesAlongside(Power p) {
        return p == Power.LANTERN || p == Power.SYMBIOTE || p == Power.BLACK_PANTHER;
    }

    /** Which "slot" a power occupies: a primary body/origin, a separable secondary, or a borrowed no-slot. */
    public enum Slot { PRIMARY, SECONDARY, NONE }

    /**
     * The ring, the symbiote and the Worthy are secondary; the Infinity Gauntlet and Black Panther
     * take no slot; every other power costs the one primary slot.
     */
    public static Slot slotOf(Power p) {
        if (p == Power.LANTERN || p == Power.SYMBIOTE || p == Power.WORTHY) return Slot.SECONDARY;
        if (p == Power.INFINITY_GAUNTLET || p == Power.BLACK_PANTHER) return Slot.NONE;
        return Slot.PRIMARY;
    }

    public static boolean holdsSlot(Player player, Slot slot) {
        for (String id : player.getData(GalririaAttachments.POWER.get()).ownedPowerIds()) {
            Power owned = Power.byId(id).orElse(null);
            if (owned != null && slotOf(owned) == slot) return true;
        }
        return false;
    }

    /** Whether the player owns a primary-slot power. */
    public static boolean hasPrimary(Player player) {
        return holdsSlot(player, Slot.PRIMARY);
    }

    /**
     * Whether the incoming power may join the player's collection. An empty collection allows
     * anything and a power never doubles. Otherwise it's one power per slot, with no-slot powers
     * always allowed.
     */
    public static boolean canOwnAlongside(Player player, Power incoming) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        List<String> owned = data.ownedPowerIds();
        // An empty collection accepts any power before the duplicate and slot checks are reached.
        if (owned.isEmpty()) return true;
        if (data.hasPowerId(incoming.id())) return false;
        // A ring or suit joining an existing ring or suit is allowed unless Arachnid or the Worthy is owned.
        boolean ringOrSuit = incoming == Power.LANTERN || incoming == Power.SYMBIOTE;
        // Lantern and the Symbiote are both SECONDARY, so without this branch the slot check below
        // would refuse the second one. This branch answers on its own and skips that check.
        if (ringOrSuit && (data.hasPowerId(Power.LANTERN.id()) || data.hasPowerId(Power.SYMBIOTE.id()))) {
            boolean arachnid = data.hasPowerId(Power.ARACHNID.id()) || incoming == Power.ARACHNID;
            return !arachnid && !data.hasPowerId(Power.WORTHY.id());
        }
        Slot slot = slotOf(incoming);
        return slot == Slot.NONE || !holdsSlot(player, slot);
    }

    /** Whether the Symbiote can be bonded alongside whatever the player already carries. */
    public static boolean canBondSymbiote(Player player) {
        return canOwnAlongside(player, Power.SYMBIOTE) && !hasSymbiote(player);
    }

    /**
     * Adds a power to the collection beside the ones already owned; with nothing owned yet it is
     * a plain {@link #grant}.
     */
    public static void grantAlongside(Player player, Power power, String variant) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // With nothing owned this falls back to a full grant, which also resets effects, sets the
        // variant and broadcasts the form.
        if (data.ownedPowerIds().isEmpty()) {
            grant(player, power, variant);
            return;
        }
        data.addPower(power.id(), variant, false, false);
        // The taint is marked before the data is written back, so Arachnid and the Symbiote held
        // together always leave the symbiote marked.
        syncArachnidTaint(data);
        data.clearZip();
        player.setData(GalririaAttachments.POWER.get(), data);
        PowerAttributes.apply(player);
        if (player instanceof ServerPlayer sp) {
            refreshActive(sp);
        }
    }

    /**
     * Adds Arachnid to a player who wears the Symbiote but lacks Arachnid, and marks the
     * symbiote as arachnid.
     */
    public static void injectArachnidOntoSymbiote(Player player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        if (data.hasPowerId(Power.ARACHNID.id()) || !data.hasPowerId(Power.SYMBIOTE.id())) return;
        data.addPower(Power.ARACHNID.id(), null, false, false);
        data.markSymbioteArachnid();
        player.setData(GalririaAttachments.POWER.get(), data);
        if (player instanceof ServerPlayer sp) {
            refreshActive(sp);
        }
    }

    /**
     * The abilities to surface for a power this player owns, depending on its current form and
     * per-power state.
     */
    public static List<PowerAbility> effectiveAbilities(Player player, Power power) {
        if (power.category() == PowerCategory.TITAN) {
            return Titans.abilities(power, player.getData(GalririaAttachments.POWER.get()).formActiveFor(power.id()));
        }
        if (power == Power.ROGUE) {
            return RogueMoves.abilities(player);
        }
        if (power == Power.GEARSHIFT) {
            return Gearshift.abilities(player);
        }
        if (power == Power.ONE_FOR_ALL) {
            PowerData od = player.getData(GalririaAttachments.POWER.get());
            String ov = od.getVariantFor(Power.ONE_FOR_ALL.id()).orElse("");
            // A Ninth wielder gets the OfaNinth list. Any other One For All variant falls through
            // to the generic resolution below.
            if (OneForAllWielder.isNinth(ov)) {
                return OfaNinth.list(od.getTolerance(), OneForAllWielder.isEmbers(ov),
                        od.toggleFor(Power.ONE_FOR_ALL.id(), 0));
            }
        }
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // Cryo reads its form from toggle 2; the rest from toggle 0.
        boolean formOn = power == Power.CRYOKINESIS
                ? data.toggleFor(Power.CRYOKINESIS.id(), 2) : data.getToggle(0);
        // Fire-Storm's roster is built server-side.
        List<PowerAbility> fs = (power == Power.FIRE_STORM && player instanceof ServerPlayer sp)
                ? Firestorm.abilities(sp) : null;
        // fs is null unless the power is Fire-Storm on a server.
        return SymbioteAbilities.resolve(power, symbioteArachnidSkin(player), data.getVariant().orElse(""),
                formOn, Cyclops.visor(player), fs);
    }

    /** The bonded symbiote's colour variant, or null while not wearing one. */
    public static String symbioteColor(Player player) {
        return player.getData(GalririaAttachments.POWER.get()).symbiote()
                .flatMap(PowerData.Owned::variant).orElse(null);
    }

    /** Whether the bonded symbiote wears the arachnid skin. */
    public static boolean symbioteArachnidSkin(Player player) {
        return player.getData(GalririaAttachments.POWER.get()).symbiote()
                .map(PowerData.Owned::arachnidSkin).orElse(false);
    }

    public static void grant(Player player, Power power) {
        grant(player, power, Quirks.variantFor(power, player.getRandom()));
    }

    public static void grant(Player player, Power power, String variant) {
        // This runs while the previous power is still recorded in the data.
        if (player instanceof ServerPlayer sp) resetEffects(sp);
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // A new power replaces the one in its own slot but keeps owned powers of other slots;
        // a primary power also drops every other primary one.
        Slot incoming = slotOf(power);
        // An owned id is kept only if it is not the incoming id and sits in a different slot than
        // the incoming power. Ids that no longer resolve to a Power are dropped. Example: granting
        // Lantern to a holder of a primary and the Symbiote keeps the primary and drops the
        // Symbiote, since both are secondary.
        data.replaceKeeping(power.id(), id -> Power.byId(id).map(p ->
                !id.equals(power.id()) && slotOf(p) != incoming
                        && (incoming != Slot.PRIMARY || slotOf(p) != Slot.PRIMARY)).orElse(false));
        data.setVariant(variant);
        data.clearZip();
        player.setData(GalririaAttachments.POWER.get(), data);
        // A Minecraft day is 24000 ticks. Example: game time 50000 stores day 2.
        if (power == Power.VILTRUMITE) {
            // Record the current in-game day.
            player.setData(GalririaAttachments.VILTRUMITE_LAST_DAY.get(),
                    player.level().getGameTime() / 24000L);
        }
        PowerAttributes.apply(player);
        // Scrub runs before sync, so the client receives the state after scrubbing.
        if (player instanceof ServerPlayer sp) { scrub(sp); }
        sync(player);
        if (player instanceof ServerPlayer sp) {
            broadcastForm(sp);
            // A 10% chance that Telepath or Telekinesis comes with the other one too.
            if ((power == Power.TELEPATH || power == Power.TELEKINESIS)
                    && sp.getRandom().nextFloat() < 0.10f) {
                Power other = power == Power.TELEPATH ? Power.TELEKINESIS : Power.TELEPATH;
                if (!data.hasPowerId(other.id())) {
                    addOwnedPower(sp, other.id());
                    sp.sendSystemMessage(Component.translatable("power.galriria.mind.both"));
                }
            }
        }
    }

    /** Marks the symbiote as arachnid whenever Arachnid and the Symbiote are owned together. */
    private static void syncArachnidTaint(PowerData data) {
        if (data.hasPowerId(Power.ARACHNID.id()) && data.hasPowerId(Power.SYMBIOTE.id())) {
            data.markSymbioteArachnid();
        }
    }

    /** Bonds the symbiote, adding it to the collection beside whatever is held. */
    public static void bondSymbiote(Player player, String color, boolean arachnidSkin, boolean arachnidHost) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        data.addPower(Power.SYMBIOTE.id(), color, arachnidSkin, arachnidHost);
        syncArachnidTaint(data);
        data.clearZip();
        player.setData(GalririaAttachments.POWER.get(), data);
        if (player instanceof ServerPlayer sp) refreshActive(sp);
    }

    /** Rotates which owned power is active. */
    public static void switchPower(ServerPlayer player) {
        switchPower(player, 1);
    }

    /** {@code direction} is the step through the owned powers, e.g. +1 for next / -1 for previous. */
    public static void switchPower(ServerPlayer player, int direction) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // With one power or none there is nothing to cycle, so nothing is saved and no message is
        // shown.
        if (data.ownedCount() <= 1) return;
        data.cycleActive(direction);
        player.setData(GalririaAttachments.POWER.get(), data);
        refreshActive(player);
        data.getPower().ifPresent(p -> player.displayClientMessage(
                Component.translatable(p.nameKey()), true));
    }

    /** Makes the named owned power active. */
    public static void selectPower(ServerPlayer player, String powerId) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // If the id is not owned, nothing is saved and no refresh happens.
        if (!data.setActiveById(powerId)) return;
        player.setData(GalririaAttachments.POWER.get(), data);
        refreshActive(player);
        data.getPower().ifPresent(p -> player.displayClientMessage(
                Component.translatable(p.nameKey()), true));
    }

    /** Same as {@link #refreshActive}. */
    public static void refresh(ServerPlayer player) {
        refreshActive(player);
    }

    /** Clears active-only effects, re-applies the now-active power, and syncs. */
    public static void refreshActive(ServerPlayer player) {
        // Order matters here. Effects are cleared first, then attributes and toggles are
        // re-applied, and only then is the state synced and broadcast, so clients see the final
        // result.
        resetEffects(player);
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        PowerAttributes.apply(player);
        applyToggleEffects(player, data);
        sync(player);
        broadcastForm(player);
    }

    /**
     * Pulls every power out as storable records and empties the collection. All For One is
     * removed but not stored.
     */
    public static java.util.List<StoredPower> drainCollection(Player player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        java.util.List<StoredPower> taken = new java.util.ArrayList<>();
        // This walks a copy because the second loop removes ids from the owned list. All For One
        // is skipped here but is still removed below.
        for (String id : new java.util.ArrayList<>(data.ownedPowerIds())) {
            if (id.equals(Power.ALL_FOR_ONE.id())) continue;
            data.ownedById(id).ifPresent(o -> taken.add(new StoredPower(
                    id, o.variant(), o.arachnidSkin(), o.arachnidHost(), o.hidden())));
        }
        // This also iterates a copy, since removePowerId changes the owned list while it runs.
        for (String id : new java.util.ArrayList<>(data.ownedPowerIds())) data.removePowerId(id);
        player.setData(GalririaAttachments.POWER.get(), data);
        if (player instanceof ServerPlayer sp) {
            resetEffects(sp);
            PowerAttributes.remove(sp);
            scrub(sp);
            sync(sp);
            broadcastForm(sp);
        }
        return taken;
    }

    /** Gives stored powers back; if All For One is owned, it becomes the active power. */
    public static void restoreCollection(Player player, java.util.List<StoredPower> stored) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        for (StoredPower sp : stored) {
            // A stored power without a variant is added with a null variant.
            data.addPower(sp.id(), sp.variant().orElse(null), sp.arachnidSkin(), sp.arachnidHost());
            data.setPowerHidden(sp.id(), sp.hidden());
        }
        // indexOf gives -1 when All For One is absent, which leaves the active index as addPower
        // set it.
        int afo = data.ownedPowerIds().indexOf(Power.ALL_FOR_ONE.id());
        if (afo >= 0) data.setActiveIndex(afo);
        player.setData(GalririaAttachments.POWER.get(), data);
        if (player instanceof ServerPlayer sp) {
            refreshActive(sp);
        }
    }

    /** Removes just the active power, keeping anything else the collection holds; {@link #remove} wipes it all. */
    public static Optional<Power> removeActive(Player player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        java.util.Optional<Power> active = data.getPower();
        // With no active power nothing is removed and an empty Optional is returned.
        active.ifPresent(p -> removeOwned(player, p.id()));
        return active;
    }

    /**
     * Removes the Symbiote alone; on a server, a player left with no power is fully cleared via
     * {@link #remove}. Returns false if no Symbiote was owned.
     */
    public static boolean removeSymbiote(Player player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        if (!data.hasPowerId(Power.SYMBIOTE.id())) return false;
        if (player instanceof ServerPlayer sp) {
            removeOwnedPower(sp, Power.SYMBIOTE.id());
            // This re-reads the data after the removal. If no power is left, the player is cleared
            // fully rather than refreshed.
            if (!sp.getData(GalririaAttachments.POWER.get()).hasPower()) remove(sp);
        } else {
            removeOwned(player, Power.SYMBIOTE.id());
        }
        return true;
    }

    /** Removes one owned power, then either clears the player entirely or refreshes the now-active power. */
    private static void removeOwned(Player player, String powerId) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        data.removePowerId(powerId);
        player.setData(GalririaAttachments.POWER.get(), data);
        if (player instanceof ServerPlayer sp) scrub(sp);
        // When nothing is left, remove runs the full clear, including its own scrub. Otherwise the
        // remaining active power is re-applied.
        if (!data.hasPower()) {
            remove(player);
        } else if (player instanceof ServerPlayer sp) {
            refreshActive(sp);
        }
    }

    /** Strips the player's power entirely: data, attributes, synced effects. */
    public static void remove(Player player) {
        if (player instanceof ServerPlayer sp) {
            resetEffects(sp);
            updateNightVision(sp, false);
        }
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        data.clear();
        player.setData(GalririaAttachments.POWER.get(), data);
        PowerAttributes.remove(player);
        if (player instanceof ServerPlayer sp) { scrub(sp); }
        sync(player);
        if (player instanceof ServerPlayer sp) broadcastForm(sp);
    }

    /** Re-applies attributes and toggle effects to this player and re-syncs. */
    public static void reapply(Player player) {
        PowerAttributes.apply(player);
        sync(player);
        if (player instanceof ServerPlayer sp) {
            applyToggleEffects(sp, sp.getData(GalririaAttachments.POWER.get()));
            broadcastForm(sp);
        }
    }

    /** While this player is being ticked, syncs and form broadcasts are only flagged as pending. */
    private static ServerPlayer tickingOwned;
    private static boolean pendingSync;
    private static boolean pendingForm;

    public static void sync(Player player) {
        // The null check matters because tickingOwned may itself be null; without it a null player
        // would set pendingSync instead of falling through. While the ticked player is the target,
        // this only flags the sync and sends nothing.
        if (player == tickingOwned && player != null) { pendingSync = true; return; }
        if (player instanceof ServerPlayer sp) {
            PowerData d = sp.getData(GalririaAttachments.POWER.get());
            // Solar flare takes priority over everything else. Example: flare 5 ticks with
            // kryptonite severity 3 sends 1; no flare but a solar penalty or kryptonite sends 2;
            // all zero sends 0.
            int tr = d.getSolarFlareTicks() > 0 ? 1
                    : (d.getSolarPenaltyTicks() > 0 || d.getKryptoniteSeverity() > 0) ? 2 : 0;
            // The packet carries a clone of the cooldowns and a copy of the owned ids, not the
            // live objects held in the data.
            GalririaNetwork.syncTo(sp, new SyncPowerS2C(
                    d.getPowerId().orElse(""), d.getVariant().orElse(""),
                    d.togglesMask(), d.getCooldowns().clone(),
                    d.ownedCount(), d.getLanternEnergy(), d.getLanternEnergyLeft(),
                    d.getSolarCharge(), d.getKineticCharge(), d.getStockpile(), d.getFaJin(), d.getBlink(), d.getAbsorbed(), d.getSweat(), d.getHeat(), d.getBalance(), d.getTolerance(), d.percentArray(), d.getBrokenArm(), d.getBrokenLeg(), tr, symbioteArachnidSkin(sp),
                    List.copyOf(d.ownedPowerIds()), com.galriria.supesmod.power.Erasure.erased(d)));
        }
    }

    /** Tells everyone tracking this player what their power looks like. */
    public static void broadcastForm(ServerPlayer sp) {
        // While this player is being ticked, the form is only marked as pending and no packet goes
        // out.
        if (sp == tickingOwned) { pendingForm = true; return; }
        GalririaNetwork.broadcastForm(sp, formPayload(sp));
    }

    /** Broadcasts whether the tendrils are out; sends nothing when the state is unchanged. */
    public static void syncTendrils(ServerPlayer sp, PowerData d) {
        boolean out = com.galriria.supesmod.power.Tendrils.out(d);
        // An unchanged state sends no packet. The shown flag is stored before broadcasting so the
        // next call compares against what was sent.
        if (out == d.getTendrilsShown()) return;
        d.setTendrilsShown(out);
        com.galriria.supesmod.network.GalririaNetwork.broadcastTendrils(sp, out);
    }

    /** Broadcasts whether the Bone Claws are out (and single); sends nothing when unchanged. */
    public static void syncClaws(ServerPlayer sp, PowerData d) {
        boolean out = d.hasPowerId(Power.BONE_CLAWS.id()) && d.toggleFor(Power.BONE_CLAWS.id(), 0);
        boolean single = out && d.getClawsSingle();
        // Both flags must match for the broadcast to be skipped. Single is forced false whenever
        // the claws are in.
        if (out == d.getClawsShownOut() && single == d.getClawsShownSingle()) return;
        d.setClawsShown(out, single);
        com.galriria.supesmod.network.GalririaNetwork.broadcastClaws(sp, out, single);
    }

    /**
     * The other forms worn at once beside the primary one: every owned power currently in form,
     * plus the Thing always. Bone Claws are excluded.
     */
    private static java.util.List<String> extraForms(PowerData d, String primaryId) {
        java.util.List<String> extras = new java.util.ArrayList<>();
        for (String id : d.ownedPowerIds()) {
            if (id.equals(primaryId) || Power.BONE_CLAWS.id().equals(id)) continue;
            // The Thing is always listed even when its form is off. Bone Claws never are, since
            // they are broadcast separately by syncClaws.
            if (d.formActiveFor(id) || Power.THING.id().equals(id)) extras.add(id);
        }
        return extras;
    }

    private static java.util.List<String> extraVariants(PowerData d, java.util.List<String> ids) {
        java.util.List<String> vars = new java.util.ArrayList<>(ids.size());
        for (String id : ids) {
            // An empty string stands in for a missing variant, so this list stays index-aligned
            // with ids.
            vars.add(d.ownedById(id).flatMap(PowerData.Owned::variant).orElse(""));
        }
        return vars;
    }

    /** A form that wears nothing, sent for an erased player. */
    private static com.galriria.supesmod.network.SyncFormS2C bareForm(ServerPlayer sp) {
        // Empty ids, no form, zero meter and empty extra lists make the client draw the player
        // with no power.
        return new com.galriria.supesmod.network.SyncFormS2C(
                sp.getId(), "", "", false, false, 0, 0, List.of(), List.of(), false, 0);
    }

    /** What this player actually looks like when rendered — may diverge from {@code getPower()}. */
    public static com.galriria.supesmod.network.SyncFormS2C formPayload(ServerPlayer sp) {
        PowerData d = sp.getData(GalririaAttachments.POWER.get());
        // An erased player renders bare, whatever power or form they hold.
        if (com.galriria.supesmod.power.Erasure.erased(d)) return bareForm(sp);
        // An active Sentry with void ticks left renders in form.
        if (d.getPower().orElse(null) == Power.SENTRY && d.getVoidTicks() > 0) {
            List<String> ids = extraForms(d, Power.SENTRY.id());
            return new com.galriria.supesmod.network.SyncFormS2C(
                    sp.getId(), Power.SENTRY.id(), d.getVariant().orElse(""), true, false, 0,
                    d.ownedCount(), ids, extraVariants(d, ids), false, 0);
        }
        PowerData.Owned shown = d.renderFormOwned().orElse(null);
        if (shown != null) {
            int meter = 0;
            if (Power.ONE_FOR_ALL.id().equals(shown.id())) {
                meter = d.getPercentFor(Power.ONE_FOR_ALL.id(), 0);
            } else if (Power.FLAME.id().equals(shown.id())) {
                // Heat is scaled to a whole percent, and 1000 is added while blue. Example: heat
                // 0.456 while blue gives round(45.6) + 1000 = 1046.
                meter = Math.round(d.getHeat() * 100f) + (Flame.blue(sp) ? 1000 : 0);
            }
            // An arachnid-skinned symbiote shows the spider suit only while Arachnid is still owned.
            boolean arach = shown.arachnidSkin();
            if (com.galriria.supesmod.power.Power.SYMBIOTE.id().equals(shown.id()) && shown.arachnidSkin()) {
                arach = d.hasPowerId(com.galriria.supesmod.power.Power.ARACHNID.id());
                // For an arachnid-skinned symbiote the meter carries the suit state instead: 0
                // while Arachnid is still owned, 1 once it is gone.
                meter = arach ? 0 : 1;
            }
            List<String> ids = extraForms(d, shown.id());
            return new com.galriria.supesmod.network.SyncFormS2C(
                    sp.getId(), shown.id(), shown.variant().orElse(""), true, arach,
                    meter, d.ownedCount(), ids, extraVariants(d, ids), Lantern.maskless(d),
                    Lantern.maskShift(sp));
        }
        // In this case nothing is in form: the active id is sent with the form flag false and a
        // zero meter.
        List<String> ids = extraForms(d, d.getPowerId().orElse(""));
        return new com.galriria.supesmod.network.SyncFormS2C(
                sp.getId(), d.getPowerId().orElse(""), d.getVariant().orElse(""), false, false, 0,
                d.ownedCount(), ids, extraVariants(d, ids), Lantern.maskless(d), Lantern.maskShift(sp));
    }

}
