package com.galriria.supesmod.power;

import com.galriria.supesmod.block.LanternConstructBlock;
import com.galriria.supesmod.block.entity.MjolnirBlockEntity;
import com.galriria.supesmod.block.entity.StormbreakerBlockEntity;
import com.galriria.supesmod.entity.BlastProjectile;
import com.galriria.supesmod.item.ArcReactor;
import com.galriria.supesmod.item.BlackPantherNecklaceItem;
import com.galriria.supesmod.item.HeroSuitItem;
import com.galriria.supesmod.item.IronSuit;
import com.galriria.supesmod.item.IronSuitItem;
import com.galriria.supesmod.item.MarkFiveCaseItem;
import com.galriria.supesmod.item.MjolnirItem;
import com.galriria.supesmod.item.StoredPower;
import com.galriria.supesmod.item.ThorWeapon;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.network.SyncFormS2C;
import com.galriria.supesmod.network.SyncPowerS2C;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.registry.GalririaDataComponents;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3f;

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


    /** Server-side logic for powers. */

    /** Triggers the ability in the given ability slot. */
    public static void useAbility(ServerPlayer player, int slot) {
        if (GammaRevive.down(player)) return; // a downed player can't use powers

        PowerData data = player.getData(GalririaAttachments.POWER.get());
        Optional<Power> maybe = data.getPower();
        if (maybe.isEmpty()) return;
        Power power = maybe.get();
        List<PowerAbility> abilities = effectiveAbilities(player, power);
        // The slot indexes the effective ability list for this player, not the power's own list,
        // so the valid range can change with state; out-of-range and negative slots are ignored
        // silently.
        if (slot < 0 || slot >= abilities.size()) return;
        PowerAbility ability = abilities.get(slot);
        // The block checks run in a fixed order, and only the first one that matches shows its
        // action-bar message. Reordering them changes which message a player sees when several
        // apply.
        if (Viltrumite.silenced(player)) {
            player.displayClientMessage(Component.translatable("power.galriria.viltrumite.silenced"), true);
            return;
        }
        if (RogueMoves.silenced(player)) {
            player.displayClientMessage(Component.translatable("power.galriria.rogue.silenced"), true);
            return;
        }
        // a form-gated ability is dormant until the form toggle is on
        if (ability.isFormGatedFor(power, data.getVariant().orElse("")) && power.hasForm() && !data.getToggle(0)) return;
        // SPACE_SHIELD itself is exempt, so the shield ability stays usable while shielded.
        if (SpaceStone.shielded(player) && ability != PowerAbility.SPACE_SHIELD) {
            player.displayClientMessage(Component.translatable("power.galriria.stone.shielded"), true);
            return;
        }
        // LANTERN_SUIT is exempt, so the suit can still be toggled while a held construct fills
        // the hands.
        if (HeldConstruct.handsFull(player) && ability != PowerAbility.LANTERN_SUIT) {
            player.displayClientMessage(Component.translatable("power.galriria.lantern.hands_full"), true);
            return;
        }
        // Erasure is read from the power data, not from the player.
        if (Erasure.erased(data)) {
            player.displayClientMessage(Component.translatable("power.galriria.erasure.erased"), true);
            return;
        }
        if (power == Power.ONE_FOR_ALL && OneForAll.embersBlocked(data, ability)) {
            player.displayClientMessage(Component.translatable("power.galriria.ofa.embers_need_cowling"), true);
            return;
        }
        if (power == Power.FLAME && Flame.burntOut(data)) {
            player.displayClientMessage(Component.translatable("power.galriria.flame.burnt_out"), true);
            return;
        }
        if (power == Power.ENGINE && Engine.stalled(data)) {
            player.displayClientMessage(Component.translatable("power.galriria.engine.stalled"), true);
            return;
        }
        // Unlike the checks above, a Kryptonian block returns without any message.
        if (power == Power.KRYPTONIAN && kryptonianBlocked(data)) return;
        // Usage is marked only after every gate above has passed, but before the switch, so it is
        // also marked when the ability then does nothing, such as an INSTANT ability still on
        // cooldown or a HELD ability ExplosionMoves doesn't own.
        PowerUse.mark(player, power.id());

        // Only HELD, TOGGLE and INSTANT do anything; any other type reaches the empty default. A
        // HELD ability acts only if ExplosionMoves owns it.
        switch (ability.type()) {
            case HELD -> {
                if (ExplosionMoves.ownsHeld(ability)) ExplosionMoves.tap(player, data, slot);
            }
            case TOGGLE -> {
                // These return before toggleSlot and before the sync at the end of this branch, so
                // their handlers own the slot state.
                if (ability == PowerAbility.COL_STEAM) { Titans.toggleSteam(player, data, slot); return; }
                if (ability == PowerAbility.SHAZAM_TRANSFORM) { Shazam.speak(player); return; }
                // Invisible Woman: sneaking cloaks the group instead
                if (power == Power.INVISIBLE_WOMAN && ability == PowerAbility.INVISIBILITY && player.isShiftKeyDown()) {
                    // The group cloak returns before toggleSlot, so the player's own invisibility
                    // toggle is left unchanged.
                    Fantastic.groupCloak(player);
                    return;
                }
                // Only turning slot 0 on is blocked; with the toggle already on, the press still
                // goes through and turns it off.
                if (power == Power.ONE_FOR_ALL && slot == 0 && !data.getToggle(0) && OneForAll.burntOutEmbers(data)) {
                    player.displayClientMessage(Component.translatable("power.galriria.ofa.embers_spent"), true);
                    return;
                }
                if (power == Power.TIME_STONE && ability == PowerAbility.TIME_LOOP) {
                    // sneaking with the loop armed restores instead of disarming
                    if (player.isShiftKeyDown() && data.getToggle(slot)) {
                        // If no loop can be restored, the message is shown and the loop stays
                        // armed.
                        if (!TimeLoop.restore(player)) {
                            player.displayClientMessage(Component.translatable("power.galriria.stone.loop_none"), true);
                        }
                        return;
                    }
                    // toggleSlot returns the new state: true means the loop was just armed, false
                    // means it was just disarmed.
                    boolean armed = data.toggleSlot(slot);
                    if (armed) TimeLoop.mark(player);
                    else TimeLoop.drop(player);
                    sync(player);
                    return;
                }
                if (power == Power.BONE_CLAWS && ability == PowerAbility.CLAWS) {
                    // BoneClaws.press manages the toggle itself. The effects and attributes are
                    // applied before the claw and form broadcasts, so those broadcasts carry the
                    // updated state.
                    BoneClaws.press(player, data);
                    applyToggleEffects(player, data);
                    PowerAttributes.apply(player);
                    syncClaws(player, data);
                    broadcastForm(player);
                    sync(player);
                    return;
                }
                // an unset size dial starts at 74 percent when engaged
                if ((power == Power.REALITY_STONE || power == Power.REALITY_MANIPULATION)
                        && ability == PowerAbility.REALITY_SIZE && !data.getToggle(slot)
                        && data.getPercentFor(RealityStone.holder(data), slot) == 0) {
                    // This runs before toggleSlot, and only while the slot is off and its percent
                    // is zero, so an earlier nonzero setting is kept on re-engage.
                    data.setPercent(slot, 74);
                }
                // Lantern: sneaking while suited flips the mask; otherwise sneaking engages maskless
                if (power == Power.LANTERN && ability == PowerAbility.LANTERN_SUIT) {
                    boolean crouched = player.isShiftKeyDown();
                    if (crouched && data.getToggle(slot)) {
                        Lantern.setMaskless(data, !Lantern.maskless(data));
                        broadcastForm(player);
                        sync(player);
                        return;
                    }
                    // This runs before the toggle flips, so the mask state follows the crouch on
                    // both engage and disengage; only crouching while already suited skips the
                    // toggle.
                    Lantern.setMaskless(data, crouched);
                }
                boolean nowOn = data.toggleSlot(slot);
                // Cryokinesis: turning slot 2 off clears the dependent toggles and the charge
                if (power == Power.CRYOKINESIS && slot == 2 && !nowOn) {
                    // Slots 3 and 4 are forced off and the charge reset only when slot 2 goes off;
                    // turning slot 2 on leaves them as they are.
                    data.setToggle(3, false);
                    data.setToggle(4, false);
                    data.setCryoCharge(0);
                }
                if (ability == PowerAbility.FUSE && power == Power.FIRE_STORM) {
                    if (nowOn) {
                        // A failed fuse puts the toggle back off, so the slot never stays on
                        // without a fusion; the sync below still runs and sends the reverted
                        // state.
                        if (!Firestorm.fuse(player, data)) data.setToggle(slot, false);
                        else Firestorm.broadcastState(player);
                    } else {
                        // sneaking swaps instead of unfusing
                        if (player.isShiftKeyDown() && Firestorm.swap(player)) data.setToggle(slot, true);
                        else Firestorm.unfuse(player);
                    }
                }
                // speedforce travel arms on engage and clears on cancel
                if (ability == PowerAbility.SPEEDFORCE_TRAVEL && Speedster.isSpeedforce(power)) {
                    if (nowOn) SpeedforceTravel.arm(player);
                    else SpeedforceTravel.clear(player);
                }
                // Ghost Rider: Hell Steed conjures the spirit-horse on engage and vanishes it on cancel
                if (ability == PowerAbility.HELL_STEED) {
                    if (nowOn) GhostRider.summonSteed(player);
                    else GhostRider.dismissSteed(player);
                }
                // This runs after every toggle change above, so the effects match the final state
                // of the slots.
                applyToggleEffects(player, data);
                if (power == Power.ENGINE) Engine.applyState(player, data);
                if (power == Power.FLOAT) FloatQuirk.tick(player, data);
                if (power == Power.ONE_FOR_ALL) {
                    // engaging the core enters the cowling; stop here if that fails
                    if (slot == 0 && nowOn && !OneForAll.enterCowling(player, data)) return;
                    OneForAll.applyOutputAttributes(player, data);
                    // Only one of this block and the next can run for a given variant, because
                    // they test opposite isNinth results. An unset variant counts as the empty
                    // string.
                    if (slot == 0 && nowOn && !OneForAllWielder.isNinth(data.getVariant().orElse(""))) {
                        // engaging the core gives off a cloud of smoke
                        ServerLevel ofaLvl = player.serverLevel();
                        ofaLvl.sendParticles(ParticleTypes.CLOUD,
                                player.getX(), player.getY() + 1.0, player.getZ(), 50, 0.5, 1.0, 0.5, 0.05);
                        ofaLvl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                                player.getX(), player.getY() + 1.2, player.getZ(), 25, 0.4, 0.8, 0.4, 0.02);
                        ofaLvl.playSound(null, player.blockPosition(), SoundEvents.FIRE_EXTINGUISH,
                                SoundSource.PLAYERS, 1.2f, 0.6f);
                        ActionFx.send(player, ActionFx.OFA_MIGHT, 24);
                    }
                    // the Ninth has its own ignition effect
                    if (slot == 0 && nowOn && OneForAllWielder.isNinth(data.getVariant().orElse(""))) {
                        ActionFx.send(player, ActionFx.NIN_COWL, 20);
                        player.serverLevel().playSound(null, player.blockPosition(),
                                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1f, 1.6f);
                    }
                }
                // This broadcast happens whether or not Cryokinesis has a form, and in either
                // toggle direction.
                if (power == Power.CRYOKINESIS && slot == 2) broadcastForm(player);
                // form powers change form when their slot 0 toggle flips
                if (slot == 0 && power.hasForm()) {
                    // Attributes are reapplied before the form broadcast, so clients get the form
                    // together with stats that already match it.
                    PowerAttributes.apply(player);
                    if (power == Power.STEEL_SKIN) SteelSkin.clang(player, nowOn);
                    broadcastForm(player);
                    // One for All vents smoke on powering down
                    if (!nowOn && power == Power.ONE_FOR_ALL) {
                        ServerLevel ofaLvl = player.serverLevel();
                        ofaLvl.sendParticles(ParticleTypes.LARGE_SMOKE,
                                player.getX(), player.getY() + 1.0, player.getZ(), 60, 0.4, 0.9, 0.4, 0.02);
                        ofaLvl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                                player.getX(), player.getY() + 0.8, player.getZ(), 25, 0.35, 0.7, 0.35, 0.01);
                        ofaLvl.playSound(null, player.blockPosition(), SoundEvents.FIRE_EXTINGUISH,
                                SoundSource.PLAYERS, 0.7f, 1.2f);
                    }
                    // a gamma form dropped in mid-air leaves the player vulnerable to the fall
                    if (!nowOn && power.category() == PowerCategory.GAMMA && !player.onGround()) {
                        // fallDistance is reset to zero, so the fall counted with the vulnerable
                        // flag starts from the height where the form dropped.
                        data.setGammaFallVulnerable(true);
                        player.fallDistance = 0.0F;
                    }
                }
                // One sync covers every toggle path above that did not return early.
                sync(player);
            }
            case INSTANT -> {
                // Solar Flare goes before the cooldown check
                if (ability == PowerAbility.SOLAR_FLARE) { solarFlare(player); return; }

                // Every INSTANT ability below, whether or not its handler sets a cooldown, is
                // refused while its slot's cooldown is above zero.
                if (data.getCooldown(slot) > 0) return;
                if (ability == PowerAbility.POWER_VAULT) {
                    // Opening the vault sets no cooldown. Likewise, the gauntlet choice, the space
                    // portal picker and the recipro burst never set one here.
                    AllForOne.openVault(player);
                    return;
                }
                if (ability == PowerAbility.HELLFIRE_FORGE || ability == PowerAbility.PENANCE_STARE) {
                    boolean says = (ability == PowerAbility.HELLFIRE_FORGE)
                            ? GhostRider.hellfireForge(player) : GhostRiderMoves.penance(player);
                    if (says) {
                        // In this and the branches below, the cooldown is set and synced only when
                        // the handler reports success, so a failed use costs nothing.
                        data.setCooldown(slot, ability.cooldownTicks());
                        sync(player);
                    }
                    return;
                }
                if (HalfColdHalfHot.owns(ability)) {
                    if (HalfColdHalfHot.execute(player, ability, slot)) {
                        data.setCooldown(slot, ability.cooldownTicks());
                        sync(player);
                    }
                    return;
                }
                if (ability == PowerAbility.GAUNTLET_CHOOSE) { TheGauntlet.choose(player); return; }
                if (ability == PowerAbility.GAUNTLET_INVOKE) {
                    if (TheGauntlet.invoke(player)) { data.setCooldown(slot, ability.cooldownTicks()); sync(player); }
                    return;
                }
                if (ability == PowerAbility.REALITY_BUBBLES || ability == PowerAbility.REALITY_COPY) {
                    boolean says = (ability == PowerAbility.REALITY_BUBBLES)
                            ? RealityStone.bubbles(player) : RealityStone.copy(player);
                    if (says) { data.setCooldown(slot, ability.cooldownTicks()); sync(player); }
                    return;
                }
                if (ability == PowerAbility.SPACE_GRAB || ability == PowerAbility.SPACE_BLINK) {
                    boolean says = (ability == PowerAbility.SPACE_GRAB)
                            ? SpaceStone.grab(player) : SpaceStone.blink(player);
                    if (says) { data.setCooldown(slot, ability.cooldownTicks()); sync(player); }
                    return;
                }
                if (ability == PowerAbility.SPACE_PORTAL) {
                    Bifrost.openPicker(player, 1);
                    return;
                }
                if (ability == PowerAbility.MIND_BOLT || ability == PowerAbility.MIND_BREAK
                        || ability == PowerAbility.MIND_CONTROL) {
                    boolean says = (ability == PowerAbility.MIND_BOLT) ? MindStone.bolt(player)
                            : ((ability == PowerAbility.MIND_BREAK)
                                    ? MindStone.breakMinds(player) : MindStone.control(player));
                    if (says) { data.setCooldown(slot, ability.cooldownTicks()); sync(player); }
                    return;
                }
                if (ability == PowerAbility.SOUL_SIGHT || ability == PowerAbility.POWER_REINFORCE
                        || ability == PowerAbility.SOUL_CURE) {
                    // Ternary order: SOUL_SIGHT first, then SOUL_CURE, and anything else in this
                    // group is POWER_REINFORCE.
                    boolean says = (ability == PowerAbility.SOUL_SIGHT) ? GauntletPowers.soulSight(player)
                            : ((ability == PowerAbility.SOUL_CURE)
                                    ? SoulSight.cure(player) : GauntletPowers.reinforce(player, data));
                    if (says) { data.setCooldown(slot, ability.cooldownTicks()); sync(player); }
                    return;
                }
                if (ability == PowerAbility.FINAL_SMASH || ability == PowerAbility.UNITED_SMASH) {
                    if (GalririaAbilities.finalSmash(player, ability == PowerAbility.FINAL_SMASH)) {
                        data.setCooldown(slot, ability.cooldownTicks());
                        sync(player);
                    }
                    return;
                }
                // these handlers return their own cooldown; zero means nothing happened
                if (Titans.owns(ability)) {
                    int cd = Titans.use(player, data, ability);
                    if (cd > 0) { data.setCooldown(slot, cd); sync(player); }
                    return;
                }
                if (Shazam.owns(ability)) {
                    int cd = Shazam.use(player, data, ability);
                    if (cd > 0) { data.setCooldown(slot, cd); sync(player); }
                    return;
                }
                if (Gearshift.owns(ability)) {
                    int cd = Gearshift.use(player, data, ability);
                    if (cd > 0) { data.setCooldown(slot, cd); sync(player); }
                    return;
                }
                if (Blackwhip.owns(ability)) {
                    int cd = Blackwhip.use(player, data, ability);
                    if (cd > 0) { data.setCooldown(slot, cd); sync(player); }
                    return;
                }
                if (ability == PowerAbility.SMOKESCREEN || ability == PowerAbility.WHIP_PULL
                        || ability == PowerAbility.WHIP_BIND || ability == PowerAbility.WHIP_SWING) {
                    boolean says = (ability == PowerAbility.SMOKESCREEN) ? Smokescreen.burst(player)
                            : (ability == PowerAbility.WHIP_PULL) ? Blackwhip.pull(player)
                            : (ability == PowerAbility.WHIP_BIND) ? Blackwhip.bind(player)
                            : Blackwhip.swing(player, data);
                    if (says) { data.setCooldown(slot, ability.cooldownTicks()); sync(player); }
                    return;
                }
                if (ability == PowerAbility.GLACIER || ability == PowerAbility.AVALANCHE
                        || ability == PowerAbility.DEEP_FREEZE) {
                    // The default case is reached only by DEEP_FREEZE, because the guard above
                    // admits just these three abilities.
                    boolean says = switch (ability) {
                        case GLACIER -> Ice.glacier(player);
                        case AVALANCHE -> Ice.avalanche(player);
                        default -> Ice.deepFreeze(player);
                    };
                    if (says) { data.setCooldown(slot, ability.cooldownTicks()); sync(player); }
                    return;
                }
                if (Flame.owns(ability)) {
                    boolean says = Flame.execute(player, ability, slot);
                    if (says) { data.setCooldown(slot, ability.cooldownTicks()); sync(player); }
                    return;
                }
                if (ShockAbsorption.owns(ability)) {
                    if (ShockAbsorption.execute(player, ability, slot)) {
                        data.setCooldown(slot, ability.cooldownTicks());
                        sync(player);
                    }
                    return;
                }
                if (Engine.owns(ability)) {
                    if (Engine.execute(player, ability, slot)) {
                        data.setCooldown(slot, ability.cooldownTicks());
                        sync(player);
                    }
                    return;
                }
                if (ExplosionMoves.owns(ability)) {
                    if (ExplosionMoves.execute(player, ability, slot)) {
                        data.setCooldown(slot, ability.cooldownTicks());
                        sync(player);
                    }
                    return;
                }
                if (ability == PowerAbility.AP_SHOT) {
                    if (Explosion.apShot(player, data)) {
                        data.setCooldown(slot, ability.cooldownTicks());
                        sync(player);
                    }
                    return;
                }
                if (ability == PowerAbility.HOWITZER_IMPACT) {
                    if (Explosion.howitzer(player, data)) {
                        data.setCooldown(slot, ability.cooldownTicks());
                        sync(player);
                    }
                    return;
                }
                if (ability == PowerAbility.METAL_BOLT || ability == PowerAbility.METAL_ARSENAL) {
                    boolean says = (ability == PowerAbility.METAL_BOLT)
                            ? Magnetism.bolt(player) : Magnetism.arsenalPress(player);
                    if (says) {
                        data.setCooldown(slot, ability.cooldownTicks());
                        sync(player);
                    }
                    return;
                }
                if (ability == PowerAbility.SWORD_THROW) {
                    // callFromAnywhere is tried only when throwOrRecall returns false; either
                    // success sets the cooldown.
                    if (Cicada.throwOrRecall(player) || Cicada.callFromAnywhere(player)) {
                        data.setCooldown(slot, ability.cooldownTicks());
                        sync(player);
                    }
                    return;
                }
                if (ability == PowerAbility.FIRE_WALL) {
                    if (Firestorm.fireWall(player)) {
                        data.setCooldown(slot, ability.cooldownTicks());
                        sync(player);
                    }
                    return;
                }
                if (ability == PowerAbility.DISCHARGE) {
                    if (ShockAbsorption.discharge(player)) {
                        data.setCooldown(slot, ability.cooldownTicks());
                        sync(player);
                    }
                    return;
                }
                if (ability == PowerAbility.RECIPRO_BURST) {
                    Engine.burst(player, data);
                    return;
                }
                if (ability == PowerAbility.KINETIC_PUNCH || ability == PowerAbility.KINETIC_LEAP
                        || ability == PowerAbility.KINETIC_BODY) {
                    // PUNCH, LEAP and BODY are passed to FaJin.release as 1, 2 and 3.
                    int what = (ability == PowerAbility.KINETIC_PUNCH) ? 1
                            : (ability == PowerAbility.KINETIC_LEAP) ? 2 : 3;
                    if (FaJin.release(player, what)) {
                        data.setCooldown(slot, ability.cooldownTicks());
                        sync(player);
                    }
                    return;
                }
                if (ability == PowerAbility.KINETIC_BURST) {
                    if (BlackPanther.burst(player)) {
                        data.setCooldown(slot, ability.cooldownTicks());
                        sync(player);
                    }
                    return;
                }
                // One for All scales the ability's output
                float outputMult = 1f;
                if (power == Power.ONE_FOR_ALL) {
                    // Unlike Stockpile, the value returned here goes on to execute without a zero
                    // check.
                    outputMult = OneForAll.use(player, ability, slot);
                }
                // Stockpile spends its store; nothing spent means no use
                if (power == Power.STOCKPILE) {
                    outputMult = Stockpile.spend(player, ability, slot);
                    // A spend of zero or less means nothing was spent, so the ability does not run
                    // and no cooldown is set.
                    if (outputMult <= 0f) return;
                }
                // This is the fallback for every INSTANT ability not claimed above; it uses the
                // ability's fixed cooldown, set only on success.
                if (GalririaAbilities.execute(player, ability, outputMult)) {
                    data.setCooldown(slot, ability.cooldownTicks());
                    sync(player);
                }
            }
            default -> {
            }
        }
    }


    /** Leap with a charge value sent by the client. */
    public static void chargedLeap(ServerPlayer player, float charge) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        Optional<Power> maybe = data.getPower();
        if (maybe.isEmpty()) return;
        Power lp = maybe.get();
        // Cooldowns and toggles are indexed by this position in the effective ability list.
        int slot = effectiveAbilities(player, lp).indexOf(PowerAbility.LEAP);
        if (slot < 0 && lp == Power.ONE_FOR_ALL) {
            // One For All without a leap slot leaps through the mobility symbol instead.
            int ofa = effectiveAbilities(player, lp).indexOf(PowerAbility.SYMBOL_MOBILITY);
            if (ofa >= 0 && data.getCooldown(ofa) <= 0 && data.getToggle(0)
                    && !OneForAll.embersBlocked(data, PowerAbility.SYMBOL_MOBILITY)) {
                float out = OneForAll.use(player, PowerAbility.SYMBOL_MOBILITY, ofa);
                // The client's charge is clamped to 0..1 before use.
                OfaMoves.chargedLeap(player, Math.max(0f, Math.min(1f, charge)), out);
                data.setCooldown(ofa, PowerAbility.SYMBOL_MOBILITY.cooldownTicks());
                sync(player);
            }
            return;
        }
        if (slot < 0) return;
        if (PowerAbility.LEAP.isFormGatedFor(lp, data.getVariant().orElse("")) && lp.hasForm()
                && !data.getToggle(0)) return;
        if (lp == Power.KRYPTONIAN && kryptonianBlocked(data)) return;
        if (data.getCooldown(slot) > 0) return;
        float output = lp == Power.ONE_FOR_ALL ? OneForAll.use(player, PowerAbility.LEAP, slot) : 1f;
        if (lp == Power.STOCKPILE) {
            output = Stockpile.spend(player, PowerAbility.LEAP, slot);
            // A Stockpile spend of zero aborts the leap with no cooldown.
            if (output <= 0f) return;
        }
        GalririaAbilities.leap(player,
                Math.max(0f, Math.min(1f, charge)) * output);
        Gamma.leapt(player);
        data.setCooldown(slot, PowerAbility.LEAP.cooldownTicks());
        sync(player);
    }

    /** Rage transform for Gamma-category powers. */
    public static void rageTransform(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        Optional<Power> maybe = data.getPower();
        if (maybe.isEmpty() || maybe.get().category() != PowerCategory.GAMMA) return;
        // one-way: once transformed, further calls do nothing
        if (data.getToggle(0)) return;
        data.setToggle(0, true);
        applyToggleEffects(player, data);
        PowerAttributes.apply(player);
        broadcastForm(player);
        sync(player);
        player.displayClientMessage(Component.translatable("power.galriria.rage"), true);
        // transforming restores full health
        player.setHealth(player.getMaxHealth());
    }

    /** Held-ability input: press and release of a held ability slot. */
    public static void setHeld(ServerPlayer player, int slot, boolean down) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // a silenced player can't raise held abilities; releases still go through
        if (down && (Viltrumite.silenced(player) || RogueMoves.silenced(player))) return;
        Optional<Power> maybe = data.getPower();
        if (maybe.isEmpty()) return;
        Power power = maybe.get();
        List<PowerAbility> heldList = effectiveAbilities(player, power);
        // The slot comes from the client and is range-checked; slots that aren't held abilities
        // are ignored.
        if (slot < 0 || slot >= heldList.size() || !heldList.get(slot).isHeld()) return;
        // The first handler that owns the ability takes the input, so the order of these checks
        // decides which one wins.
        if (power == Power.KRYPTONIAN && Kryptonian.ownsHeld(heldList.get(slot))) {
            // a blocked Kryptonian can't start a hold, but can still release one
            if (!down || !kryptonianBlocked(data)) Kryptonian.held(player, data, slot, down);
            return;
        }
        if (ExplosionMoves.ownsHeld(heldList.get(slot))) {
            ExplosionMoves.held(player, data, slot, down);
            sync(player);
            return;
        }
        if (power == Power.HALF_COLD_HALF_HOT && HalfColdHalfHot.ownsHeld(heldList.get(slot))) {
            HalfColdHalfHot.held(player, data, slot, down);
            sync(player);
            return;
        }
        if (OfaMoves.ownsHeld(heldList.get(slot))) {
            OfaMoves.held(player, data, slot, down);
            sync(player);
            return;
        }
        if (Shazam.ownsHeld(heldList.get(slot))) {
            Shazam.held(player, data, slot, down);
            sync(player);
            return;
        }
        if (ElectroMoves.ownsHeld(heldList.get(slot))) {
            ElectroMoves.held(player, data, slot, down);
            sync(player);
            return;
        }
        if (RogueMoves.ownsHeld(heldList.get(slot))) {
            RogueMoves.held(player, data, slot, down);
            sync(player);
            return;
        }
        if (Atlantean.ownsHeld(heldList.get(slot))) {
            Atlantean.held(player, data, slot, down);
            return;
        }
        if (Kree.ownsHeld(heldList.get(slot))) {
            Kree.held(player, data, slot, down);
            return;
        }
        if (Fantastic.ownsHeld(heldList.get(slot))) {
            Fantastic.held(player, data, slot, heldList.get(slot), down);
            sync(player);
            return;
        }
        // A glacier release only does something if the hold was started; otherwise it falls
        // through to the generic toggle.
        if (power == Power.CRYOKINESIS && heldList.get(slot) == PowerAbility.CRYO_GLACIER && !down
                && data.getToggle(slot)) {
            data.setToggle(slot, false);
            Cryokinesis.release(player, data);
            sync(player);
            return;
        }
        if (Speedster.isSpeedforce(power) && heldList.get(slot) == PowerAbility.SPEED_PHASE) {
            // Shift + press toggles vibration; otherwise the slot follows the key
            if (down && player.isShiftKeyDown()) {
                data.setVibrating(!data.isVibrating());
                Speedster.broadcastVibration(player, data);
                sync(player);
                return;
            }
            data.setToggle(slot, down);
            Speedster.broadcastVibration(player, data);
            sync(player);
            return;
        }
        if (power == Power.SOLDIER_BOY && heldList.get(slot) == PowerAbility.CHEST_BLAST && !down
                && data.getToggle(slot)) {
            // releasing the key fires the chest blast
            data.setToggle(slot, false);
            SoldierBoy.release(player, data);
            sync(player);
            return;
        }
        if (power == Power.MAGNETO && heldList.get(slot) == PowerAbility.METAL_METEOR && !down
                && data.getToggle(slot)) {
            // releasing the key throws the metal meteor
            data.setToggle(slot, false);
            Magnetism.release(player, data);
            sync(player);
            return;
        }
        // Only presses are refused here; a release always reaches the generic toggle below.
        if (power == Power.CRYOKINESIS && down && !Cryokinesis.allowed(data, slot)) {
            player.displayClientMessage(Component.translatable("power.galriria.cryo.no_form"), true);
            return;
        }
        data.setToggle(slot, down);
        // Any held release also clears the forcefield.
        if (!down) clearForcefield(player, data);
        if (power == Power.CRYOKINESIS
                && heldList.get(slot) == PowerAbility.CRYO_SLIDE && down) Ice.layPath(player);
        if (power == Power.LANTERN && heldList.get(slot) == PowerAbility.LANTERN_WALL) {
            if (down) {
                if (player.isShiftKeyDown()) GalririaAbilities.buildLanternConstruct(player);
            } else clearLanternConstructs(player, data);
        }
        sync(player);
    }

    /** Chargeable-blast hold: the press starts charging; the release fires. */
    public static void setBlastCharge(ServerPlayer player, PowerAbility ability, boolean down) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        BlastType type = BlastType.forAbility(ability);
        if (type == null) return;
        if (down) {
            if (!blastAllowed(player, data, ability)) return;
            int cd = blastCooldownSlot(player, data, ability);
            if (cd >= 0 && data.getCooldown(cd) > 0) return;
            data.setBlastAbility(ability.ordinal());
            data.setBlastTicks(0);
            return;
        }
        // A release counts only for the ability whose press started the current charge; any other
        // release leaves that charge alone.
        if (data.getBlastAbility() != ability.ordinal()) return;
        // Charge grows linearly to full over 40 ticks and is capped at 1: 20 ticks gives 0.5, and
        // 40 or more give 1.0.
        float charge = Math.min(1f, data.getBlastTicks() / 40f);
        // The charge state is cleared before firing, so an Explosion Blast whose cost can't be
        // paid still ends the charge, but gets no cooldown.
        data.setBlastAbility(-1);
        data.setBlastTicks(0);
        if (ability == PowerAbility.EXPLOSION_BLAST) {
            // Explosion Blast pays a charge-scaled cost, then detonates
            if (!Explosion.spend(player, data, Explosion.blastCost(charge))) return;
            Explosion.detonate(player, charge);
        } else {
            fireBlast(player, type, charge);
        }
        // the cooldown starts on release and is the same for every charge level
        int cd = blastCooldownSlot(player, data, ability);
        if (cd >= 0 && ability.cooldownTicks() > 0) {
            data.setCooldown(cd, ability.cooldownTicks());
            sync(player);
        }
    }

    private static void fireBlast(ServerPlayer player, BlastType type, float charge) {
        BlastProjectile blast = new BlastProjectile(player.level(), player, type, charge);
        Vec3 look = player.getLookAngle();
        // Speed runs from 1.1 at no charge to 1.6 at full, and the sound pitch from 1.3 down to
        // 0.9.
        double speed = 1.1 + 0.5 * charge;
        blast.setDeltaMovement(look.scale(speed));
        player.level().addFreshEntity(blast);
        // A null player sends the sound to every nearby player, the shooter included.
        player.level().playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 1.0f, 1.3f - 0.4f * charge);
    }

    /** May {@code ability} be {@linkplain #setBlastCharge charged} right now? */
    private static boolean blastAllowed(ServerPlayer player, PowerData data, PowerAbility ability) {
        Power power = data.getPower().orElse(null);
        if (power == null) return false;
        if (power == Power.SENTRY) {
            // Sentry's usable set depends on whether void ticks are running, not on its fixed
            // ability list.
            return SentryAbilities.forState(data.getVoidTicks() > 0).contains(ability);
        }
        int slot = power.abilities().indexOf(ability);
        if (slot < 0) return false;
        // Allowed if the ability isn't form-gated, the power has no form, or toggle 0 (the form)
        // is on.
        return !ability.isFormGatedFor(power, data.getVariant().orElse(""))
                || !power.hasForm() || data.getToggle(0);
    }

    /** The cooldown slot a blast ability is timed against (Sentry has its own mapping). */
    private static int blastCooldownSlot(ServerPlayer player, PowerData data, PowerAbility ability) {
        Power power = data.getPower().orElse(null);
        if (power == Power.SENTRY) return SentryAbilities.cooldownSlot(ability);
        // Returns -1 when there is no power or the ability isn't in its list; callers then skip
        // the cooldown.
        return power == null ? -1 : power.abilities().indexOf(ability);
    }

    /** Advances a blast charge; cancels it once the ability is no longer allowed. */
    private static void tickBlastCharge(ServerPlayer player, PowerData data) {
        if (data.getBlastAbility() < 0) return;
        // The stored value is an ability ordinal, with -1 meaning no charge; a non-negative value
        // must be a valid ordinal.
        PowerAbility ability = PowerAbility.values()[data.getBlastAbility()];
        if (!blastAllowed(player, data, ability)) {
            data.setBlastAbility(-1);
            data.setBlastTicks(0);
            return;
        }
        // The counter stops at 40, the same divisor setBlastCharge uses, so holding longer never
        // raises the charge past 1.
        if (data.getBlastTicks() < 40) data.setBlastTicks(data.getBlastTicks() + 1);
    }

    /**
     * Dynamic beam input: the press starts the beam, the release stops it.
     * Only one dynamic beam is held at a time.
     */
    public static void setDynamicBeam(ServerPlayer player, PowerAbility ability, boolean down) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        if (BeamType.forAbility(ability) == null) return;
        if (!down) {
            // Releasing a beam that isn't the one held leaves the current beam running.
            if (data.getDynamicBeam() == ability.ordinal()) data.setDynamicBeam(-1);
            return;
        }
        Power power = data.getPower().orElse(null);
        // Shift + Sentry beam triggers a sun drop instead of the beam
        if (power == Power.SENTRY && ability == PowerAbility.SENTRY_BEAM && player.isShiftKeyDown()) {
            Sentry.sunDrop(player);
            return;
        }
        boolean ok = false;
        if (ability == PowerAbility.LIGHTNING_BEAM) {
            ok = power == Power.THOR && ThorWeapon.is(player.getMainHandItem());
        } else if (power == Power.SENTRY) {
            ok = SentryAbilities.forState(data.getVoidTicks() > 0).contains(ability);
        }
        // A press that isn't allowed also clears any beam already held.
        data.setDynamicBeam(ok ? ability.ordinal() : -1);
    }

    // ticks continuous beams: damage, effects and the beam state sent to clients
    private static void handleBeams(ServerPlayer player, PowerData data, Power power) {
        if (power == Power.CYCLOPS) {
            Cyclops.tick(player, data);
            return;
        }
        // Cyclops and Soldier Boy return before the broadcast below, so the active beam is not
        // updated here for them.
        if (power == Power.SOLDIER_BOY) return; // Soldier Boy's beam is handled separately
        String active = "";
        // a raised dynamic beam takes priority over toggled ones.
        // Human Torch's flame only streams while Fantastic.streaming, and the
        // Kree Hybrid's beam only while Kree.beaming.
        int dyn = data.getDynamicBeam();
        // The stored value is an ordinal, with -1 meaning none; it is range-checked before
        // indexing.
        if (dyn >= 0 && dyn < PowerAbility.values().length) {
            PowerAbility ability = PowerAbility.values()[dyn];
            BeamType beam = BeamType.forAbility(ability);
            boolean stillValid = ability == PowerAbility.LIGHTNING_BEAM
                    ? (power == Power.THOR && ThorWeapon.is(player.getMainHandItem()))
                    : (power == Power.SENTRY && SentryAbilities.forState(
                            data.getVoidTicks() > 0).contains(ability));
            if (beam != null && stillValid) {
                GalririaAbilities.dynamicBeamTick(player, beam);
                // The beam id is broadcast only when it changes, not every tick.
                if (!beam.id().equals(data.getActiveBeam())) {
                    data.setActiveBeam(beam.id());
                    GalririaNetwork.broadcastBeam(player, beam.id());
                }
                return;
            }
            data.setDynamicBeam(-1); // ability lost (e.g. hammer left hand) — drop the beam
        }
        // These defaults hold unless a toggled beam slot below replaces them.
        if (power == Power.HUMAN_TORCH && Fantastic.streaming(player)) active = BeamType.FLAME.id();
        if (power == Power.KREE_HYBRID && Kree.beaming(player)) {
            active = BeamType.ENERGY.id();
        }
        List<PowerAbility> abilities = effectiveAbilities(player, power);
        // Only the first toggled, usable beam slot fires; a dry lantern slot is skipped and the
        // next one is tried.
        for (int s = 0; s < abilities.size(); s++) {
            PowerAbility ability = abilities.get(s);
            BeamType beam = BeamType.forAbility(ability);
            if (beam == null || !data.getToggle(s)) continue;
            if (ability.isFormGatedFor(power, data.getVariant().orElse(""))
                    && power.hasForm() && !data.getToggle(0)) continue;
            // with a second lantern, the beam fires from one hand's lantern
            boolean ringTwin = beam == BeamType.LANTERN
                    && SpectrumManager.second(player) != null;
            // Shift fires a shared beam from both lanterns
            boolean ringBoth = ringTwin && player.isShiftKeyDown();
            if (beam == BeamType.LANTERN) {
                // pick the firing hand when the beam starts; skip the beam if
                // the lantern(s) it draws on are empty
                if (ringTwin && !ringBoth
                        && !BeamType.LANTERN.id().equals(data.getActiveBeam())) {
                    player.setData(GalririaAttachments.BEAM_HAND.get(), Lantern.makingHand(player, data));
                }
                boolean firing = !ringTwin
                        || player.getData(GalririaAttachments.BEAM_HAND.get());
                // A lantern at or below 0.005 counts as empty; a shared beam is dry only when both
                // lanterns are.
                boolean dry = ringBoth
                        ? data.getLanternEnergy(true) <= 0.005f
                        && data.getLanternEnergy(false) <= 0.005f
                        : data.getLanternEnergy(firing) <= 0.005f;
                if (dry) continue;
            }
            active = beam.id();
            if (beam == BeamType.HELLFIRE) {
                GalririaAbilities.beamDamageTick(player, beam);
                GhostRider.flameBreathParticles(player, beam);
                break;
            }
            if (beam == BeamType.LANTERN) {
                // the beam drains the lantern energy of the firing hand
                GalririaAbilities.beamDamageTick(player, beam);
                if (LanternConfig.energyDepletion()) {
                    // The per-tick drain scales with thrift: a thrift of 0.5 halves it from 0.0012
                    // to 0.0006.
                    float cost = 0.0012f * Lantern.thrift(player);
                    if (ringBoth) {
                        // the shared beam drains both lanterns
                        data.spendLantern(true, cost);
                        data.spendLantern(false, cost);
                    } else data.spendLantern(!ringTwin
                            || player.getData(GalririaAttachments.BEAM_HAND.get()), cost);
                }
            }
            else if (beam == BeamType.FLAME || beam == BeamType.ENERGY
                    || beam == BeamType.POWER_STONE || beam == BeamType.CRYO) {
                GalririaAbilities.beamDamageTick(player, beam);
            }
            break;
        }
        // An empty id means no beam; clients are told only when the id changes.
        if (!active.equals(data.getActiveBeam())) {
            data.setActiveBeam(active);
            // the lantern beam also carries its colour, width and firing hand
            boolean ring = BeamType.LANTERN.id().equals(active);
            int paint = 0;
            boolean beamHand = true;
            if (ring) {
                boolean twinRing = SpectrumManager.second(player) != null;
                beamHand = !twinRing || player.getData(GalririaAttachments.BEAM_HAND.get());
                // OR-ing in 0xFF000000 makes the hand colour fully opaque.
                paint = !player.isShiftKeyDown() && twinRing
                        ? 0xFF000000 | LanternGrip.handColour(player, data, beamHand)
                        : Lantern.lightOf(data);
            }
            GalririaNetwork.broadcastBeam(player, active,
                    ring ? Lantern.width(data) : 1f, paint, beamHand);
        }
    }

    /** Flight-state sync. */
    private static void broadcastFlightState(ServerPlayer player, PowerData data) {
        Abilities ab = player.getAbilities();
        // Creative and spectator flight is never broadcast as flying.
        boolean flying = ab.mayfly && ab.flying && !player.isCreative() && !player.isSpectator();
        if (flying != data.getFlyingBroadcast()) {
            data.setFlyingBroadcast(flying);
            GalririaNetwork.broadcastFlying(player, flying);
        }
    }


    /**
     * Server-side power logic. It ticks every player's owned powers and changes their power
     * attachment.
     */
    /* ───────────────────────── server tick ──────────────────────────── */

    public static void serverTick(ServerPlayer player) {
        // re-checked periodically, since armour may be put on while a form is already active
        if (player.tickCount % 5 == 0) stripSuitsForForm(player);
        GammaRevive.tick(player);
        Gamma.tick(player, player.getData(GalririaAttachments.POWER.get()));
        Fantastic.tick(player, player.getData(GalririaAttachments.POWER.get()));
        CellRegen.tick(player);
        Sentry.tickOther(player);
        LanternWorlds.tick(player);
        Kree.tick(player, player.getData(GalririaAttachments.POWER.get()));
        FlightLaunch.tick(player);
        Osmosian.plasmTick(player);
        RingSlots.tick(player);
        ThorRecall.sync(player);
        SpaceTravel.keep(player);
        GauntletPowers.tick(player);
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        data.tickCooldowns();
        if (data.getSmashLandingTicks() > 0) {
            // Counts down to zero and stops there.
            data.setSmashLandingTicks(data.getSmashLandingTicks() - 1);
        }
        handleZip(player, data);
        broadcastFlightState(player, data);
        // keep claw / tendril state synced to watchers
        syncClaws(player, data);
        syncTendrils(player, data);
        tickSuit(player);

        Erasure.tickVictim(player, data);
        GeneticStability.tick(player, data);
        Adaptation.tick(player, data);
        if (player.tickCount % 10 == 0) {
            Firestorm.upkeep(player);
        }
        // The scan runs only while the AI chip is active. When Mind Stone is in hand it is skipped
        // here; an owned Mind Stone reads in the owned loop instead.
        if (com.galriria.supesmod.item.AiChip.active(player) != null
                && data.getPower().orElse(null) != Power.MIND_STONE) {
            MindStone.scan(player, data);
        }
        BlackPanther.tickNecklace(player, data);
        // re-read, the calls above may have replaced the attachment
        data = player.getData(GalririaAttachments.POWER.get());

        Optional<Power> maybe = data.getPower();
        boolean erased = Erasure.erased(data);
        // This return skips everything below, including the owned-power loop and the forcefield
        // upkeep.
        if (maybe.isEmpty() || erased) {
            // unpowered or erased: run no power logic and stop whatever is still running
            if (erased) { updateFlight(player, false); updateInvisibility(player, false); }
            if (!data.getActiveBeam().isEmpty()) {
                data.setActiveBeam("");
                GalririaNetwork.broadcastBeam(player, "");
            }
            Cyclops.stop(player, data);
            Intangibility.stop(player);
            SteelSkin.clear(player);
            Tendrils.clear(player);
            Rogue.clear(player);
            Magnetism.clear(player);
            Speedster.clear(player);
            if (!Firestorm.riding(player)) Firestorm.clear(player);
            Cicada.clear(player);
            SoldierBoy.clear(player);
            return;
        }
        // optic beams stop when Cyclops isn't the active power
        if (maybe.get() != Power.CYCLOPS && !data.getActiveBeam().isEmpty()
                && (BeamType.OPTIC.id().equals(data.getActiveBeam())
                    || BeamType.OPTIC_VISOR.id().equals(data.getActiveBeam()))) {
            Cyclops.stop(player, data);
        }
        Power power = maybe.get();
        Intangibility.tick(player, data);
        SteelSkin.tick(player, data);
        Adaptation.tick(player, data);
        Tendrils.tick(player, data);
        Bifrost.tick(player, data);
        handleBeams(player, data, power);
        tickBlastCharge(player, data);
        // innate regeneration: the highest regen tier among the owned powers
        int regen = 0;
        // Unknown owned ids add tier 0.
        for (String ownedId : data.ownedPowerIds())
            regen = Math.max(regen, Power.byId(ownedId).map(Power::regenLevel).orElse(0));
        // a rage Hulk in form heals from a floor tier plus a rage-scaled bonus
        if (isRageHulk(power) && data.getToggle(0)) {
            // Red Hulk heals from tier 1; the other rage Hulks start from tier 2.
            int floor = power == Power.RED_HULK ? 1 : 2;
            // The rage bonus is rounded and then added to the floor. With a factor of 0.5 and rage
            // 6, a non-red rage Hulk gets 2 + 3 = tier 5. It only raises regen, never lowers what
            // the owned powers already give.
            regen = Math.max(regen, floor + (int) Math.round(rageParams(power)[4] * data.getRage()));
        }
        if (regen > 0 && player.isAlive() && player.getHealth() < player.getMaxHealth()) {
            // each tier halves the heal interval; tier 7 and up heals every tick
            int interval = regen >= 7 ? 1 : Math.max(1, 50 >> (regen - 1));
            if (player.tickCount % interval == 0)
                player.heal(interval == 1 ? Math.max(1f, regen / 16f) : 1f);
        }
        Power inHand = data.getPower().orElse(null);
        // a channel ends with the power that started it
        if (data.getChannelType() == 3 && inHand != Power.ROGUE) {
            Rogue.clear(player);
        }
        if (inHand != Power.MAGNETO && data.getMeteorCharge() > 0) {
            Magnetism.stopMeteor(player, data);
        }
        // Speedster state is cleared only when neither speed force variant is owned at all, not
        // merely when it is out of hand.
        if (!data.hasPowerId(Power.SPEEDFORCE.id()) && !data.hasPowerId(Power.NEGATIVE_SPEEDFORCE.id())) {
            Speedster.clear(player);
        }
        // a borrowed power counts down for everyone, not just Rogue
        Rogue.tickBorrowed(player);
        applyToggleEffects(player, data);
        // Symbiote and Bone Claws owners always see in the dark, Atlanteans only underwater
        updateNightVision(player,
            data.hasPowerId(Power.SYMBIOTE.id()) || data.hasPowerId(Power.BONE_CLAWS.id())
                || (data.hasPowerId(Power.ATLANTEAN.id()) && player.isUnderWater()));
        // the symbiote form burns off in fire
        if (data.symbioteFormActive() && player.isOnFire()) {
            data.setSymbioteFormActive(false);
            PowerAttributes.apply(player);
            broadcastForm(player);
            sync(player);
        }
        // landing clears the gamma fall vulnerability
        if (player.onGround() && data.isGammaFallVulnerable()) {
            data.setGammaFallVulnerable(false);
        }
        if (isRageHulk(power)) {
            rageServerTick(player, data, power);
        } else if (biggestFormScale(data) > 1.0 || data.getTransformProgress() > 0.0f) {
            updateTransformScale(player, data);
        }
        // leap state: airborne after launch, cleared on landing or after a safety window
        int leap = data.getLeapState();
        if (leap != 0) {
            // The counter is a safety cap: after more than 200 ticks the leap resets even if the
            // player never landed. State 1 means launched but not yet airborne; state 2 means
            // airborne.
            if (data.tickLeap() > 200) {
                data.setLeapState(0);
            } else if (leap == 1 && !player.onGround()) {
                data.setLeapState(2);
            } else if (leap == 2 && player.onGround()) {
                data.setLeapState(0);
            }
        }
        // sparks around the ninth One For All wielder in form
        if (power == Power.ONE_FOR_ALL && data.isFormActive()
                && OneForAllWielder.isNinth(data.getVariant().orElse("")) && player.tickCount % 2 == 0) {
            net.minecraft.server.level.ServerLevel lvl = player.serverLevel();
            lvl.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                    player.getX(), player.getY() + 1.0, player.getZ(), 6, 0.42, 0.85, 0.42, 0.03);
        }
        // flames around the Human Torch in form
        if (power == Power.HUMAN_TORCH && data.isFormActive() && player.tickCount % 2 == 0) {
            var level = (net.minecraft.server.level.ServerLevel) player.level();
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                    player.getX(), player.getY() + 1.0, player.getZ(), 6, 0.35, 0.6, 0.35, 0.01);
        }
        Slingshot.tick(player);
        // keep the forcefield up while toggled, clear its blocks once it's off
        int ffSlot = power.abilities().indexOf(PowerAbility.FORCEFIELD);
        if (ffSlot >= 0) {
            if (data.getToggle(ffSlot)) maintainForcefield(player, data);
            else if (!data.getForcefieldBlocks().isEmpty()) clearForcefield(player, data);
        }

        // tick every owned power with the active index pointed at it, restoring
        // the hand afterwards; syncs requested meanwhile are sent once after the loop
        int handIndex = data.getActiveIndex();
        java.util.List<String> ownedIds = data.ownedPowerIds();
        // These fields are static and shared by every player, so they are reset here before each
        // player's loop. Otherwise a request left over from another player would be sent to this
        // one.
        tickingOwned = player;
        pendingSync = false;
        pendingForm = false;
        try {
            for (int oi = 0; oi < ownedIds.size(); oi++) {
                // Unknown ids are skipped, but oi still counts them, so the index stays aligned
                // with ownedIds.
                Power owned = Power.byId(ownedIds.get(oi)).orElse(null);
                if (owned == null) continue;
                if (oi != handIndex) data.setActiveIndex(oi);
                // The inner finally puts the hand index back even when a power's tick throws, so
                // the next owned power still starts from the real hand.
                try { tickOwned(player, data, owned, power); } finally { data.setActiveIndex(handIndex); }
            }
        } finally {
            tickingOwned = null;
        }
        // Each request is sent once, after the hand index is restored, no matter how many owned
        // powers asked for it.
        if (pendingSync) sync(player);
        if (pendingForm) broadcastForm(player);
        if (power == Power.ALL_FOR_ONE) AllForOne.tick(player, data);
    }

    /**
     * Runs with the active index pointing at owned. inHand is the power the player actually holds.
     */
    private static void tickOwned(ServerPlayer player, PowerData data, Power owned, Power inHand) {
        switch (owned) {
            case LANTERN -> { lanternEnergyTick(player, data); LanternDrill.tick(player, data); LanternGrip.tick(player, data); }
            // This compares against the hand power captured before the loop. data.getPower() would
            // follow the temporarily moved active index and always match.
            case KRYPTONIAN -> kryptonianTick(player, data, owned == inHand);
            case VILTRUMITE -> Viltrumite.tick(player);
            case OSMOSIAN -> Osmosian.tick(player);
            case SANDMAN -> Sandman.tick(player);
            case ATLANTEAN -> Atlantean.tick(player);
            case ARACHNID -> SpiderMoves.tick(player);
            case BONE_CLAWS -> Wolverine.tick(player);
            case TELEPATH -> Telepath.tick(player);
            case GAMBIT -> Gambit.tick(player);
            case TELEKINESIS -> Telekinesis.tick(player);
            case PHOENIX_FORCE -> Phoenix.tick(player);
            case SYMBIOTE -> SymbioteMoves.tick(player);
            case THOR -> thorTick(player, data);
            case SENTRY -> sentryTick(player, data);
            case GHOST_RIDER -> ghostRiderTick(player, data);
            case ONE_FOR_ALL -> OneForAll.tick(player, data);
            case STOCKPILE -> Stockpile.tick(player, data);
            case FA_JIN -> FaJin.tick(player, data);
            case ENGINE -> Engine.tick(player, data);
            case FLOAT -> FloatQuirk.tick(player, data);
            case ERASURE -> Erasure.tick(player, data);
            case SHOCK_ABSORPTION -> ShockAbsorption.tick(player, data);
            case EXPLOSION_QUIRK -> Explosion.tick(player, data);
            case FLAME -> Flame.tick(player, data);
            case ICE -> Ice.tick(player, data);
            case HALF_COLD_HALF_HOT -> HalfColdHalfHot.tick(player, data);
            case GEARSHIFT -> Gearshift.tick(player, data);
            case BLACKWHIP -> Blackwhip.tick(player, data);
            case MIND_STONE -> MindStone.read(player, data);
            case TRANSFERENCE -> AllForOne.tick(player, data);
            case ELECTRICITY -> ElectroMoves.tick(player);
            case SHAZAM -> Shazam.tick(player);
            case ATTACK_TITAN, ARMORED_TITAN, COLOSSAL_TITAN -> Titans.tick(player, owned);
            case ROGUE -> { Rogue.tick(player, data); RogueMoves.tick(player); }
            case MAGNETO -> { Magnetism.tick(player, data); MagnetoMoves.tick(player); }
            case SPEEDFORCE, NEGATIVE_SPEEDFORCE -> Speedster.tick(player, data);
            case FIRE_STORM -> Firestorm.tick(player, data);
            case CICADA -> Cicada.tick(player, data);
            case SOLDIER_BOY -> SoldierBoy.tick(player, data);
            case REALITY_MANIPULATION -> RealityStone.tick(player, data);
            default -> { }
        }
        // Cryokinesis lays an ice path while toggle 3 is on and the form is complete
        if (owned == Power.CRYOKINESIS) {
            Cryokinesis.tick(player, data);
            if (data.getToggle(3) && Cryokinesis.formed(data)) Ice.layPath(player);
        }
        if (owned == Power.WEATHER) StormMoves.tick(player);
        if (owned == Power.KREE_HYBRID) kreeTick(player, data);
    }

    /* ───────────────────────── public mutators ──────────────────────── */

    /** Add a power to the player's owned set. */
    public static void addOwnedPower(ServerPlayer player, String id) {
        // No variant and no arachnid flags.
        addOwnedPower(player, id, null, false, false);
    }

    public static void addOwnedPower(ServerPlayer player, String id, String variant,
                                     boolean arachnidSkin, boolean arachnidHost) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        data.addPower(id, variant, arachnidSkin, arachnidHost);
        // The arachnid taint is updated before the data is stored and the hand refreshed, so the
        // refresh sees it.
        syncArachnidTaint(data);
        player.setData(GalririaAttachments.POWER.get(), data);
        refreshActive(player);
    }

    /** Abilities whose active form takes off worn suit pieces. */
    private static final Set<PowerAbility> SUITING = EnumSet.of(
        PowerAbility.FLAME_ON, PowerAbility.TRANSFORM, PowerAbility.ICE_FORM,
        PowerAbility.STEEL_FORM, PowerAbility.MIGHT_FORM, PowerAbility.LANTERN_SUIT,
        PowerAbility.SIZE_CHANGE);

    /** While a form is active (transforming, or a suiting ability toggled on),
     *  moves worn Iron suit pieces and Black Panther necklaces into the
     *  inventory, dropping them if it is full. */
    private static void stripSuitsForForm(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // Any transform progress counts as a form. The loop below then stops as soon as one
        // suiting toggle is found on.
        boolean changed = data.getTransformProgress() > 0f;
        for (String id : data.ownedPowerIds()) {
            if (changed) break;
            Power p = Power.byId(id).orElse(null);
            if (p == null) continue;
            java.util.List<PowerAbility> list = p.abilities();
            for (int slot = 0; slot < list.size(); slot++) {
                if (SUITING.contains(list.get(slot)) && data.toggleFor(id, slot)) {
                    changed = true;
                    break;
                }
            }
        }
        if (!changed) return;
        boolean took = false;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack worn = player.getItemBySlot(slot);
            if (worn.getItem() instanceof IronSuitItem
                    || worn.getItem() instanceof BlackPantherNecklaceItem) {
                // The copy goes to the inventory, or is dropped if the inventory is full, after
                // the worn slot has been emptied.
                ItemStack off = worn.copy();
                player.setItemSlot(slot, ItemStack.EMPTY);
                if (!player.getInventory().add(off)) player.drop(off, false);
                took = true;
            }
        }
        if (took) {
            // true shows the message on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable("power.galriria.suit_stripped"), true);
        }
    }

    /** Resets the fall distance and starts the smash-landing window. */
    public static void graceFall(ServerPlayer player) {
        graceFall(player, 60);
    }

    /**
     * The smash-landing window counts down one per server tick. The default of 60 ticks is three
     * seconds.
     */
    public static void graceFall(ServerPlayer player, int ticks) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        data.setSmashLandingTicks(ticks);
        player.fallDistance = 0f;
    }

    /** Feeds taken damage into the Black Panther kinetic absorb. */
    public static void addKinetic(ServerPlayer player, float damage) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        BlackPanther.absorb(player, data, damage);
    }

    /** Removes this mod's attribute modifiers (except charred_skin), re-adds the
     *  modifiers of the worn equipment and active effects where missing, then
     *  reapplies the current powers and caps health at the maximum. */
    public static void scrub(ServerPlayer player) {
        // Walks every registered attribute and skips those the player doesn't have.
        for (var holder : BuiltInRegistries.ATTRIBUTE.holders().toList()) {
            AttributeInstance inst = player.getAttribute(holder);
            if (inst == null) continue;
            // Iterates over a copy because modifiers are removed from the live collection inside
            // the loop.
            for (AttributeModifier mod : new java.util.ArrayList<>(inst.getModifiers())) {
                // Only this mod's namespace is removed. The charred_skin modifier survives a
                // scrub.
                if ("galriria".equals(mod.id().getNamespace())
                        && !"charred_skin".equals(mod.id().getPath())) {
                    inst.removeModifier(mod.id());
                }
            }
        }
        // re-add the worn equipment's modifiers where missing
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            stack.forEachModifier(slot, (attr, mod) -> {
                AttributeInstance inst = player.getAttribute(attr);
                // The id check keeps a modifier that is still present from being added a second
                // time.
                if (inst != null && !inst.hasModifier(mod.id())) inst.addTransientModifier(mod);
            });
        }
        // re-add the active effects' attribute modifiers
        for (var effect : player.getActiveEffects()) {
            effect.getEffect().value().addAttributeModifiers(player.getAttributes(),
                effect.getAmplifier());
        }
        PowerData scrubData = player.getData(GalririaAttachments.POWER.get());
        if (scrubData.hasPower()) {
            PowerAttributes.apply(player);
            applyToggleEffects(player, scrubData);
            if (scrubData.hasPowerId(Power.ONE_FOR_ALL.id())) OneForAll.applyOutputAttributes(player, scrubData);
            // Scale grows linearly with the transform progress. A biggest form scale of 3.0 at
            // progress 0.5 gives an amount of 1.0.
            setScaleAmount(player, (biggestFormScale(scrubData) - 1.0) * scrubData.getTransformProgress());
        }
        // Removing modifiers can lower max health below current health, so health is capped here.
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    /** Fully remove an owned power: its toggles are turned off, it leaves the
     *  owned set, then the body is scrubbed and rebuilt from what remains. */
    public static void removeOwnedPower(ServerPlayer player, String id) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // Effects are reset while the power is still owned, before the toggles and the id are
        // removed.
        resetEffects(player);
        // Clears the five toggle slots of this power before it leaves the owned set, so no toggle
        // stays on under a removed id.
        for (int slot = 0; slot < 5; slot++) data.setToggleFor(id, slot, false);
        data.removePowerId(id);
        player.setData(GalririaAttachments.POWER.get(), data);
        scrub(player);
        // This is re-read after removal: empty means no owned power is left to make active.
        if (data.getPower().isEmpty()) {
            PowerAttributes.remove(player);
            sync(player);
            broadcastForm(player);
        } else {
            refreshActive(player);
            PowerAttributes.apply(player);
            broadcastForm(player);
        }
    }

    /** Make an owned power the active one; unknown ids are ignored. */
    public static void setActivePower(ServerPlayer player, String id) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // indexOf returns -1 for an id that isn't owned, so nothing changes in that case.
        int idx = data.ownedPowerIds().indexOf(id);
        if (idx >= 0) {
            data.setActiveIndex(idx);
            player.setData(GalririaAttachments.POWER.get(), data);
            refreshActive(player);
        }
    }

    /* ───────────────────────── Ghost Rider ──────────────────────────── */

    private static void ghostRiderTick(ServerPlayer player, PowerData data) {
        String rider = Power.GHOST_RIDER.id();
        boolean night = player.level().isNight();
        // awaiting the first night: activate and take the form at nightfall
        if (player.getData(GalririaAttachments.GHOST_RIDER_AWAITING.get())) {
            if (night) {
                player.setData(GalririaAttachments.GHOST_RIDER_AWAITING.get(), false);
                player.setData(GalririaAttachments.GHOST_RIDER_ACTIVE.get(), true);
                GalririaNetwork.syncGhostRider(player, true);
                setGhostRiderForm(player, data, true);
            }
            return;
        }
        if (!player.getData(GalririaAttachments.GHOST_RIDER_ACTIVE.get())) return;
        GhostRiderMoves.tick(player);
        // Hell Steed: dismissed while the rider form is off
        int steedSlot = Power.GHOST_RIDER.abilities().indexOf(PowerAbility.HELL_STEED);
        if (steedSlot >= 0) {
            GhostRider.tickSteed(player, data, steedSlot);
            // Slot 0 is the rider form. The steed cannot stay summoned while the form is off.
            if (!data.toggleFor(rider, 0) && data.toggleFor(rider, steedSlot)) {
                data.setToggleFor(rider, steedSlot, false);
                GhostRider.dismissSteed(player);
                sync(player);
            }
        }
        // until the first daytime, the form (slot 0) is forced on at night; at day
        // it is released once and the player controls it from then on
        if (!player.getData(GalririaAttachments.GHOST_RIDER_FORCED_DONE.get())) {
            if (night) {
                if (!data.toggleFor(rider, 0)) setGhostRiderForm(player, data, true);
            } else {
                player.setData(GalririaAttachments.GHOST_RIDER_FORCED_DONE.get(), true);
                if (data.toggleFor(rider, 0)) setGhostRiderForm(player, data, false);
            }
        }
    }

    /** Sets the Ghost Rider form toggle (slot 0) and applies and syncs the
     *  result right away. */
    static void setGhostRiderForm(ServerPlayer player, PowerData data, boolean on) {
        String rider = Power.GHOST_RIDER.id();
        // The toggle is written only on a change, but effects, attributes and syncs are applied
        // either way.
        if (data.toggleFor(rider, 0) != on) data.setToggleFor(rider, 0, on);
        applyToggleEffects(player, data);
        PowerAttributes.apply(player);
        broadcastForm(player);
        sync(player);
    }

    /* ───────────────────────── Kree ─────────────────────────────────── */

    private static final ResourceLocation KREE_FISTS = ResourceLocation.fromNamespaceAndPath("galriria", "energy_fists/attack_damage");

    /** Energy fists (Kree Hybrid toggle 3): bonus attack damage and gold dust
     *  particles while on. */
    private static void kreeTick(ServerPlayer player, PowerData data) {
        boolean fists = data.toggleFor(Power.KREE_HYBRID.id(), 3);
        // While the fists are off the same modifier id gets 0, so the bonus drops as soon as the
        // toggle turns off.
        setSolarModifier(player, Attributes.ATTACK_DAMAGE, KREE_FISTS, fists ? 10.0 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        // Dust is sent every third tick.
        if (fists && player.tickCount % 3 == 0) {
            var level = (net.minecraft.server.level.ServerLevel) player.level();
            var dust = new net.minecraft.core.particles.DustParticleOptions(
                new org.joml.Vector3f(1.0f, 0.85f, 0.2f), 1.0f);
            level.sendParticles(dust, player.getX(), player.getY() + 1.0, player.getZ(), 6, 0.4, 0.4, 0.4, 0.0);
        }
    }

    /* ───────────────────────── Thor ─────────────────────────────────── */



    /**
     * Server-side driver for the Thor and suit powers: per-tick upkeep, client ability requests and
     * weapon recall.
     */
	/**
	 * At 20 ticks a second, god mode lasts 30 seconds and the penalty after it 20 minutes.
	 */
	public static final int GOD_MODE_TICKS = 600;
	public static final int GOD_PENALTY_TICKS = 24000;

	/**
	 * Fixed modifier ids let each bonus be rewritten in place every tick and found again by
	 * clearThorAttributes.
	 */
	private static final ResourceLocation THOR_ATK = ResourceLocation.fromNamespaceAndPath("galriria", "thor_bonus/attack_damage");
	private static final ResourceLocation THOR_SPD = ResourceLocation.fromNamespaceAndPath("galriria", "thor_bonus/movement_speed");
	private static final ResourceLocation THOR_HP = ResourceLocation.fromNamespaceAndPath("galriria", "thor_bonus/max_health");
	private static final ResourceLocation THOR_TOUGH = ResourceLocation.fromNamespaceAndPath("galriria", "thor_bonus/armor_toughness");
	private static final ResourceLocation THOR_ARMOR = ResourceLocation.fromNamespaceAndPath("galriria", "thor_bonus/armor");

	/**
	 * Both flags are read before any countdown, so on the last flare tick the god bonus still
	 * applies. The penalty starts the tick the flare reaches zero and only counts down once the
	 * flare is over.
	 */
	private static void thorTick(ServerPlayer player, PowerData data) {
		boolean flare = data.getSolarFlareTicks() > 0;
		boolean base = data.getSolarPenaltyTicks() > 0;
		if (flare) {
			data.setSolarFlareTicks(data.getSolarFlareTicks() - 1);
			if (data.getSolarFlareTicks() == 0) {
				data.setSolarPenaltyTicks(GOD_PENALTY_TICKS);
			}
		} else if (base) {
			data.setSolarPenaltyTicks(data.getSolarPenaltyTicks() - 1);
		}
		// Depleted only while the penalty runs outside a flare, so god and depleted are never both
		// true here.
		applyThorAttributes(player, flare, base && !flare);

		if (flare) {
			// Effects last 40 ticks and are renewed every flare tick, so they lapse within two
			// seconds after the flare ends. Amplifier 3 is level IV.
			player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 3, false, false, false));
			player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 40, 3, false, false, false));
			player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 40, 5, false, false, false));
			player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 40, 0, false, false, false));
			player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 40, 2, false, false, false));
			// Sparks every third tick to limit particle traffic.
			if (player.tickCount % 3 == 0) {
				ServerLevel level = (ServerLevel) player.level();
				level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1.0, player.getZ(),
						8, 0.5, 1.0, 0.5, 0.05);
			}
		}
		broadcastSolar(player, data);
	}

	/**
	 * Worked values for attack damage: normal 19, depleted 19 × 0.5 = 9.5, god 19 + 40 = 59. Speed
	 * is a total multiplier, so 0.4 is +40% and god 0.4 + 0.8 is +120%.
	 */
	private static void applyThorAttributes(ServerPlayer player, boolean god, boolean depleted) {
		float factor = depleted ? 0.5F : 1.0F;
		float bonusAtk = god ? 40.0F : 0.0F;
		float bonusSpd = god ? 0.8F : 0.0F;
		float bonusHp = god ? 100.0F : 0.0F;
		float bonusTough = god ? 20.0F : 0.0F;
		float bonusArmor = god ? 30.0F : 0.0F;
		setSolarModifier(player, Attributes.ATTACK_DAMAGE, THOR_ATK, 19.0F * factor + bonusAtk, AttributeModifier.Operation.ADD_VALUE);
		setSolarModifier(player, Attributes.MOVEMENT_SPEED, THOR_SPD, 0.4F * factor + bonusSpd, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
		setSolarModifier(player, Attributes.MAX_HEALTH, THOR_HP, 60.0F * factor + bonusHp, AttributeModifier.Operation.ADD_VALUE);
		setSolarModifier(player, Attributes.ARMOR_TOUGHNESS, THOR_TOUGH, 12.0F * factor + bonusTough, AttributeModifier.Operation.ADD_VALUE);
		setSolarModifier(player, Attributes.ARMOR, THOR_ARMOR, 20.0F * factor + bonusArmor, AttributeModifier.Operation.ADD_VALUE);
	}

	private static void clearThorAttributes(ServerPlayer player) {
		// Ids are compared by identity; any id other than the first four maps to armor.
		for (ResourceLocation id : new ResourceLocation[] { THOR_ATK, THOR_SPD, THOR_HP, THOR_TOUGH, THOR_ARMOR }) {
			removeRageModifier(player, id == THOR_ATK ? Attributes.ATTACK_DAMAGE
					: id == THOR_SPD ? Attributes.MOVEMENT_SPEED
					: id == THOR_HP ? Attributes.MAX_HEALTH
					: id == THOR_TOUGH ? Attributes.ARMOR_TOUGHNESS : Attributes.ARMOR, id);
		}
	}

	/** Whether the player is holding a Thor weapon in the main hand. */
	public static boolean holdsHammer(ServerPlayer player) {
		return ThorWeapon.is(player.getMainHandItem());
	}

	/** Client request: press/release a held Thor ability (hammer throw and recall). */
	public static void useThorHeld(ServerPlayer player, PowerAbility ability, boolean pressed) {
		PowerData data = player.getData(GalririaAttachments.POWER.get());
		boolean thor = data.getPower().orElse(null) == Power.THOR;
		boolean hammer = holdsHammer(player);
		if (!ThorAbilities.active(thor, hammer, data.getPower().isPresent(),
				ThorRecall.anythingAway(player))) return;
		if (!ThorAbilities.forState(thor, hammer, ThorRecall.anythingAway(player)).contains(ability)) return;
		// Only the hammer throw is held: pressing throws, releasing recalls.
		if (ability == PowerAbility.THROW_HAMMER) {
			if (pressed) {
				HammerThrow.throwHammer(player);
			} else {
				HammerThrow.recall(player);
			}
		}
	}

	/**
	 * At most one held suit ability per player. It is cleared on release, when tickSuit finds it
	 * no longer valid, or by forgetSuits.
	 */
	private static final Map<UUID, PowerAbility> SUIT_HELD = new ConcurrentHashMap<>();

	/** Tap-class suit abilities fire once here; held ones are driven in tickSuit. */
	public static void useSuitAbility(ServerPlayer player, PowerAbility ability) {
		IronSuit suit = IronSuit.worn(player);
		if (suit == null || !IronSuitAbilities.forSuit(suit).contains(ability)) return;
		if (SuitKit.separated(player) && !IronSuitAbilities.forPlayer(player).contains(ability)) return;
		if (MarkFiveCaseItem.folding(player)) return;
		if (IronMan.iced(player)) {
			player.displayClientMessage(Component.translatable("suit.galriria.iced"), true);
			return;
		}
		if (!ArcReactor.sufficient(player)) {
			player.displayClientMessage(Component.translatable("suit.galriria.insufficient"), true);
			return;
		}
		// These two go to the kit before the cooldown check, so this cooldown never gates them.
		if (ability == PowerAbility.SUIT_AB4 || ability == PowerAbility.SUIT_AB5) {
			SuitKit.use(player, suit, ability);
			return;
		}
		PowerData data = player.getData(GalririaAttachments.POWER.get());
		int slot = IronSuitAbilities.cooldownSlot(ability);
		if (ability.cooldownTicks() > 0 && data.getCooldown(slot) > 0) return;
		boolean fired = switch (ability) {
			case UNIBEAM -> IronMan.unibeam(player);
			case SUIT_ORDNANCE -> IronMan.ordnance(player);
			case LEX_DROP -> LexSuit.drop(player);
			case LEX_AXE -> LexSuit.axe(player);
			default -> false;
		};
		// A cooldown starts only when the ability actually fired.
		if (!fired) return;
		if (ability.cooldownTicks() > 0) {
			// suits 17 and 18 recharge the unibeam in half the standard time
			boolean unibeam = ability == PowerAbility.UNIBEAM
					&& (suit.number() == 17 || suit.number() == 18);
			// Halving truncates, for example 200 becomes 100 and 201 becomes 100.
			data.setCooldown(slot, unibeam ? ability.cooldownTicks() / 2 : ability.cooldownTicks());
			sync(player);
		}
	}

	/** Client request: open the picker for a tapped dialled suit ability. */
	public static void openSuitDial(ServerPlayer player, PowerAbility ability, int item) {
		IronSuit suit = IronSuit.worn(player);
		if (suit == null || !suit.dialled() || !IronSuitAbilities.forSuit(suit).contains(ability)) return;
		SuitDial dial = SuitDial.forAbility(ability);
		if (dial == null) return;
		int count = suit.dialOptions(dial);
		GalririaNetwork.openSuitDial(player, dial.ordinal(), IronMan.dial(player, dial), item, count);
	}

	/** Client request: pick a dialled suit option. */
	public static void setSuitDial(ServerPlayer player, int ordinal, int value) {
		SuitDial[] dials = SuitDial.values();
		// The ordinal comes from the client and is range-checked before indexing.
		if (ordinal < 0 || ordinal >= dials.length) return;
		IronSuit suit = IronSuit.worn(player);
		if (suit == null || !suit.dialled()) return;
		SuitDial dial = dials[ordinal];
		int count = suit.dialOptions(dial);
		// Wraps any client value into range, for example with 4 options -1 becomes 3 and 5 becomes
		// 1.
		int chosen = Math.floorMod(value, count);
		IronMan.setDial(player, dial, chosen);
		GalririaNetwork.syncSuitDials(player);
		player.displayClientMessage(dial == SuitDial.ORDNANCE
				? Component.translatable(suit.ordnance().get(chosen).labelKey())
				: Component.translatable(dial.optionKey(chosen)), true);
	}

	/** Client request: press/release a held suit ability. */
	public static void setSuitHeld(ServerPlayer player, PowerAbility ability, boolean pressed) {
		IronSuit suit = IronSuit.worn(player);
		// A release is accepted without a suit check, so a held ability can always be cleared.
		if (pressed && (suit == null || !IronSuitAbilities.forSuit(suit).contains(ability))) return;
		if (!pressed) {
			SUIT_HELD.remove(player.getUUID());
			return;
		}
		if (SuitKit.separated(player) && !IronSuitAbilities.forPlayer(player).contains(ability)) return;
		// Ordnance that isn't set to held fires once as a tap and is never stored.
		if (ability == PowerAbility.SUIT_ORDNANCE && !IronMan.ordnanceIsHeld(player)) {
			useSuitAbility(player, ability); // non-held ordnance fires once as a tap
			return;
		}
		// Crouching turns the Lex beam into a missile volley with its own 240-tick cooldown. It is
		// set only when missiles launch, and it never enters the held map.
		if (ability == PowerAbility.LEX_BEAM && player.isShiftKeyDown()) {
			PowerData data = player.getData(GalririaAttachments.POWER.get());
			int slot = IronSuitAbilities.cooldownSlot(ability);
			if (data.getCooldown(slot) > 0) return;
			if (LexSuit.missiles(player)) {
				data.setCooldown(slot, 240);
				sync(player);
			}
			return;
		}
		SUIT_HELD.put(player.getUUID(), ability);
	}

	/**
	 * The suit subsystems tick every time, whether or not anything is held.
	 */
	private static void tickSuit(ServerPlayer player) {
		IronMan.tick(player);
		SuitKit.tick(player);
		LexSuit.tick(player);
		PowerAbility held = SUIT_HELD.get(player.getUUID());
		if (held == null) return;
		IronSuit suit = IronSuit.worn(player);
		// A held ability is dropped once the suit is removed, no longer offers it, or is iced.
		if (suit == null || !IronSuitAbilities.forSuit(suit).contains(held) || IronMan.iced(player)) {
			SUIT_HELD.remove(player.getUUID());
			return;
		}
		switch (held) {
			case SUIT_ORDNANCE -> {
				// Held ordnance keeps firing only with two arms. Short-circuiting skips the beam
				// entirely when fewer than two arms are present.
				if (!IronMan.ordnanceIsHeld(player)
						|| !(SuitKit.arms(player) >= 2 && IronMan.repulsorBeam(player, true))) {
					SUIT_HELD.remove(player.getUUID());
				}
			}
			// The flamethrower never clears itself; only release or an invalid state stops it.
			case SUIT_FLAMETHROWER -> IronMan.flamethrower(player);
			case REPULSOR -> {
				// Crouching fires from both arms on undialled suits that have two.
				boolean both = player.isShiftKeyDown() && !suit.dialled()
						&& SuitKit.arms(player) >= 2;
				if (!IronMan.repulsorBeam(player, both)) SUIT_HELD.remove(player.getUUID());
			}
			case LEX_BEAM -> {
				if (!LexSuit.beam(player)) SUIT_HELD.remove(player.getUUID());
			}
			default -> {
			}
		}
	}

	/** Drops every player's held suit ability. */
	public static void forgetSuits() {
		SUIT_HELD.clear();
	}

	/** Client request: use one of the player's Thor abilities (tap trigger). */
	public static void useThorAbility(ServerPlayer player, PowerAbility ability) {
		PowerData data = player.getData(GalririaAttachments.POWER.get());
		boolean thor = data.getPower().orElse(null) == Power.THOR;
		boolean hammer = holdsHammer(player);
		if (!ThorAbilities.active(thor, hammer, data.getPower().isPresent(),
				ThorRecall.anythingAway(player))) return;
		if (!ThorAbilities.forState(thor, hammer, ThorRecall.anythingAway(player)).contains(ability)) return;

		int slot = ThorAbilities.cooldownSlot(ability);
		if (ability.cooldownTicks() > 0 && data.getCooldown(slot) > 0) return;

		// Abilities that yield false here (the Bifrost picker and the melee moves) set no cooldown
		// in this method.
		boolean fired = switch (ability) {
			case LIGHTNING_STRIKE -> GalririaAbilities.lightningStrike(player);
			case LIGHTNING_BEAM -> GalririaAbilities.lightningBeam(player);
			case BIFROST -> {
				Bifrost.openPicker(player);
				yield false;
			}
			case CALL_HAMMER -> {
				ThorRecall.call(player);
				yield true;
			}
			case GOD_MODE -> {
				godMode(player, data);
				yield true;
			}
			case ELECTROKINESIS, ASGARDIAN_BRAWLER, GOD_OF_THUNDER -> {
				ThorMoves.execute(player, ability);
				yield false;
			}
			default -> false;
		};

		if (fired && ability.cooldownTicks() > 0) {
			data.setCooldown(slot, ability.cooldownTicks());
			sync(player);
		}
	}

	private static void godMode(ServerPlayer player, PowerData data) {
		// Refused during a flare or its penalty, so god mode is available at most once per 600 +
		// 24000 ticks.
		if (data.getSolarFlareTicks() > 0 || data.getSolarPenaltyTicks() > 0) {
			player.displayClientMessage(Component.translatable("power.galriria.god_mode.cooldown"), true);
			return;
		}
		data.setSolarFlareTicks(GOD_MODE_TICKS);
		ServerLevel level = (ServerLevel) player.level();
		level.sendParticles(ParticleTypes.FLASH, player.getX(), player.getY() + 1.0, player.getZ(),
				1, 0.0, 0.0, 0.0, 0.0);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(), player.getY() + 1.0, player.getZ(),
				80, 0.8, 1.2, 0.8, 0.2);
		level.playSound(null, player.blockPosition(), SoundEvents.LIGHTNING_BOLT_THUNDER,
				SoundSource.PLAYERS, 1.0F, 1.2F);
		player.displayClientMessage(Component.translatable("power.galriria.god_mode"), true);
		sync(player);
	}

	/** Pull one weapon of the given kind to the player from wherever it is. */
	static boolean callOne(ServerPlayer player, int kind) {
		return callOne(player, kind, null);
	}

	/** Pull one weapon of the given kind, into the requested hand when known. */
	static boolean callOne(ServerPlayer player, int kind, InteractionHand into) {
		String uuid = player.getStringUUID();
		for (ServerLevel level : player.server.getAllLevels()) {
			for (ServerPlayer other : level.players()) {
				if (pullFromContainer(player, other.getInventory(), uuid, kind, into)) return true;
			}
			for (ItemEntity entity : level.getEntities(EntityTypeTest.forClass(ItemEntity.class),
					e -> e.isAlive()
							&& ThorWeapon.callable(e.getItem(), uuid)
							&& ThorRecall.kindOf(e.getItem()) == kind)) {
				// Copied before the entity is discarded so the returned stack doesn't depend on
				// the removed entity.
				ItemStack hammer = entity.getItem().copy();
				bindIfFree(player, hammer);
				giveHammer(player, hammer, into);
				entity.discard();
				flashArrival(player);
				return true;
			}
			// Only chunks already ticking are scanned here; weapons in unloaded chunks are reached
			// through the recorded sites.
			for (ChunkHolder holder : level.getChunkSource().chunkMap.getChunks()) {
				LevelChunk chunk = holder.getTickingChunk();
				if (chunk == null) continue;
				for (BlockEntity be : chunk.getBlockEntities().values()) {
					if (be instanceof Container chest
							&& pullFromContainer(player, chest, uuid, kind, into)) {
						return true;
					}
					if (kind == 2 && be instanceof StormbreakerBlockEntity sq
							&& (sq.owner().isEmpty() || sq.owner().equals(uuid))) {
						// A placed weapon holds no item stack, so one is built and the block's
						// owner copied onto it. An empty owner means unbound.
						ItemStack throne = new ItemStack(GalririaItems.STORMBREAKER.get());
						if (!sq.owner().isEmpty()) {
							throne.set(GalririaDataComponents.THOR_OWNER.get(), sq.owner());
							throne.set(GalririaDataComponents.THOR_OWNER_NAME.get(), sq.ownerName());
						} else {
							bindIfFree(player, throne);
						}
						// The block is removed before the weapon is handed over, so it exists in
						// only one place.
						level.removeBlock(be.getBlockPos(), false);
						giveHammer(player, throne, into);
						flashArrival(player);
						return true;
					}
					if (kind == 1 && be instanceof MjolnirBlockEntity ma
							&& (ma.owner().isEmpty() || ma.owner().equals(uuid))) {
						ItemStack altar = new ItemStack(GalririaItems.MJOLNIR.get());
						// A bound hammer keeps its owner; an unbound one is claimed by the caller.
						if (!ma.owner().isEmpty()) {
							altar.set(GalririaDataComponents.THOR_OWNER.get(), ma.owner());
							altar.set(GalririaDataComponents.THOR_OWNER_NAME.get(), ma.ownerName());
						} else {
							bindIfFree(player, altar);
						}
						level.removeBlock(be.getBlockPos(), false);
						giveHammer(player, altar, into);
						flashArrival(player);
						return true;
					}
				}
			}
		}
		return callFromRecordedSite(player, uuid, kind, into);
	}

	/** Recall a weapon resting at a recorded site, loading its chunk if needed. */
	private static boolean callFromRecordedSite(ServerPlayer player, String uuid,
			int kind, InteractionHand into) {
		// Sites are visited even when their chunk isn't loaded.
		for (MjolnirLocations.Site site : MjolnirLocations.all(player.server)) {
			ServerLevel level = player.server.getLevel(site.dimension());
			if (level == null) continue;
			BlockPos pos = site.pos();
			// The shift turns a block coordinate into a chunk coordinate, flooring negatives: x =
			// 37 gives 2, x = -1 gives -1.
			level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
			BlockEntity be = level.getBlockEntity(pos);
			String owner;
			String ownerName;
			boolean axe;
			if (be instanceof MjolnirBlockEntity altar) {
				owner = altar.owner();
				ownerName = altar.ownerName();
				axe = false;
			} else if (be instanceof StormbreakerBlockEntity throne) {
				owner = throne.owner();
				ownerName = throne.ownerName();
				axe = true;
			} else {
				// A site whose block entity is gone is forgotten so it isn't checked again.
				MjolnirLocations.forget(level, pos);
				continue;
			}
			// A site of the wrong kind or with another owner is skipped but kept.
			if ((axe ? 2 : 1) != kind || (!owner.isEmpty() && !owner.equals(uuid))) continue;
			ItemStack recovered = new ItemStack(axe
					? GalririaItems.STORMBREAKER.get() : GalririaItems.MJOLNIR.get());
			if (!owner.isEmpty()) {
				recovered.set(GalririaDataComponents.THOR_OWNER.get(), owner);
				recovered.set(GalririaDataComponents.THOR_OWNER_NAME.get(), ownerName);
			} else {
				bindIfFree(player, recovered);
			}
			level.removeBlock(pos, false);
			MjolnirLocations.forget(level, pos);
			giveHammer(player, recovered, into);
			flashArrival(player);
			return true;
		}
		return false;
	}

	private static boolean pullFromContainer(ServerPlayer player, Container container,
			String uuid, int kind, InteractionHand into) {
		// Takes the first matching slot only. The stack is copied before the slot is emptied.
		for (int i = 0; i < container.getContainerSize(); i++) {
			if (ThorWeapon.callable(container.getItem(i), uuid)
					&& ThorRecall.kindOf(container.getItem(i)) == kind) {
				ItemStack hammer = container.getItem(i).copy();
				container.setItem(i, ItemStack.EMPTY);
				bindIfFree(player, hammer);
				giveHammer(player, hammer, into);
				flashArrival(player);
				return true;
			}
		}
		return false;
	}

	/** Claim only an orphan; a weapon with an owner must never be silently
	 *  stolen by whoever summons it. */
	private static void bindIfFree(ServerPlayer player, ItemStack hammer) {
		// Binding also records the kind for the player so later recalls know what they own.
		if (ThorWeapon.owner(hammer).isEmpty()) {
			ThorWeapon.bind(hammer, player);
			ThorRecall.remember(player, ThorRecall.kindOf(hammer));
		}
	}


    // ----------------------------------------------------------- //
    // Thor's hammer — bound to one owner by UUID                   //
    // ----------------------------------------------------------- //

    /** Put the hammer in the player's hand without destroying what is already held:
     *  a displaced item goes into the inventory, and only drops if the inventory is full. */
    private static void giveHammer(ServerPlayer player, ItemStack hammer, InteractionHand into) {
        if (into != null) {
            // The hammer takes this hand; whatever was there is moved to the inventory or dropped.
            ItemStack held = player.getItemInHand(into);
            // The hammer goes into the hand first, so the displaced item cannot be added back into
            // that same hand slot. It only drops when the inventory has no room.
            player.setItemInHand(into, hammer);
            if (!held.isEmpty() && !player.getInventory().add(held)) player.drop(held, false);
            return;
        }
        // With no hand given, the hammer goes to an empty main hand, then to the inventory, then
        // to the ground.
        if (player.getMainHandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, hammer);
        } else if (!player.getInventory().add(hammer)) {
            // Full inventory — drop it at their feet.
            player.drop(hammer, false);
        }
    }

    /** Sound and sparks for the hammer's arrival. */
    private static void flashArrival(ServerPlayer player) {
        // Casting to ServerLevel means this is only called on the server side.
        ServerLevel level = (ServerLevel) player.level();
        level.playSound(null, player.blockPosition(), SoundEvents.TRIDENT_RETURN,
                SoundSource.PLAYERS, 1.0f, 1.0f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                player.getX(), player.getY() + 1.0, player.getZ(),
                30, 0.4, 0.8, 0.4, 0.1);
    }


    /** Bind this hammer to the player. Without Thor or Worthy: a player with no primary
     *  power is granted Thor; one with a primary power gains Worthy as an owned power,
     *  unless the secondary slot is already taken. */
    public static void bindThor(ServerPlayer player, ItemStack hammer) {
        // Ownership is written before any power check, so the hammer is bound even when the
        // secondary slot is full and Worthy is refused.
        hammer.set(GalririaDataComponents.THOR_OWNER.get(), player.getStringUUID());
        hammer.set(GalririaDataComponents.THOR_OWNER_NAME.get(), player.getGameProfile().getName());
        ThorRecall.remember(player, ThorRecall.kindOf(hammer));
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // Already has Thor or Worthy — nothing more to grant.
        if (data.hasPowerId(Power.THOR.id()) || data.hasPowerId(Power.WORTHY.id())) return;
        if (hasPrimary(player)) {
            if (holdsSlot(player, Slot.SECONDARY)) {
                player.displayClientMessage(Component.translatable("power.galriria.worthy_full"), true);
            } else {
                addOwnedPower(player, Power.WORTHY.id());
                player.displayClientMessage(Component.translatable("power.galriria.worthy_gained"), true);
            }
            return;
        }
        // Clear any leftover solar flare and penalty before granting Thor.
        data.setSolarFlareTicks(0);
        data.setSolarPenaltyTicks(0);
        player.setData(GalririaAttachments.POWER.get(), data);
        grant(player, Power.THOR);
    }

    /** True while a player has the Worthy power but not Thor. */
    public static boolean worthyOnly(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        return data.hasPowerId(Power.WORTHY.id()) && !data.hasPowerId(Power.THOR.id());
    }

    /** Free a hammer from its owner: drop an unbound copy, consume the held one, and
     *  strip Thor and Worthy from the player. */
    public static void unbindThor(ServerPlayer player, ItemStack hammer) {
        // The copy must be taken before shrink(1). Shrinking a single hammer empties the stack,
        // and copying an empty stack would drop nothing.
        ItemStack free = hammer.copy();
        free.remove(GalririaDataComponents.THOR_OWNER.get());
        free.remove(GalririaDataComponents.THOR_OWNER_NAME.get());
        hammer.shrink(1);
        player.drop(free, false, false);
        // Data is read again because the removals may have changed it. Thor and Worthy are each
        // removed as owned powers, leaving any other owned power in place.
        if (player.getData(GalririaAttachments.POWER.get()).hasPowerId(Power.THOR.id())) {
            removeOwnedPower(player, Power.THOR.id());
            if (!player.getData(GalririaAttachments.POWER.get()).hasPower()) remove(player);
        }
        if (player.getData(GalririaAttachments.POWER.get()).hasPowerId(Power.WORTHY.id())) {
            removeOwnedPower(player, Power.WORTHY.id());
        }
        player.displayClientMessage(
                Component.translatable("power.galriria.thor_unbound"), true);
    }

    /**
     * Sentry, Viltrumite and Kryptonian each use their own modifier ids. Their bonuses are kept
     * separate, and clearing one power's ids leaves the others in place.
     */
    private static final ResourceLocation SENTRY_ATK =
            ResourceLocation.fromNamespaceAndPath("galriria", "sentry_bonus/attack_damage");
    private static final ResourceLocation SENTRY_SPD =
            ResourceLocation.fromNamespaceAndPath("galriria", "sentry_bonus/movement_speed");
    private static final ResourceLocation SENTRY_HP =
            ResourceLocation.fromNamespaceAndPath("galriria", "sentry_bonus/max_health");
    private static final ResourceLocation SENTRY_TOUGH =
            ResourceLocation.fromNamespaceAndPath("galriria", "sentry_bonus/armor_toughness");
    private static final ResourceLocation SENTRY_ARMOR =
            ResourceLocation.fromNamespaceAndPath("galriria", "sentry_bonus/armor");
    // Sentry's own scale modifier id on the SCALE attribute.
    private static final net.minecraft.resources.ResourceLocation SENTRY_SCALE_ID =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria", "sentry_bonus/scale");

    // ----------------------------------------------------------- //
    // Sentry — darkness, Void takeover and his abilities           //
    // ----------------------------------------------------------- //

    /** Length of a Void takeover: one minute. */
    public static final int SENTRY_VOID_TICKS = 1200;
    /** Lockout of five minutes during which a new takeover cannot start. */
    public static final int SENTRY_LOCKOUT_TICKS = 6000;
    /** Darkness gained per point of damage. */
    public static final float DARKNESS_PER_DAMAGE = 0.008333334F;

    /**
     * One tick of Sentry: runs his own tick logic, applies his attribute bonuses and size,
     * and grants the Void's effects and particles while a takeover is active.
     */
    private static void sentryTick(ServerPlayer player, PowerData data) {
        boolean voidActive = Sentry.tick(player, data);

        // Reapplied every tick, so bonuses follow the Void and size toggle with no separate
        // cleanup. The size bonus to attributes follows the toggle alone, while the scale also
        // needs the Void. Attack totals: 19 normally, 59 in the Void, and 99 in the Void while
        // big.
        applySentryAttributes(player, voidActive, data.isSentrySizeActive());
        // Enlarged only while the Void is active and the size toggle is on.
        setSentryScale(player, voidActive && data.isSentrySizeActive());

        if (voidActive) {
            // Each effect lasts 40 ticks and is renewed every tick, so it never lapses during a
            // takeover. It wears off within 2 seconds after the takeover ends.
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 40, 3, false, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 40, 2, false, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 40, 4, false, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 40, 0, false, false, false));
            // Particles are sent only every third tick.
            if (player.tickCount % 3 == 0) {
                ServerLevel level = (ServerLevel) player.level();
                level.sendParticles(new DustParticleOptions(
                                new Vector3f(0.1f, 0.0f, 0.0f), 1.4f),
                        player.getX(), player.getY() + 1.0, player.getZ(), 8, 0.5, 1.0, 0.5, 0.02);
            }
        }
        broadcastSentry(player, data);
    }

    /** Sentry's attribute bonuses: a constant base, plus the Void's extra while a takeover
     *  is active and the size bonus while enlarged. Reapplying by id replaces the old value. */
    private static void applySentryAttributes(ServerPlayer player, boolean voidActive, boolean big) {
        float fatk = voidActive ? 40f : 0f;
        float fspd = voidActive ? 0.80f : 0f;
        float fhp = voidActive ? 100f : 0f;
        float ftough = voidActive ? 20f : 0f;
        float farmor = voidActive ? 30f : 0f;
        float batk = big ? 40f : 0f;
        float bhp  = big ? 120f : 0f;
        float barmor = big ? 20f : 0f;

        setSolarModifier(player, Attributes.ATTACK_DAMAGE, SENTRY_ATK, 19.0f + fatk + batk, Operation.ADD_VALUE);
        // ADD_MULTIPLIED_TOTAL scales the final speed. 0.40 gives ×1.4, and with the Void's 0.80
        // it gives ×2.2.
        setSolarModifier(player, Attributes.MOVEMENT_SPEED, SENTRY_SPD, 0.40f + fspd, Operation.ADD_MULTIPLIED_TOTAL);
        setSolarModifier(player, Attributes.MAX_HEALTH, SENTRY_HP, 60.0f + fhp + bhp, Operation.ADD_VALUE);
        setSolarModifier(player, Attributes.ARMOR_TOUGHNESS, SENTRY_TOUGH, 12.0f + ftough, Operation.ADD_VALUE);
        setSolarModifier(player, Attributes.ARMOR, SENTRY_ARMOR, 20.0f + farmor + barmor, Operation.ADD_VALUE);
    }

    private static void clearSentryAttributes(ServerPlayer player) {
        for (net.minecraft.resources.ResourceLocation id : new net.minecraft.resources.ResourceLocation[]{
                SENTRY_ATK, SENTRY_SPD, SENTRY_HP, SENTRY_TOUGH, SENTRY_ARMOR}) {
            // The chained conditions map each id to its attribute. Any id not matched falls
            // through to ARMOR, so a new id needs its own branch.
            removeRageModifier(player, id == SENTRY_ATK ? Attributes.ATTACK_DAMAGE
                    : id == SENTRY_SPD ? Attributes.MOVEMENT_SPEED
                    : id == SENTRY_HP ? Attributes.MAX_HEALTH
                    : id == SENTRY_TOUGH ? Attributes.ARMOR_TOUGHNESS : Attributes.ARMOR, id);
        }
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        if (scale != null) scale.removeModifier(SENTRY_SCALE_ID);
    }

    /** Adds Sentry's growth modifier to the SCALE attribute while big, removes it otherwise. */
    private static void setSentryScale(ServerPlayer player, boolean big) {
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        if (scale == null) return;
        // The old modifier is removed first because adding a transient modifier whose id is
        // already present throws. Transient means the growth is not saved with the player and must
        // be reapplied.
        scale.removeModifier(SENTRY_SCALE_ID);
        if (big) {
            // Adds 3.0 to the scale, so a default scale of 1.0 becomes 4.0.
            scale.addTransientModifier(new AttributeModifier(SENTRY_SCALE_ID, 3.0, Operation.ADD_VALUE));
        }
    }

    /** Passes damage taken on to Sentry's darkness handling. */
    public static void addDarkness(ServerPlayer player, float amount) {
        Sentry.hurt(player, amount);
    }

    /**
     * Sentry's Void takeover: starts only when no takeover or lockout is running and the
     * darkness gauge is full.
     */
    private static void activateVoidTakeover(ServerPlayer player, PowerData data) {
        if (data.getVoidTicks() > 0) {
            return;
        }
        if (data.getVoidLockoutTicks() > 0) {
            return;
        }
        // A running takeover or lockout returns silently; only a gauge short of full is reported.
        // The 0.999 threshold lets a gauge that sums to almost 1.0 through float steps still count
        // as full.
        if (data.getDarkness() < 0.999f) {
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("power.galriria.void_takeover.not_charged"), true);
            return;
        }

        // Only the takeover timer starts here; nothing in this method sets the lockout.
        data.setVoidTicks(SENTRY_VOID_TICKS);
        ServerLevel level = (ServerLevel) player.level();
        level.sendParticles(ParticleTypes.SONIC_BOOM, player.getX(), player.getY() + 1.0, player.getZ(), 1, 0, 0, 0, 0);
        level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.0f, 0.6f);
        player.displayClientMessage(net.minecraft.network.chat.Component.translatable("power.galriria.void_takeover"), true);
        sync(player);
        broadcastForm(player);
    }

    // ----------------------------------------------------------- //
    // Sentry's ability kit                                         //
    // ----------------------------------------------------------- //

    /** Fire one of Sentry's abilities, if it is available in his current state and off cooldown. */
    public static void useSentryAbility(ServerPlayer player, PowerAbility ability) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        if (data.getPower().orElse(null) != Power.SENTRY) return;
        boolean voidActive = data.getVoidTicks() > 0;
        // An ability outside the set for the current state (with or without the Void) is ignored.
        if (!SentryAbilities.forState(voidActive).contains(ability)) return;

        // Abilities handled by Sentry itself.
        if (Sentry.owns(ability)) {
            Sentry.use(player, data, ability);
            return;
        }

        // Still on cooldown (Banishment is not checked here).
        int cdSlot = SentryAbilities.cooldownSlot(ability);
        // Abilities with no cooldown, and Banishment, skip this check.
        if (ability != PowerAbility.BANISHMENT && ability.cooldownTicks() > 0
                && data.getCooldown(cdSlot) > 0) return;

        boolean fired = switch (ability) {
            case SENTRY_BLAST -> GalririaAbilities.sentryBlast(player, false);
            case SENTRY_BEAM -> GalririaAbilities.sentryBeam(player, false);
            // Yields false, so a takeover started here never sets a cooldown.
            case VOID_TAKEOVER -> { activateVoidTakeover(player, data); yield false; }
            case VOID_BLAST -> GalririaAbilities.sentryBlast(player, true);
            case VOID_BEAM -> GalririaAbilities.sentryBeam(player, true);
            case ENERGY_UNLEASH -> GalririaAbilities.energyUnleash(player);
            case SIZE_CHANGE -> {
                data.setSentrySizeActive(!data.isSentrySizeActive());
                applySentryAttributes(player, true, data.isSentrySizeActive());
                setSentryScale(player, data.isSentrySizeActive());
                sync(player);
                yield false; // a toggle, starts no cooldown
            }
            case BANISHMENT -> { SentryVoid.banishmentAbility(player, data); yield false; }
            default -> false;
        };
        // A cooldown starts only when the ability reports that it fired.
        if (fired && ability.cooldownTicks() > 0) { data.setCooldown(cdSlot, ability.cooldownTicks()); sync(player); }
    }

    /** Sync Sentry's state through Sentry. */
    private static void broadcastSentry(ServerPlayer player, PowerData data) {
        Sentry.sync(player, data);
    }

    // Viltrumite — bonuses grow with age, peaking at VILTRUMITE_PEAK_AGE.

    /** Age, in in-game days, at which the bonuses peak. */
    public static final int VILTRUMITE_PEAK_AGE = 35;
    /** Age at which flight becomes available. */
    public static final int VILTRUMITE_FLIGHT_AGE = 3;

    private static void viltrumiteTick(ServerPlayer player) {
        // Age advances by the number of in-game days elapsed since the last recorded day.
        long day = player.level().getGameTime() / 24000L;
        long last = player.getData(GalririaAttachments.VILTRUMITE_LAST_DAY.get());
        if (last <= 0L) {
            player.setData(GalririaAttachments.VILTRUMITE_LAST_DAY.get(), day);
        } else if (day > last) {
            int age = player.getData(GalririaAttachments.VILTRUMITE_AGE.get()) + (int) (day - last);
            player.setData(GalririaAttachments.VILTRUMITE_AGE.get(), age);
            player.setData(GalririaAttachments.VILTRUMITE_LAST_DAY.get(), day);
        }

        int age = player.getData(GalririaAttachments.VILTRUMITE_AGE.get());
        // Age is clamped to 0..1 of peak age. At age 7, f = 7/35 = 0.2, which gives +3.8 attack
        // damage and +12 max health.
        float f = Math.max(0f, Math.min(1f, age / (float) VILTRUMITE_PEAK_AGE));

        // Bonuses ramp from nothing at age 0 to full at peak age.
        setSolarModifier(player, Attributes.ATTACK_DAMAGE, VILT_ATK, 19.0f * f, Operation.ADD_VALUE);
        setSolarModifier(player, Attributes.MOVEMENT_SPEED, VILT_SPD, 0.40f * f, Operation.ADD_MULTIPLIED_TOTAL);
        setSolarModifier(player, Attributes.MAX_HEALTH, VILT_HP, 60.0f * f, Operation.ADD_VALUE);
        setSolarModifier(player, Attributes.ARMOR_TOUGHNESS, VILT_TOUGH, 12.0f * f, Operation.ADD_VALUE);
        setSolarModifier(player, Attributes.ARMOR, VILT_ARMOR, 20.0f * f, Operation.ADD_VALUE);

        // Regeneration that quickens with age; past peak it stays at the peak rate.
        if (f > 0f && player.getHealth() < player.getMaxHealth()) {
            // At f = 0.5 this is 80 - 35 = 45 ticks per half heart. At peak (f = 1) it is 10, the
            // fastest rate.
            int interval = Math.max(10, 80 - (int) (70f * f));
            if (player.tickCount % interval == 0) {
                player.heal(1f);
            }
        }
    }

    // ----------------------------------------------------------- //
    // Kryptonian — solar-charged, weakened by Kryptonite           //
    // ----------------------------------------------------------- //


    /** Length of a solar flare in ticks. */
    public static final int SOLAR_FLARE_TICKS = 600;
    /** Length of the solar penalty: 20 minutes. */
    public static final int SOLAR_PENALTY_TICKS = 24000;
    /** Kryptonite poison delay in ticks. */
    private static final int KRYPTONITE_POISON_DELAY = 100;

    // Kryptonian zip speed in blocks per tick (32 blocks per second).
    private static final double ZIP_SPEED = 1.6;

    /**
     * True while a Kryptonian cannot use his powers: the solar penalty is running, or he
     * is exposed to kryptonite.
     */
    public static boolean kryptonianBlocked(PowerData data) {
        // Severity is an int, so any exposure at all blocks the powers.
        return data.getSolarPenaltyTicks() > 0 || data.getKryptoniteSeverity() >= 1;
    }

    private static void kryptonianTick(ServerPlayer player, PowerData data) {
        kryptonianTick(player, data, true);
    }

    /**
     * @param active whether the toggled abilities (heat vision, arctic breath) may run this tick
     */
    private static void kryptonianTick(ServerPlayer player, PowerData data, boolean active) {
        ServerLevel level = (ServerLevel) player.level();

        // Kryptonite exposure; synced only when it starts or stops.
        int severity = KryptoniteEffects.detect(player);
        // A sync is sent only when exposure starts or stops, not on every change in severity.
        boolean wasExposed = data.getKryptoniteSeverity() > 0;
        data.setKryptoniteSeverity(severity);
        if (wasExposed != severity > 0) {
            sync(player);
        }

        // Counts ticks of continuous exposure; resets when it ends.
        data.setKryptoniteTicks(severity > 0 ? data.getKryptoniteTicks() + 1 : 0);

        boolean exposed = (severity > 0);
        // Flare time is cleared every tick. The attributes below are always applied with the flare
        // off.
        data.setSolarFlareTicks(0);

        // Count down the solar penalty.
        boolean penalty = data.getSolarPenaltyTicks() > 0;
        if (penalty) {
            data.setSolarPenaltyTicks(data.getSolarPenaltyTicks() - 1);
            // The recovery message and sync happen once, on the tick the penalty reaches zero.
            if (data.getSolarPenaltyTicks() == 0) {
                player.displayClientMessage(
                        net.minecraft.network.chat.Component.translatable("power.galriria.kryptonian.recovered"), true);
                sync(player);
            }
        }

        // Solar charge: zeroed under penalty, drained by kryptonite, gained in sunlight
        // (faster higher up).
        if (penalty) {
            data.setSolarCharge(0.0f);
        } else if (exposed) {
            // Kryptonite drains 0.01 per tick, so a charge of 1.0 empties in 100 ticks. Sunlight
            // at height factor 1 adds 0.0012 per tick, so gaining 1.0 takes about 834 ticks, and
            // about 139 ticks in space.
            data.setSolarCharge(data.getSolarCharge() - 0.01f);
        } else if (inSunlight(level, player)) {
            data.setSolarCharge(data.getSolarCharge() + 0.0012f * heightFactor(player));
        }
        float charge = data.getSolarCharge();

        // Under penalty the charge is already 0, so every solar bonus goes to zero.
        if (penalty || charge <= 0.0f) {
            applyKryptonianAttributes(player, 0.0f, false);
        } else {
            applyKryptonianAttributes(player, charge, false);
            // Solar regeneration: faster with more charge and altitude.
            if (!exposed && inSunlight(level, player) && player.getHealth() < player.getMaxHealth()) {
                // The interval in ticks falls with charge and height, floored at 6. At charge 1.0
                // near ground level it is 40 - 24 - 2 = 14 ticks. At charge 1.0 in space it is 40
                // - 24 - 12 = 4, which clamps to 6.
                int interval = Math.max(6, 40 - (int) (24.0f * charge) - (int) (heightFactor(player) * 2.0f));
                if (player.tickCount % interval == 0) {
                    player.heal(1.0f);
                }
            }
        }

        // Kryptonite exposure: weakness and nausea.
        if (exposed) {
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 2, false, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 100, 0, false, false, true));
        }

        // Exposure switches off both toggled abilities.
        if (exposed && (data.getToggle(0) || data.getToggle(1))) {
            data.setToggle(0, false);
            data.setToggle(1, false);
            sync(player);
        }
        // Toggled abilities run only when the caller allows it and there is neither penalty nor
        // exposure. A toggle is cleared when its ability cannot fire.
        if (active && !penalty && !exposed) {
            // Heat vision: switch the toggle off if it cannot fire.
            if (data.getToggle(0) && !Kryptonian.heatVision(player)) {
                data.setToggle(0, false);
                sync(player);
            }
            // Arctic breath: switch the toggle off if it cannot fire.
            if (data.getToggle(1) && !Kryptonian.arcticBreath(player)) {
                data.setToggle(1, false);
                sync(player);
            }
        }

        Kryptonian.tick(player, data);
        broadcastSolar(player, data);
    }

    // Sunlight: always in space; otherwise daytime, open sky and no rain.
    private static boolean inSunlight(ServerLevel level, ServerPlayer player) {
        // In space, sunlight needs no day, sky or weather check.
        if (SpaceTravel.inSpace(player)) return true;
        return level.isDay()
                && level.canSeeSky(player.blockPosition())
                && !level.isRaining();
    }

    // 1 → 4× charge-gain / heal-rate as he climbs from y=64 to the escape height; 6× in space.
    private static float heightFactor(ServerPlayer player) {
        if (SpaceTravel.inSpace(player)) return 6f;
        double top = SpaceTravel.escapeY(player.level());
        // Height is mapped to 0..1 between y = 64 and the escape height, clamped at both ends.
        // Halfway up gives a factor of 1 + 3 × 0.5 = 2.5.
        double up = Math.max(0.0, Math.min(1.0, (player.getY() - 64.0) / (top - 64.0)));
        return (float) (1.0 + 3.0 * up);
    }

    private static void applyKryptonianAttributes(ServerPlayer player, float charge, boolean flare) {
        float flareAtk = flare ? 40f : 0f;
        float flareSpd = flare ? 0.80f : 0f;
        float flareHp = flare ? 100f : 0f;
        float flareTough = flare ? 20f : 0f;
        float flareArmor = flare ? 30f : 0f;
        setSolarModifier(player, Attributes.ATTACK_DAMAGE, KRYPT_ATK, 19.0f * charge + flareAtk, Operation.ADD_VALUE);
        setSolarModifier(player, Attributes.MOVEMENT_SPEED, KRYPT_SPD, 0.40f * charge + flareSpd, Operation.ADD_MULTIPLIED_TOTAL);
        // Max health bonus: when it shrinks, it is kept high enough to cover the player's
        // current health, so the reduction never takes away health already held.
        double hp = 60.0f * charge + flareHp;
        AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            AttributeModifier had = health.getModifier(KRYPT_HP);
            double current = had == null ? 0.0 : had.amount();
            if (hp < current) {
                // When the bonus shrinks, the new amount is raised just enough to keep the current
                // health. "without" is the max health minus this bonus. Example: a bonus of 60 on
                // a max of 80 gives without = 20. If charge falls so that hp = 30 while health is
                // 70, hp becomes max(30, min(60, 70 - 20)) = 50, so max health stays at 70. It
                // never rises above the old bonus.
                double without = health.getValue() - current;
                hp = Math.max(hp, Math.min(current, player.getHealth() - without));
            }
        }
        setSolarModifier(player, Attributes.MAX_HEALTH, KRYPT_HP, hp, Operation.ADD_VALUE);
        setSolarModifier(player, Attributes.ARMOR_TOUGHNESS, KRYPT_TOUGH, 12.0f * charge + flareTough, Operation.ADD_VALUE);
        setSolarModifier(player, Attributes.ARMOR, KRYPT_ARMOR, 20.0f * charge + flareArmor, Operation.ADD_VALUE);
    }

    /** Viltrumite age-bonus attribute modifiers. */
    private static final ResourceLocation VILT_ATK =
            ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/attack_damage");
    private static final ResourceLocation VILT_SPD =
            ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/movement_speed");
    private static final ResourceLocation VILT_HP =
            ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/max_health");
    private static final ResourceLocation VILT_TOUGH =
            ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/armor_toughness");
    private static final ResourceLocation VILT_ARMOR =
            ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/armor");

    /** Kryptonian solar-bonus attribute modifiers. */
    private static final ResourceLocation KRYPT_ATK =
            ResourceLocation.fromNamespaceAndPath("galriria", "solar_bonus/attack_damage");
    private static final ResourceLocation KRYPT_SPD =
            ResourceLocation.fromNamespaceAndPath("galriria", "solar_bonus/movement_speed");
    private static final ResourceLocation KRYPT_HP =
            ResourceLocation.fromNamespaceAndPath("galriria", "solar_bonus/max_health");
    private static final ResourceLocation KRYPT_TOUGH =
            ResourceLocation.fromNamespaceAndPath("galriria", "solar_bonus/armor_toughness");
    private static final ResourceLocation KRYPT_ARMOR =
            ResourceLocation.fromNamespaceAndPath("galriria", "solar_bonus/armor");

    /** Apply or clear a solar-charge attribute modifier (by stable id). */
    private static void setSolarModifier(ServerPlayer player, Holder<Attribute> attr, ResourceLocation id,
            double amount, AttributeModifier.Operation op) {
        AttributeInstance inst = player.getAttribute(attr);
        if (inst == null) return;
        inst.removeModifier(id);
        // Anything up to 0.001 counts as zero and leaves the modifier off. The old one is removed
        // first because adding a modifier whose id is already present fails.
        if (amount > 0.001) {
            inst.addTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    /** Drop every Kryptonian solar attribute modifier. */
    private static void clearKryptonianAttributes(ServerPlayer player) {
        for (ResourceLocation id : new ResourceLocation[] { KRYPT_ATK, KRYPT_SPD, KRYPT_HP, KRYPT_TOUGH, KRYPT_ARMOR }) {
            // The id-to-attribute mapping compares references, which works only because the array
            // holds these same constants. Anything unmatched falls through to ARMOR.
            removeRageModifier(player, id == KRYPT_ATK ? Attributes.ATTACK_DAMAGE
                    : id == KRYPT_SPD ? Attributes.MOVEMENT_SPEED
                    : id == KRYPT_HP ? Attributes.MAX_HEALTH
                    : id == KRYPT_TOUGH ? Attributes.ARMOR_TOUGHNESS : Attributes.ARMOR, id);
        }
    }

    /**
     * Move the solar charge into the 0-20 broadcast bucket, syncing only on change,
     * so the HUD stays correct without steady traffic.
     */
    private static void broadcastSolar(ServerPlayer player, PowerData data) {
        // A charge in 0-1 maps to 0-20. For example, 0.47 becomes round(9.4) = 9, so the client
        // hears of a change only about every 5%.
        int bucket = Math.round(data.getSolarCharge() * 20.0f);
        if (bucket != data.getSolarBucket()) {
            data.setSolarBucket(bucket);
            sync(player);
        }
    }

    /** Trigger a solar flare; only a Kryptonian can. */
    public static void solarFlare(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        if (data.getPower().orElse(null) != Power.KRYPTONIAN) return;
        Kryptonian.solarFlare(player);
    }

    /**
     * Lantern upkeep: will, held wall and constructs are ticked, then every construct the
     * player has out drains energy. With every battery in use dry, all constructs vanish.
     */
    private static void lanternEnergyTick(ServerPlayer player, PowerData data) {
        Lantern.tickWill(player);
        holdLanternWall(player, data);
        HeldConstruct.tick(player, data);
        PlacedConstructs.tick(player, data);
        // Armour is shed while the Lantern form is active.
        if (data.formActiveFor(Power.LANTERN.id())) {
            Lantern.shedArmour(player);
        }
        if (LanternConfig.energyDepletion()) {
            int blocks = data.getLanternBlocks().size();
            // Constructs of the main colour drain the main battery; with a second spectrum
            // equipped, constructs of that colour drain the second battery.
            int mainTools = countConstructs(player, true);
            int otherTools = countConstructs(player, false);
            boolean building = mainTools > 0 || otherTools > 0 || blocks > 0;
            if (building) {
                float per = Lantern.thrift(player)
                        * SpectrumManager.drainFactor(player);
                boolean twoSpectrums = SpectrumManager.second(player) != null;
                // Placed blocks are paid from the battery of the hand chosen for walls.
                boolean hunker = (boolean) player.getData(GalririaAttachments.WALL_HAND.get());
                // Per call, the main battery pays 0.00018 per main-colour tool, plus 6e-05 per
                // placed block when the wall hand is true. With 3 tools, 10 blocks and per = 1.0
                // that is 0.00054 + 0.0006 = 0.00114. A second spectrum shifts the block cost to
                // the second battery when the wall hand is false.
                data.spendLantern(true,
                        (0.00018f * mainTools + (hunker ? 6e-05f * blocks : 0f)) * per);
                if (twoSpectrums) {
                    data.spendLantern(false,
                            (0.00018f * otherTools + (hunker ? 0f : 6e-05f * blocks)) * per);
                }
                // Every active battery dry: all constructs go.
                if (data.getLanternEnergy(true) <= 0f && (!twoSpectrums || data.getLanternEnergy(false) <= 0f)) {
                    clearLanternConstructs(player, data);
                }
            }
            // Construct tools lose durability once a second.
            if ((mainTools > 0 || otherTools > 0) && player.tickCount % 20 == 0) {
                decayConstructs(player);
            }
        }
        broadcastLanternEnergy(player, data);
    }

    /** Keep the lantern wall raised while its toggle is on and a battery still has energy. */
    private static void holdLanternWall(ServerPlayer player, PowerData data) {
        boolean lanternForm = data.getPower().orElse(null) == Power.LANTERN
                && data.formActiveFor(Power.LANTERN.id());
        // Sneaking lowers the wall. So does both batteries dropping to 0.005 or less.
        if (!lanternForm || player.isShiftKeyDown()) return;
        if (data.getLanternEnergy(true) <= 0.005f
                && data.getLanternEnergy(false) <= 0.005f) return;
        // An ability's index in the effective list is also its toggle slot. Without LANTERN_WALL
        // the wall is never held.
        int slot = effectiveAbilities(player, Power.LANTERN).indexOf(PowerAbility.LANTERN_WALL);
        if (slot < 0 || !data.getToggle(slot)) return;

        // A missing or unknown variant falls back to WILL. The enum ordinal becomes the EMOTION
        // block property, so LanternColor order must stay within that property's range.
        LanternColor colour = LanternColor.byId(data.getVariant().orElse(LanternColor.WILL.id()))
                .orElse(LanternColor.WILL);
        Lantern.holdWall(player, data,
                GalririaBlocks.LANTERN_CONSTRUCT.get().defaultBlockState()
                        .setValue(LanternConstructBlock.EMOTION, colour.ordinal()));
    }

    /** How many lantern-made things the player has out. */
    private static int countConstructs(ServerPlayer player) {
        return countConstructs(player, true) + countConstructs(player, false);
    }

    /**
     * Constructs belonging to one hand: all of them for the main hand when no second spectrum
     * is equipped, otherwise only those of that hand's colour.
     */
    private static int countConstructs(ServerPlayer player, boolean mainHand) {
        LanternColor second = SpectrumManager.second(player);
        if (second == null) {
            if (!mainHand) return 0;
            int all = 0;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (GalririaItems.isConstruct(stack)) all += stack.getCount();
            }
            return all;
        }
        int count = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!GalririaItems.isConstruct(stack)) continue;
            String colour = stack.get(GalririaDataComponents.LANTERN_COLOR.get());
            // A construct with no colour component gives null here, which never equals an id. Such
            // items count towards the main hand.
            boolean isSecond = second.id().equals(colour);
            // For the main hand this counts every construct not of the second colour. For the
            // second hand it counts only those of the second colour.
            if (isSecond != mainHand) count += stack.getCount();
        }
        return count;
    }

    /** Wear every damageable construct down by one point. */
    private static void decayConstructs(ServerPlayer player) {
        // This covers the main inventory list only. The offhand is handled separately below, and
        // the slot passed decides which equipment slot a break is reported for.
        for (ItemStack stack : player.getInventory().items) {
            if (GalririaItems.isConstruct(stack) && stack.isDamageableItem()) {
                stack.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
            }
        }
        ItemStack offhand = player.getOffhandItem();
        if (GalririaItems.isConstruct(offhand) && offhand.isDamageableItem()) {
            offhand.hurtAndBreak(1, player, EquipmentSlot.OFFHAND);
        }
    }

    /**
     * Make a construct out of the will  --  a held model, the drill, or a tool item coloured
     * by the hand that made it.
     */
    public static void construct(ServerPlayer player, String id) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        if (data.getPower().orElse(null) != Power.LANTERN || id == null || id.isEmpty()) return;

        // Without a second spectrum every construct comes from the main hand; with one,
        // holding shift makes it from the second colour.
        boolean mainHand = SpectrumManager.second(player) == null
                || (!player.isShiftKeyDown()
                && Lantern.makingHand(player, data));
        // The 0.02 floor matches the charge taken at the end for item constructs.
        if (data.getLanternEnergy(mainHand) <= 0.02f) return;
        // Remember which hand made it, so the right colour is rendered.
        player.setData(GalririaAttachments.CONSTRUCT_HAND.get(), mainHand);

        // Data-defined custom shapes are always held models.
        if (ConstructKind.isCustom(id)) {
            HeldConstruct.summon(player, id);
            return;
        }

        ConstructKind kind = ConstructKind.byId(id);
        if (kind == null) return;

        if (kind == ConstructKind.DRILL) {
            LanternDrill.summon(player, data);
            return;
        }

        // Held constructs live in the palm, not the inventory.
        if (kind.held()) {
            HeldConstruct.summon(player, id);
            return;
        }

        ItemStack stack = kind.item();
        if (stack.isEmpty()) return;
        // Tag the item with the colour of the hand that made it.
        stack.set(GalririaDataComponents.LANTERN_COLOR.get(), mainHand
                ? data.getVariant().orElse(LanternColor.WILL.id())
                : SpectrumManager.second(player).id());
        // When the inventory cannot take the item it is dropped at the player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }

        // Energy is spent only after the item has been handed over.
        data.spendLantern(mainHand, 0.02f);
        sync(player);
    }

    /**
     * Turn all of the player's lantern-made blocks into air and remove construct items.
     */
    public static void clearLanternConstructs(ServerPlayer player, PowerData data) {
        // The grip is released before any blocks or items go.
        LanternGrip.clear(player);
        ServerLevel level = (ServerLevel) player.level();
        for (BlockPos pos : data.getLanternBlocks()) {
            // Only positions still holding a construct block become air, so anything placed there
            // since is left alone.
            if (level.getBlockState(pos).is(GalririaBlocks.LANTERN_CONSTRUCT.get())) {
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
        }
        // The list is emptied after the loop, so blocks missed here are no longer tracked.
        data.getLanternBlocks().clear();
        // Remove the construct items from the inventory.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (GalririaItems.isConstruct(player.getInventory().getItem(i))) {
                player.getInventory().setItem(i, ItemStack.EMPTY);
            }
        }
    }

    /** Sync the lantern energy whenever either battery moves into a new 1/20 step. */
    private static void broadcastLanternEnergy(ServerPlayer player, PowerData data) {
        // Both batteries in one integer: the main one in 0-20, the second one in multiples of 32.
        int bucket = Math.round(data.getLanternEnergy(true) * 20f)
                + 32 * Math.round(data.getLanternEnergy(false) * 20f);
        if (bucket != data.getLanternBucket()) {
            data.setLanternBucket(bucket);
            sync(player);
        }
    }

    /**
     * Store and broadcast the crawl state. Without WALL_CRAWL among the player's abilities
     * the state is forced to 0, whatever the client sent.
     */
    public static void setCrawlState(
            ServerPlayer player, int state, int wallDir, int rollDeg, boolean moving) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // The client value is clamped to 0-4, so 7 becomes 4 and -1 becomes 0.
        int checked = Math.max(0, Math.min(4, state));
        if (checked != 0) {
            Power held = data.getPower().orElse(null);
            // With no power held, crawling is refused just as when WALL_CRAWL is absent.
            if (held == null || effectiveAbilities(player, held)
                    .indexOf(PowerAbility.WALL_CRAWL) < 0) {
                checked = 0;
            }
        }
        data.setCrawlShown(checked);
        // Others receive the checked state, never the raw one sent in.
        GalririaNetwork.broadcastCrawl(player, checked, wallDir, rollDeg, moving);
    }

    /** Cancel the slingshot and release the zip web. */
    public static void dropWebs(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        Slingshot.cancel(player);
        releaseZip(player, data);
    }

    /**
     * Let go of the zip  --  and tell everyone, so they stop rendering the web.
     */
    private static void releaseZip(ServerPlayer player, PowerData data) {
        // The broadcast is sent only when a zip exists, but the local zip state is cleared either
        // way.
        if (data.getZipTarget() != null) {
            GalririaNetwork.broadcastZip(player, null, 0, false);
        }
        data.clearZip();
    }

    /** Each tick pull the player towards the zip target until it is reached, blocked or timed out. */
    private static void handleZip(ServerPlayer player, PowerData data) {
        Vec3 anchor = data.getZipTarget();
        if (anchor == null) return;
        if (player.isShiftKeyDown()) {
            releaseZip(player, data);
            return;
        }
        // The zip also ends when its ticks run out, on a horizontal collision, or on death.
        if (data.getZipTicks() <= 0 || player.horizontalCollision || !player.isAlive()) {
            releaseZip(player, data);
            return;
        }
        // Distance and direction are measured from the middle of the player's box, not the feet.
        Vec3 from = player.position().add(0, player.getBbHeight() * 0.5, 0);
        // Within 2 blocks of the anchor the zip lets go, so the pull does not overshoot or jitter
        // around the target.
        if (from.distanceTo(anchor) < 2.0) {
            releaseZip(player, data);
            return;
        }
        Vec3 pull = anchor.subtract(from).normalize();
        // The pull runs at 1.6 blocks per tick along the straight line from body centre to anchor,
        // whatever the previous motion was.
        player.setDeltaMovement(pull.scale(ZIP_SPEED));
        // A velocity set on the server does not reach the player's own client on its own. The
        // impulse flag and the motion packet push it there.
        player.hasImpulse = true;
        // Resetting fall distance each tick means landing from a zip deals no fall damage.
        player.fallDistance = 0;
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
        // One tick of zip budget is used per pull.
        data.setZipTicks(data.getZipTicks() - 1);
    }

    /** Re-derive flight/invisibility/night vision from the current state. */
    public static void refreshToggles(ServerPlayer player) {
        applyToggleEffects(player, player.getData(GalririaAttachments.POWER.get()));
    }

    /**
     * Apply flight, invisibility and night vision from every power the player holds.
     */
    private static void applyToggleEffects(ServerPlayer player, PowerData data) {
        Power power = data.getPower().orElse(null);
        // With no main power, flight and invisibility are left as they are.
        if (power == null) return;

        boolean fly = data.formActiveFor(Power.HUMAN_TORCH.id())
                || data.formActiveFor(Power.LANTERN.id());
        if (MindStone.grantsFlight(data)) fly = true;
        if (HeroSuitItem.beyond(player)) fly = true;
        if (Flame.hovering(player)) fly = true;
        if (data.formActiveFor(Power.SHAZAM.id())) fly = true;
        // A Kryptonian flies only while unblocked and holding some solar charge.
        if (power == Power.KRYPTONIAN && !kryptonianBlocked(data)
                && data.getSolarCharge() > 0f) fly = true;   // needs solar charge
        if (power == Power.VILTRUMITE) fly = true;
        if (power == Power.KREE_HYBRID) fly = true;
        if (data.hasPowerId(Power.TELEKINESIS.id()) || data.hasPowerId(Power.PHOENIX_FORCE.id()))
            fly = true;
        if (power == Power.ELECTRICITY) fly = true;
        if (power == Power.ROGUE) fly = true;
        if (power == Power.MAGNETO && MagnetoMoves.canFly(player)) fly = true;
        if (power == Power.SANDMAN && Sandman.flying(player)
                && !Sandman.glassed(player)) fly = true;
        if (power == Power.SENTRY) fly = true;
        if (power == Power.WEATHER) fly = true;
        if (power == Power.CICADA && Cicada.armed(player))
            fly = true;
        if (power == Power.FIRE_STORM && Firestorm.controlling(player))
            fly = true;
        // A Thor weapon in the main hand grants flight to Thor or anyone worthy.
        if ((data.hasPowerId(Power.THOR.id())
                || MjolnirItem.isWorthy(player))
                && ThorWeapon.is(player.getMainHandItem())) fly = true;

        boolean invisible = false;
        // A form-gated ability only counts while the form toggle (slot 0) is on.
        List<PowerAbility> abilities = effectiveAbilities(player, power);
        for (int i = 0; i < abilities.size(); i++) {
            PowerAbility ability = abilities.get(i);
            boolean permitted = !ability.isFormGatedFor(power, data.getVariant().orElse(""))
                    || data.getToggle(0);
            boolean on = data.getToggle(i) && permitted;
            if (ability == PowerAbility.INVISIBILITY && on) invisible = true;
        }
        // Invisibility toggled on any other owned power.
        for (String oid : data.ownedPowerIds()) {
            Power op = Power.byId(oid).orElse(null);
            // The index comes from the power's base ability list, and each owned power is read
            // through its own toggles. An unknown id gives -1 and is skipped.
            int oidx = op == null ? -1 : op.abilities().indexOf(PowerAbility.INVISIBILITY);
            if (oidx >= 0 && data.toggleFor(oid, oidx)) invisible = true;
        }
        if (Firestorm.riding(player)) {
            invisible = true;
        }
        if (Fantastic.cloaked(player)) {
            invisible = true;
        }

        updateFlight(player, fly);
        updateInvisibility(player, invisible);
        // && binds tighter than ||. The Symbiote needs its form toggle on, and the Atlantean needs
        // to be under water, while Bone Claws always grants night vision.
        updateNightVision(player,
                power == Power.SYMBIOTE && data.getToggle(0)
                || data.hasPowerId(Power.BONE_CLAWS.id())
                || data.hasPowerId(Power.ATLANTEAN.id()) && player.isUnderWater());   // Atlanteans only under water
    }

    private static final float RAGE_FILL_PER_HP = 0.025f;

    private static final int RAGE_GRACE_TICKS = 40;

    private static final float RAGE_DECAY = 0.0025f;

    /** Remove what the player's powers applied and clear state of powers no longer held. */
    private static void resetEffects(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // Flight and invisibility are switched off first; the toggle effects are expected to
        // re-derive them afterwards.
        updateFlight(player, false);
        updateInvisibility(player, false);
        clearForcefield(player, data);

        // Without the Lantern power its constructs and will go, and the energy is refilled.
        if (!data.hasPowerId(Power.LANTERN.id())) {
            if (!data.getLanternBlocks().isEmpty()) {
                clearLanternConstructs(player, data);
            }
            Lantern.clearWill(player);
            // Losing the Lantern power refills the battery, so it starts full if the power
            // returns.
            data.setLanternEnergy(1.0f);
        }
        if (!data.hasPowerId(Power.KRYPTONIAN.id())) clearKryptonianAttributes(player);
        if (!data.hasPowerId(Power.VILTRUMITE.id())) clearViltrumiteAttributes(player);
        if (!data.hasPowerId(Power.OSMOSIAN.id())) {
            Osmosian.clear(player);
        }
        if (!data.hasPowerId(Power.SANDMAN.id())) {
            Sandman.clear(player);
        }
        if (!data.hasPowerId(Power.BONE_CLAWS.id())) {
            Wolverine.clear(player);
        }
        if (!data.hasPowerId(Power.ATLANTEAN.id())) {
            Atlantean.clear(player);
        }
        if (!data.hasPowerId(Power.THOR.id())) clearThorAttributes(player);
        if (!data.hasPowerId(Power.SENTRY.id())) clearSentryAttributes(player);
        if (!data.hasPowerId(Power.ONE_FOR_ALL.id())) OneForAll.clearOutputAttributes(player);
        if (!data.hasPowerId(Power.STOCKPILE.id())) Stockpile.clearStoredAttributes(player);
        if (!data.hasPowerId(Power.FA_JIN.id())) {
            FaJin.clearBurst(player);
        }
        if (!data.hasPowerId(Power.ENGINE.id())) Engine.clear(player);
        if (!data.hasPowerId(Power.FLOAT.id())) FloatQuirk.clear(player);
        if (!data.hasPowerId(Power.GEARSHIFT.id())) Gearshift.clear(player);
        if (!data.hasPowerId(Power.BLACKWHIP.id())) Blackwhip.clear(player);
        // Search state lives on the server, so it is cleared only when one exists.
        if (!data.hasPowerId(Power.SEARCH.id()) && player.getServer() != null) Search.clearAll(player.getServer());
        // The Kree fist bonus is removed on every reset, whatever powers are held.
        removeRageModifier(player, Attributes.ATTACK_DAMAGE, KREE_FISTS);

        // No forms held any more -> drop the transform progress and scale entirely.
        if (!data.anyFormActive()) {
            data.setTransformProgress(0f);
            removeScaleModifier(player);
        }
    }

    /** Drop the Viltrumite stats and their age-bonus modifiers. */
    private static void clearViltrumiteAttributes(ServerPlayer player) {
        Viltrumite.clearStats(player);
        removeRageModifier(player, Attributes.ATTACK_DAMAGE, VILT_ATK);
        removeRageModifier(player, Attributes.MOVEMENT_SPEED, VILT_SPD);
        removeRageModifier(player, Attributes.MAX_HEALTH, VILT_HP);
        removeRageModifier(player, Attributes.ARMOR_TOUGHNESS, VILT_TOUGH);
        removeRageModifier(player, Attributes.ARMOR, VILT_ARMOR);
    }

    private static void removeScaleModifier(ServerPlayer player) {
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        if (scale != null) scale.removeModifier(TRANSFORM_SCALE_ID);
    }

    /**
     * The largest scale among the player's active forms (Bone Claws never counts, nor the
     * Symbiote while Arachnid is also held); 1.0 when none applies.
     */
    public static double biggestFormScale(PowerData data) {
        // The search starts at 1.0, so a form smaller than normal never shrinks the player and the
        // result is never below 1.
        double biggest = 1.0;
        for (String id : data.ownedPowerIds()) {
            if (!data.formActiveFor(id) || Power.BONE_CLAWS.id().equals(id)) continue;
            Power p = Power.byId(id).orElse(null);
            if (p == null || (p == Power.SYMBIOTE && data.hasPowerId(Power.ARACHNID.id()))) continue;
            biggest = Math.max(biggest, formScaleFor(p, data));
        }
        return biggest;
    }

    /**
     * The scale a form grows to. One For All keeps normal size for the ninth wielder and
     * grows to about 1.67 for every other variant.
     */
    public static double formScaleFor(Power power, PowerData data) {
        if (power == Power.ONE_FOR_ALL) {
            return OneForAllWielder.isNinth(
                    data.getVariant().orElse("")) ? 1.0 : 1.6666666666666665;
        }
        return power.formScale();
    }

    /**
     * Return the player to his own size at once: transform progress is reset and the scale
     * modifier removed.
     */
    public static void snapToOwnSize(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        data.setTransformProgress(0f);
        AttributeInstance scale = player.getAttribute(Attributes.SCALE);
        if (scale != null) scale.removeModifier(TRANSFORM_SCALE_ID);
    }


    /** Server-side power rules. */

    private static final ResourceLocation TRANSFORM_SCALE_ID = ResourceLocation.fromNamespaceAndPath("galriria",
            "transform_scale");

    /** Every tick, moves the transform progress one step toward the active/inactive target and
     * applies it as an ADD_VALUE scale modifier scaled between natural size and the biggest
     * active form's scale. */
    private static void updateTransformScale(ServerPlayer player, PowerData data) {
        // Erasure forces the target back to natural size even while a form is active.
        float target = (data.anyFormActive() && !Erasure.erased(data)) ? 1f : 0f;
        float progress = data.getTransformProgress();
        // Titans morph at half the speed of the other forms
        boolean titan = false;
        for (Titans.Kind k : Titans.Kind.values()) {
            if (data.hasPowerId(k.power.id())) {
                titan = true;
                break;
            }
        }
        float step = titan ? 0.025f : 0.05f; // 40 ticks vs 20 ticks for a full transform
        if (progress < target) {
            progress = Math.min(1f, progress + step);
        } else if (progress > target) {
            progress = Math.max(0f, progress - step);
        } else {
            // Once progress reaches the target nothing is re-applied, so the modifier keeps its
            // last amount until the target changes.
            return;
        }
        data.setTransformProgress(progress);
        net.minecraft.world.entity.ai.attributes.AttributeInstance scale =
                player.getAttribute(Attributes.SCALE);
        if (scale == null) {
            return;
        }
        // The old modifier is removed first because the same id can't be added twice, and so that
        // the amount does not stack across ticks.
        scale.removeModifier(TRANSFORM_SCALE_ID);
        // Below this threshold no modifier is left at all, so a finished transform-out leaves only
        // the natural scale.
        if (progress > 0.001f) {
            // Example: with a biggest form scale of 3.0 at progress 0.5, the modifier adds 1.0,
            // for a scale of 2.0.
            double amount = (biggestFormScale(data) - 1.0) * progress;
            scale.addTransientModifier(new AttributeModifier(TRANSFORM_SCALE_ID, amount,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    // ----- Hulk rage -------------------------

    private static final ResourceLocation RAGE_HP_ID = ResourceLocation.fromNamespaceAndPath("galriria",
            "rage_bonus/max_health");
    private static final ResourceLocation RAGE_ATK_ID = ResourceLocation.fromNamespaceAndPath("galriria",
            "rage_bonus/attack_damage");
    private static final ResourceLocation RAGE_TOUGH_ID = ResourceLocation.fromNamespaceAndPath("galriria",
            "rage_bonus/armor_toughness");

    /** Switches the form (toggle slot 0) on or off, then re-applies toggle effects and
     * attributes and syncs the change. */
    public static void setForm(ServerPlayer player, boolean on) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // Asking for the current state does nothing, so no broadcast or sync goes out.
        if (data.getToggle(0) == on) {
            return;
        }
        data.setToggle(0, on);
        // Effects and attributes are updated before the broadcast and sync so that clients receive
        // the new state.
        applyToggleEffects(player, data);
        PowerAttributes.apply(player);
        // Tell every client—including the transformer—which visual form to render now.
        broadcastForm(player);
        sync(player);
    }

    /** Turns off the given ability's toggle, if it is on, and recomputes toggle effects. */
    public static void dropToggle(ServerPlayer player, PowerAbility ability) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        data.getPower().ifPresent(power -> {
            var list = effectiveAbilities(player, power);
            // Toggle slots are indexed by the ability's position in the effective ability list. An
            // ability not in that list is ignored.
            int slot = list.indexOf(ability);
            if (slot >= 0 && data.getToggle(slot)) {
                data.setToggle(slot, false);
                applyToggleEffects(player, data);
                sync(player);
            }
        });
    }

    /** Powers that use the Hulk's rage meter. */
    public static boolean isRageHulk(Power power) {
        return power == Power.HULK || power == Power.RED_HULK || power == Power.ABOMINATION;
    }

    /** Puts the ability on its own default cooldown. */
    public static void startCooldown(ServerPlayer player, PowerAbility ability) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        data.getPower().ifPresent(power -> {
            var list = effectiveAbilities(player, power);
            // Cooldown slots use the same indexing. If the ability isn't in the list, nothing is
            // set or synced.
            int slot = list.indexOf(ability);
            if (slot >= 0) {
                data.setCooldown(slot, ability.cooldownTicks());
                sync(player);
            }
        });
    }

    /** Puts the ability on cooldown for the given number of ticks. */
    public static void startCooldown(ServerPlayer player, PowerAbility ability, int ticks) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        data.getPower().ifPresent(power -> {
            var list = effectiveAbilities(player, power);
            int slot = list.indexOf(ability);
            if (slot >= 0) {
                data.setCooldown(slot, ticks);
                sync(player);
            }
        });
    }

    /** True while the given ability is still recharging, or when the player has no power. */
    public static boolean onCooldown(ServerPlayer player, PowerAbility ability) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        return data.getPower().map(power -> {
            var list = effectiveAbilities(player, power);
            int slot = list.indexOf(ability);
            // A player with no power counts as on cooldown, but an ability missing from their list
            // does not.
            return slot >= 0 && data.getCooldown(slot) > 0;
        }).orElse(true);
    }

    /** Rage parameters per hulk variant, each multiplied by the rage value:
     * {maxHealth, attackDamage, armorToughness, scale, unused here}. */
    private static double[] rageParams(Power power) {
        if (power == Power.ABOMINATION) {
            // All zeros, so setRageModifier always removes the Abomination's rage modifiers
            // instead of adding them.
            return new double[]{0, 0, 0, 0.0, 0.0};
        }
        if (power == Power.RED_HULK) {
            return new double[]{5, 13.5, 6, 0.4, 0.0};
        }
        // A Hulk at full rage gets +10 max health, +27 attack damage, +12 armor toughness and 0.8
        // extra scale. The Red Hulk gets half of each.
        return new double[]{10, 27, 12, 0.8, 2.0};
    }

    /** Adds rage from damage taken while a rage hulk is transformed, and resets the drain grace. */
    public static void addRage(ServerPlayer player, float damage) {
        // Zero or negative damage adds nothing and does not restart the grace.
        if (damage <= 0) {
            return;
        }
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        java.util.Optional<Power> maybe = data.getPower();
        // Only a rage hulk in form (toggle 0 on) gathers rage.
        if (maybe.isEmpty() || !isRageHulk(maybe.get()) || !data.getToggle(0)) {
            return;
        }
        // The Abomination's rage is not driven by damage
        if (maybe.get() == Power.ABOMINATION) {
            return;
        }
        // damage fills the meter; draining waits until the grace period runs out (see rageServerTick)
        data.setRage(data.getRage() + damage * RAGE_FILL_PER_HP);
        // 40 ticks is a 2-second pause before draining resumes, restarted by every hit.
        data.setRageGrace(RAGE_GRACE_TICKS);
    }

    /** Per-tick rage system: advances the transform progress, scales the player by rage and
     * growth, plays the transformation effects, updates the rage meter and its attribute bonuses,
     * and broadcasts the rage value. */
    private static void rageServerTick(ServerPlayer player, PowerData data, Power power) {
        boolean on = data.getToggle(0);
        double[] p = rageParams(power);

        // Unlike updateTransformScale there is no early return, so the scale and rage logic below
        // runs every tick.
        float target = on ? 1f : 0f;
        float progress = data.getTransformProgress();
        float step = 1f / 60f; // a 3s transformation
        if (progress < target) {
            progress = Math.min(1f, progress + step);
        } else if (progress > target) {
            progress = Math.max(0f, progress - step);
        }
        data.setTransformProgress(progress);
        float rage = data.getRage();
        // This is an ADD_VALUE on top of the natural scale of 1. A fully grown Hulk at rage 0.5
        // gets 0.5 + 0.8 * 0.5 = 0.9, so a scale of 1.9. The Abomination's scale factor is 0, so
        // its size never depends on rage.
        setScaleAmount(player, (0.5 + p[3] * rage) * growth(power, progress, on));
        // transformation effects, keyed to the tick of the growth
        if (on && progress < 1f) {
            // Progress moves in float steps of 1/60, so rounding turns it back into whole ticks 1
            // to 59 that can hit the exact tick checks in changing.
            changing(player, power, Math.round(progress * 60f));
        }

        if (on) {
            if (power == Power.ABOMINATION) {
                // rage only ever rises while transformed
                data.setRage(rage + 1f / 800f);
            } else if (!Gamma.holdsMeter(player)) {
                if (data.getRageGrace() > 0) {
                    data.setRageGrace(data.getRageGrace() - 1);
                } else if (rage > 0f) {
                    data.setRage(rage - 1f / 400f); // a full meter drains over 20s
                }
            }
            // Rage is read back from the data so the attributes and the broadcast use the stored
            // value.
            rage = data.getRage();
            applyRageAttributes(player, rage, p);
            if (power == Power.RED_HULK) {
                applyHeat(player, rage);
            }
        } else {
            // out of form the rage resets: to full for the Abomination, to empty otherwise
            float resting = power == Power.ABOMINATION ? 1f : 0f;
            if (rage != resting) {
                data.setRage(resting);
            }
            // The local value is set to resting so the broadcast below reports it even when it was
            // already there.
            rage = resting;
            clearRageAttributes(player);
        }
        broadcastRage(player, data, rage);
    }

    /** Growth curve while transforming in; the effect waypoints in {@link #changing} follow it.
     * Transforming out and the finished form follow the progress directly. */
    private static double growth(Power power, float progress, boolean on) {
        if (on && progress < 1f) {
            if (power == Power.ABOMINATION) {
                // holds until a quarter through, then grows in hard steps
                if (progress < 0.25f) {
                    return 0f;
                }
                // The steps land at progress 0.25, 0.45, 0.65 and 0.85 (growth 0.25, 0.5, 0.75 and
                // 1.0), which is ticks 15, 27, 39 and 51 of the 60-tick transform. Those are the
                // bone-crack ticks in changing. The 0.001 keeps float error from dropping a step
                // just below its integer.
                return Math.min(1.0, Math.floor((progress - 0.05f) * 5f + 0.001) / 4.0);
            }
            if (power == Power.RED_HULK) {
                // one smooth swell
                return progress * progress * (3.0 - 2.0 * progress);
            }
            // three eased steps, each finishing early and then holding
            double three = progress * 3.0, fn = Math.floor(three);
            // Each third of the progress eases in over its first 1/1.8 (about 56%) and then holds.
            // For example, progress 0.5 gives sub 0.9 and a growth of about 0.66.
            double sub = Math.min(1.0, (three - fn) * 1.8);
            return Math.min(1.0, (fn + sub * sub * (3.0 - 2.0 * sub)) / 3.0);
        }
        return progress;
    }

    /** Plays the transformation sounds and particles for the given tick of the growth. */
    private static void changing(ServerPlayer player, Power power, int tick) {
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) player.level();
        double x = player.getX(), y = player.getY() + player.getBbHeight() * 0.5, z = player.getZ();
        net.minecraft.core.BlockPos at = player.blockPosition();
        if (power == Power.HULK) {
            // heartbeats on the growth steps
            if (tick == 1 || tick == 12 || tick == 21 || tick == 28) {
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.WARDEN_HEARTBEAT,
                        net.minecraft.sounds.SoundSource.PLAYERS, 2.0F, 0.9F + tick * 0.02F);
            }
            if (tick == 18 || tick == 30) {
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.WOOL_BREAK,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.2F, 0.6F);
            }
            if (tick == 36) {
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.RAVAGER_ROAR,
                        net.minecraft.sounds.SoundSource.PLAYERS, 2.2F, 0.6F);
            }
        } else if (power == Power.RED_HULK) {
            if (tick % 2 == 0) { // steam, thickening as the transformation goes on
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD, x, y + 0.4, z,
                        1 + tick / 12, 0.3, 0.5, 0.3, 0.01);
            }
            if (tick > 14 && tick % 3 == 0) { // embers from tick 15 on
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMALL_FLAME, x, y, z,
                        2 + tick / 10, 0.35, 0.6, 0.35, 0.01);
            }
            if (tick == 1 || tick == 16) {
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.LAVA_EXTINGUISH,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 0.6F);
            }
            if (tick == 31) { // ignition
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.FIRECHARGE_USE,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.6F, 0.5F);
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.RAVAGER_ROAR,
                        net.minecraft.sounds.SoundSource.PLAYERS, 2.0F, 0.85F);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME, x, y, z,
                        90, 0.5, 0.8, 0.5, 0.12);
            }
        } else if (power == Power.ABOMINATION) {
            // bone cracks and bone particles on each growth step
            if (tick == 4 || tick == 15 || tick == 27 || tick == 39 || tick == 51) {
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.SKELETON_HURT,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.6F, 0.5F + tick % 7 * 0.05F);
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.BONE_BLOCK_BREAK,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.4F, 0.6F);
                level.sendParticles(new net.minecraft.core.particles.ItemParticleOption(
                                net.minecraft.core.particles.ParticleTypes.ITEM,
                                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.BONE)),
                        x, y + 0.3, z, 10, 0.3, 0.4, 0.3, 0.08);
            }
            if (tick == 46) {
                level.playSound(null, at, net.minecraft.sounds.SoundEvents.RAVAGER_ROAR,
                        net.minecraft.sounds.SoundSource.PLAYERS, 2.2F, 0.45F);
            }
        }
    }

    /** Sets the transform scale modifier to the given ADD_VALUE amount, removing it when the
     * amount is negligible. */
    private static void setScaleAmount(ServerPlayer player, double amount) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance scale =
                player.getAttribute(Attributes.SCALE);
        if (scale == null) {
            return;
        }
        scale.removeModifier(TRANSFORM_SCALE_ID);
        if (amount > 0.001) {
            scale.addTransientModifier(new AttributeModifier(TRANSFORM_SCALE_ID, amount,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void applyRageAttributes(ServerPlayer player, float rage, double[] p) {
        double hp = p[0] * rage;
        // when the health bonus shrinks, keep enough of it that the player's current health
        // still fits under the new maximum
        var hp0 = player.getAttribute(Attributes.MAX_HEALTH);
        if (hp0 != null) {
            var had = hp0.getModifier(RAGE_HP_ID);
            double current = had == null ? 0 : had.amount();
            if (hp < current) {
                double without = hp0.getValue() - current; // max health with this buff stripped
                // Example: a 20 health base with a bonus of 10 gives a max of 30. At health 28 and
                // a new bonus of 5, without is 20, so the bonus is held at 8 and max health stays
                // at 28, which the current health still fits under. It keeps following health down
                // until it reaches the rage value.
                hp = Math.max(hp, Math.min(current, player.getHealth() - without));
            }
        }
        setRageModifier(player, Attributes.MAX_HEALTH, RAGE_HP_ID, hp);
        setRageModifier(player, Attributes.ATTACK_DAMAGE, RAGE_ATK_ID, p[1] * rage);
        setRageModifier(player, Attributes.ARMOR_TOUGHNESS, RAGE_TOUGH_ID, p[2] * rage);
    }

    private static void setRageModifier(ServerPlayer player,
                                        net.minecraft.core.Holder<Attribute> attr,
                                        ResourceLocation id, double amount) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance inst = player.getAttribute(attr);
        if (inst == null) {
            return;
        }
        inst.removeModifier(id);
        if (amount > 0.001) {
            inst.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    private static void clearRageAttributes(ServerPlayer player) {
        removeRageModifier(player, Attributes.MAX_HEALTH, RAGE_HP_ID);
        removeRageModifier(player, Attributes.ATTACK_DAMAGE, RAGE_ATK_ID);
        removeRageModifier(player, Attributes.ARMOR_TOUGHNESS, RAGE_TOUGH_ID);
    }

    private static void removeRageModifier(ServerPlayer player, net.minecraft.core.Holder<Attribute> attr,
                                           ResourceLocation id) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance inst = player.getAttribute(attr);
        if (inst != null) {
            inst.removeModifier(id);
        }
    }

    /** Pushes the rage value to clients whenever it moves into another twentieth-step bucket. */
    private static void broadcastRage(ServerPlayer player, PowerData data, float rage) {
        // With 20 buckets, rage 0.37 rounds to 7 and 0.38 to 8. A packet goes out only when the
        // meter crosses into another 5% step, not every tick.
        int bars = Math.round(rage * 20f);
        if (bars != data.getRageBucket()) {
            data.setRageBucket(bars);
            com.galriria.supesmod.network.GalririaNetwork.broadcastRage(player,
                    new com.galriria.supesmod.network.SyncRageS2C(player.getId(), rage));
        }
    }

    /** Sets the target on fire when hit by a transformed Red Hulk with at least 10% rage, for
     * 1 to 4 seconds depending on the rage. */
    public static void applyFireAspect(ServerPlayer attacker, Entity target) {
        PowerData data = attacker.getData(GalririaAttachments.POWER.get());
        if (data.getPower().orElse(null) != Power.RED_HULK || !data.getToggle(0)) {
            return;
        }
        float rage = data.getRage();
        if (rage < 0.1f) {
            return; // below 10% rage nothing catches fire
        }
        // Example: rage 0.2 gives t = 0.4, so 2.2 s, or 44 ticks.
        float t = Math.min(1f, (rage - 0.1f) / 0.25f); // 0 @ 10% rage -> 1 @ 35%
        int ticks = (int) ((1f + t * 3f) * 20f); // 1s -> 4s
        // Math.max keeps a longer burn the target already has.
        target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), ticks));
    }

    /** Red Hulk's heat, scaled by rage: from 10% flame particles, from 36% nearby living
     * entities burn, from 85% nearby item entities are destroyed and blocks around him melt. */
    private static void applyHeat(ServerPlayer player, float rage) {
        if (rage < 0.1f) {
            return; // below 10% rage he doesn't burn
        }
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) player.level();
        // Heat reaches everything within 2 blocks of the player's hitbox.
        net.minecraft.world.phys.AABB box = player.getBoundingBox().inflate(2.0);
        // visible fire scales with the rage
        if (player.tickCount % 3 == 0) {
            // The particle count runs from 4 at the lowest rage up to 12 at full rage.
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    (int) (4 + rage * 8), 1.2, 1.0, 1.2, 0.01);
        }
        // from 36% rage nearby living entities catch fire
        if (rage >= 0.36f) {
            // Example: rage 0.48 gives t = 0.5, so 4 s, or 80 ticks.
            float t = Math.min(1f, (rage - 0.36f) / (0.6f - 0.36f)); // 0 @ 36% rage -> 1 @ 60%
            int ticks = (int) ((2f + t * 4f) * 20f);        // 2s -> 6s
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e != player && e.isAlive())) {
                e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), ticks));
            }
        }
        // from 85% rage items burn away and blocks melt
        if (rage >= 0.85f) {
            for (net.minecraft.world.entity.item.ItemEntity item
                    : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, box)) {
                item.discard();
            }
            if (player.tickCount % 10 == 0) {
                meltBlocks(level, box);
            }
        }
    }

    /** Turns random solid, breakable, non-fluid blocks in the box into magma or, one time in
     * four, lava. */
    private static void meltBlocks(net.minecraft.server.level.ServerLevel level, net.minecraft.world.phys.AABB box) {
        net.minecraft.core.BlockPos min = net.minecraft.core.BlockPos.containing(box.minX, box.minY, box.minZ);
        net.minecraft.core.BlockPos max = net.minecraft.core.BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.betweenClosed(min, max)) {
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
            // Air, blocks holding fluid (including waterlogged ones) and unbreakable blocks
            // (negative destroy speed) are left alone.
            if (state.isAir() || !state.getFluidState().isEmpty() || state.getDestroySpeed(level, pos) < 0.0f) {
                continue;
            }
            // Each qualifying block has a 6% chance per call. The caller runs this every 10 ticks.
            if (level.random.nextFloat() < 0.06f) {
                net.minecraft.world.level.block.state.BlockState molten = level.random.nextInt(4) == 0
                        ? net.minecraft.world.level.block.Blocks.LAVA.defaultBlockState()
                        : net.minecraft.world.level.block.Blocks.MAGMA_BLOCK.defaultBlockState();
                // betweenClosed hands out one mutable position that changes each step, so a fixed
                // copy is passed.
                level.setBlockAndUpdate(pos.immutable(), molten);
            }
        }
    }

    /** Flight for players without a power: granted while holding a Thor weapon in the main hand. */
    public static void updateWielderFlight(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        if (data.getPower().isPresent()) {
            return;
        }
        updateFlight(player, com.galriria.supesmod.item.ThorWeapon.is(player.getMainHandItem()));
    }

    private static void updateFlight(ServerPlayer player, boolean canFly) {
        if (player.isCreative() || player.isSpectator()) {
            return; // leave their abilities alone
        }
        // Grounding is checked before the other flight sources, so it takes flight away even when
        // a suit or Iron Man would grant it.
        if (ElectroMoves.grounded(player)) {
            canFly = false;
        } else if (!canFly
                && (IronMan.grantsFlight(player)
                || com.galriria.supesmod.item.HeroSuitItem.beyond(player))) {
            // Returning leaves mayfly as the other source set it instead of switching it off here.
            return; // another flight source owns this tick
        }
        net.minecraft.world.entity.player.Abilities abilities = player.getAbilities();
        if (abilities.mayfly == canFly) {
            // mayfly already matches; just make sure a player who may not fly isn't flying
            if (!canFly && abilities.flying) {
                abilities.flying = false;
                player.onUpdateAbilities();
            }
            return;
        }
        abilities.mayfly = canFly;
        if (!canFly) {
            abilities.flying = false;
        }
        // This sends the changed abilities to the client.
        player.onUpdateAbilities();
    }

    /** Adds or removes an endless, hidden invisibility effect to match the wanted state. */
    private static void updateInvisibility(ServerPlayer player, boolean invisible) {
        boolean has = player.hasEffect(MobEffects.INVISIBILITY);
        if (invisible && !has) {
            // A duration of -1 makes the effect endless. The three false flags make it
            // non-ambient, with no particles and no icon.
            player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, -1, 0, false, false, false));
        } else if (!invisible && has) {
            player.removeEffect(MobEffects.INVISIBILITY);
        }
    }

    /** Adds or removes an endless, hidden night vision effect to match the wanted state. */
    private static void updateNightVision(ServerPlayer player, boolean cowlAbilityFelt) {
        boolean has = player.hasEffect(MobEffects.NIGHT_VISION);
        if (cowlAbilityFelt && !has) {
            // Same endless, hidden form as the invisibility effect.
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, -1, 0, false, false, false));
        } else if (!cowlAbilityFelt && has) {
            player.removeEffect(MobEffects.NIGHT_VISION);
        }
    }

    // ----- forcefield --------------------------------------------------------

    /** The shell around the wielder: the outer layer of a 5x5x5 cube centred one block above the feet. */
    private static java.util.Set<net.minecraft.core.BlockPos> shellPositions(net.minecraft.core.BlockPos feet) {
        net.minecraft.world.phys.Vec3 center = new net.minecraft.world.phys.Vec3(feet.getX() + 0.5,
                feet.getY() + 1, feet.getZ() + 0.5);
        // The centre always falls inside the block one above the feet, so origin is the feet plus
        // one.
        net.minecraft.core.BlockPos origin = net.minecraft.core.BlockPos.containing(center);
        java.util.Set<net.minecraft.core.BlockPos> set = new java.util.HashSet<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // Only cells at distance exactly 2 on some axis are kept: 125 minus the 27
                    // inner cells gives 98 shell positions.
                    if (Math.max(Math.max(Math.abs(dx), Math.abs(dy)), Math.abs(dz)) == 2) {
                        set.add(origin.offset(dx, dy, dz));
                    }
                }
            }
        }
        return set;
    }

    /** Keeps the forcefield shell around the wielder: removes placed blocks that are no longer
     * part of the shell and places forcefield blocks on shell positions that can be replaced. */
    private static void maintainForcefield(ServerPlayer player, PowerData data) {
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) player.level();
        java.util.Set<net.minecraft.core.BlockPos> desired = shellPositions(player.blockPosition());
        java.util.Set<net.minecraft.core.BlockPos> placed = data.getForcefieldBlocks();
        // drop positions the shell has moved away from
        for (net.minecraft.core.BlockPos stale : new java.util.ArrayList<>(placed)) {
            if (!desired.contains(stale)) {
                // A position is cleared only if it still holds a forcefield block, so a block
                // placed there since is not destroyed.
                if (level.getBlockState(stale).is(GalririaBlocks.FORCEFIELD.get())) {
                    level.setBlockAndUpdate(stale, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
                }
                placed.remove(stale);
            }
        }
        for (net.minecraft.core.BlockPos spot : desired) {
            if (placed.contains(spot)) {
                continue;
            }
            // only replaceable blocks give way to the shell
            if (level.getBlockState(spot).canBeReplaced()) {
                level.setBlockAndUpdate(spot, GalririaBlocks.FORCEFIELD.get().defaultBlockState());
                // Spots that can't be replaced now are not recorded, so they are tried again on
                // the next call.
                placed.add(spot);
            }
        }
    }

    /** Removes the shell: placed positions that still hold a forcefield block become air. */
    private static void clearForcefield(ServerPlayer player, PowerData data) {
        java.util.Set<net.minecraft.core.BlockPos> placed = data.getForcefieldBlocks();
        if (placed.isEmpty()) {
            return;
        }
        net.minecraft.server.level.ServerLevel level = (net.minecraft.server.level.ServerLevel) player.level();
        for (net.minecraft.core.BlockPos spot : placed) {
            if (level.getBlockState(spot).is(GalririaBlocks.FORCEFIELD.get())) {
                level.setBlockAndUpdate(spot, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
            }
        }
        // The set is cleared after the loop, since the loop iterates over it.
        placed.clear();
    }

}
