package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Drives the steal and give channels. Channel state lives in PowerData: type 0 is idle, 1 is
 * stealing and 2 is giving. It also holds the target entity id, progress from 0 to 1, and the
 * power id picked when the channel started.
 */
public final class AllForOne {
    /** Toggle slot of the steal hotkey. */
    public static final int STEAL_SLOT = 0;
    /** Toggle slot of the All-For-One give hotkey. */
    public static final int TRANSFER_SLOT = 1;
    /** Length of a channel in ticks (progress grows by 0.01 per tick). */
    private static final int CHANNEL_TICKS = 100;
    /** Touch range, blocks (squared) — close enough to lay a hand on. */
    private static final double REACH_SQ = 6.0 * 6.0;

    private AllForOne() {}

    /** The toggle slot this power gives powers through, or -1: the
     *  All-For-One holder uses slot 1, the Transference holder slot 0. */
    public static int transferSlot(PowerData data) {
        Power active = data.getPower().orElse(null);
        if (active == Power.ALL_FOR_ONE) return TRANSFER_SLOT;
        // Transference gives through slot 0, the same slot as STEAL_SLOT. This can't clash,
        // because stealing also requires All-For-One to be the active power.
        if (active == Power.TRANSFERENCE) return 0;
        return -1;
    }

    /** Hold colors: red for stealing, white for giving. */
    private static final Vector3f RED = new Vector3f(0.9f, 0.05f, 0.05f);
    private static final Vector3f WHITE = new Vector3f(0.95f, 0.95f, 0.95f);

    /** Run the All-For-One / Transference channels for one player. */
    public static void tick(ServerPlayer player, PowerData data) {
        // Stealing needs All-For-One active; giving needs a power with a give slot.
        boolean collector = data.getPower().orElse(null) == Power.ALL_FOR_ONE;
        int giveSlot = transferSlot(data);
        boolean stealHeld = collector && data.getToggle(STEAL_SLOT);
        // An All-For-One holder can hold both keys at once, since they are separate slots.
        boolean transferHeld = giveSlot >= 0 && data.getToggle(giveSlot);

        // While a channel hotkey is held and nothing is touched yet, show the
        // hold effect: 0 = stealing, 1 = giving.
        if ((stealHeld || transferHeld)
            && data.getChannelType() == 0 && player.tickCount % 3 == 0) {
            // Sent only every third tick. If both keys are held, stealing wins and the value is 0.
            ActionFx.send(player, ActionFx.AFO_HAND, 6,
                (stealHeld ? 0 : 1));
        }

        int type = data.getChannelType();
        if (type == 0) return;

        // Type 1 stays alive on the steal key; any other type stays alive on the give key.
        boolean held = type == 1 ? stealHeld : transferHeld;
        // Keep channeling only while the key is held, the target lives and stays
        // in reach; giving needs a player target.
        Entity t = player.level().getEntity(data.getChannelTarget());
        // A missing entity id gives null, which fails the instanceof check and cancels the
        // channel. Steals may target mobs, but gives must target a player.
        if (!held || !(t instanceof LivingEntity target) || !target.isAlive()
            || !(type == 1 || target instanceof ServerPlayer)
            || player.distanceToSqr(target) > REACH_SQ) {
            cancel(player, data);
            return;
        }

        // Hold the target in place (they can dodge by moving out of range).
        freeze(player);
            // The holder is frozen as well as the target. Both are held again every tick, so the
            // 10-tick effects never run out during a channel.
            if (target instanceof ServerPlayer tp) freeze(tp);
            else {
                // Horizontal and upward motion is cut, but falling is kept, so a held mob still
                // drops. The hurtMarked flag sends the new motion to clients.
                target.setDeltaMovement(0.0, Math.min(0.0, target.getDeltaMovement().y), 0.0);
                target.hurtMarked = true;
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 250, false, false, false));
            }
            // Turn the holder to face the target.
            player.lookAt(EntityAnchorArgument.Anchor.EYES,
                target.getEyePosition());
            if (player.tickCount % 3 == 0) {
                // The effect value packs the target id with steal (0) or give (1).
                ActionFx.send(player, ActionFx.AFO_GRAB, 6,
                    target.getId() * 2 + (type == 1 ? 0 : 1));
                if (target instanceof ServerPlayer tp) {
                    ActionFx.send(tp, ActionFx.AFO_KNEEL, 6);   // the target sees it too
                }
            }
            // Progress rises 0.01 per tick, so a channel takes about 100 ticks. The check below
            // uses >= so float rounding can't step past it.
            data.setChannelProgress(data.getChannelProgress() + 0.01f);
            // Called every tick; broadcastChannel itself drops updates that change nothing
            // visible.
            broadcastChannel(player, data);
            // complete always ends by cancelling, so the channel never runs past 1.0.
            if (data.getChannelProgress() >= 1.0f) complete(player, target, data);
    }

    /** Start a steal channel on a touched player. */
    public static void tryStartSteal(ServerPlayer stealer, ServerPlayer victim) {
        PowerData sd = stealer.getData(GalririaAttachments.POWER.get());
        // Stealing needs All-For-One active, the steal key held, no channel already running, and a
        // victim other than the stealer.
        if (sd.getPower().orElse(null) != Power.ALL_FOR_ONE
            || !sd.getToggle(STEAL_SLOT)
            || sd.getChannelType() != 0 || stealer == victim) return;

        PowerData vd = victim.getData(GalririaAttachments.POWER.get());
        String id = vd.getPowerId().orElse("");
        // Powerless victims and other All-For-One holders give nothing to take.
        if (id.isEmpty() || id.equals(Power.ALL_FOR_ONE.id())) {
            stealer.displayClientMessage(Component.translatable("power.galriria.afo.nothing"), true);
            return;
        }
        // Protected powers can't be stolen.
        if (RingSlots.untouchable(victim, id)) {
            stealer.displayClientMessage(Component.translatable("power.galriria.afo.no_ring"), true);
            return;
        }

        sd.setChannelType(1);
        sd.setChannelTarget(victim.getId());
        sd.setChannelProgress(0);
        // The power id is fixed here. complete moves this id even if the victim switches powers
        // mid-channel.
        sd.setChannelPowerId(id);
        broadcastChannel(stealer, sd);
    }

    /** Start a steal channel on a touched mob that carries a power. */
    public static void tryStartStealMob(ServerPlayer stealer, LivingEntity mob) {
        PowerData sd = stealer.getData(GalririaAttachments.POWER.get());
        if (sd.getPower().orElse(null) != Power.ALL_FOR_ONE
            || !sd.getToggle(STEAL_SLOT)
            || sd.getChannelType() != 0) return;

        // A mob with no power maps to an empty id and is refused below.
        String id = MobPowers.of(mob).map(Power::id).orElse("");
        if (id.isEmpty()) {
            // Nothing to take.
            stealer.displayClientMessage(Component.translatable("power.galriria.afo.nothing"), true);
            return;
        }
        sd.setChannelType(1);
        sd.setChannelTarget(mob.getId());
        sd.setChannelProgress(0);
        sd.setChannelPowerId(id);
        broadcastChannel(stealer, sd);
    }

    /** Start a TRANSFER channel on a touched candidate, using the power chosen
     *  in the picker menu. */
    public static void tryStartTransfer(ServerPlayer giver, ServerPlayer candidate) {
        PowerData gd = giver.getData(GalririaAttachments.POWER.get());
        int giveSlot = transferSlot(gd);
        // Giving needs a give slot with its key held, no channel running, and a different player
        // as the candidate.
        if (giveSlot < 0 || !gd.getToggle(giveSlot)
            || gd.getChannelType() != 0 || giver == candidate) return;

        // Nothing starts while the picker menu is open.
        if (gd.isTransferMenuOpen()) return;
        String choice = gd.getTransferChoice();
        // The All-For-One holder can't give All-For-One itself away.
        boolean forbidden = gd.getPower().orElse(null) == Power.ALL_FOR_ONE
            && choice.equals(Power.ALL_FOR_ONE.id());
        // The pick must be non-empty and still owned by the giver when the channel starts.
        if (choice.isEmpty() || !gd.hasPowerId(choice) || forbidden) {
            giver.displayClientMessage(Component.translatable("power.galriria.afo.choose"), true);
            return;
        }
        gd.setChannelType(2);
        gd.setChannelTarget(candidate.getId());
        gd.setChannelProgress(0);
        gd.setChannelPowerId(choice);
        broadcastChannel(giver, gd);
    }

    // ----- Vault + transference picker menus (server side) -----

    /** Open the transference picker with the powers that can be offered. */
    public static void requestTransferMenu(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        if (transferSlot(data) < 0) return;
        // The list is built before the pick is cleared and the menu is flagged open.
        List<String> ids = Transference.offerable(data);
        // Opening the menu clears any earlier pick.
        data.setTransferChoice("");
        data.setTransferMenuOpen(true);
        player.setData(GalririaAttachments.POWER.get(), data);
        GalririaNetwork.openTransferMenu(player, ids);
    }

    /** Open the vault picker: every owned power except All-For-One itself,
     *  with the shelved ones marked. */
    public static void openVault(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        if (data.getPower().orElse(null) != Power.ALL_FOR_ONE) return;
        List<String> ids = new ArrayList<>();
        List<String> shelved = new ArrayList<>();
        for (String id : data.ownedPowerIds()) {
            // All-For-One itself is never listed, so it can't be shelved.
            if (id.equals(Power.ALL_FOR_ONE.id())) continue;
            ids.add(id);
            if (data.isPowerHidden(id)) shelved.add(id);
        }
        GalririaNetwork.openVault(player, ids, shelved);
    }

    /** Shelve or unshelve one owned power of an All-For-One holder. */
    public static void setPowerShelved(ServerPlayer player, String powerId, boolean shelved) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        if (data.getPower().orElse(null) != Power.ALL_FOR_ONE
            || powerId.equals(Power.ALL_FOR_ONE.id()) || !data.hasPowerId(powerId)) return;
        // setPowerHidden's result gates the save and sync; no client update is sent when nothing
        // changed.
        if (data.setPowerHidden(powerId, shelved)) {
            player.setData(GalririaAttachments.POWER.get(), data);
            PowerManager.sync(player);
        }
    }

    /** Set (or clear) the player's pick for the next transfer. An empty string
     *  clears it. */
    public static void chooseTransfer(ServerPlayer player, String powerId) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        if (transferSlot(data) < 0) return;
        // Any pick closes the menu.
        data.setTransferMenuOpen(false);
        if (powerId.isEmpty()) {   // explicit, deliberate clear
            data.setTransferChoice("");
            player.setData(GalririaAttachments.POWER.get(), data);
            return;
        }
        // An id the player doesn't own leaves the choice as it was, which is empty if the menu was
        // opened first.
        if (data.hasPowerId(powerId)) {
            data.setTransferChoice(powerId);
            // The confirmation appears only for ids that resolve to a Power.
            Power.byId(powerId).ifPresent(p -> player.displayClientMessage(
                Component.translatable("power.galriria.afo.selected", Component.translatable(p.nameKey())), true));
        }
        player.setData(GalririaAttachments.POWER.get(), data);
    }

    // ----- Completion -----

    /** Finish a channel: move the power between the holder and the target. */
    private static void complete(ServerPlayer player, LivingEntity victim, PowerData data) {
        String id = data.getChannelPowerId();
        // For a mob target, giving just ends the channel. Because && short-circuits,
        // MobPowers.take runs only for a steal.
        if (!(victim instanceof ServerPlayer target)) {
            // Mob targets: only stealing works, taking the mob's power.
            if (data.getChannelType() == 1
                && MobPowers.take(victim).isPresent() && Power.byId(id).isPresent()) {
                PowerManager.addOwnedPower(player, id, null, false, false);
                // All-For-One is set active again after the new power is added.
                PowerManager.setActivePower(player, Power.ALL_FOR_ONE.id());
                player.displayClientMessage(Component.translatable("power.galriria.afo.stolen",
                    Component.translatable(Power.byId(id).get().nameKey())), true);
            }
            cancel(player, data);
            return;
        }
        // An id that no longer resolves to a Power just ends the channel.
        if (Power.byId(id).isPresent()) {
            if (data.getChannelType() == 1) {
                // One For All can't be stolen; the stealer enters the vestige realm instead.
                if (Power.ONE_FOR_ALL.id().equals(id)) {
                    // The realm is entered first; only then is the channel cleared.
                    VestigeRealm.begin(player, target);
                    cancel(player, data);
                    return;
                }
                // Move it over with its variant and flags, then switch back to All-For-One.
                PowerData tPower = target.getData(GalririaAttachments.POWER.get());
                // The variant and flags are read before removal; after removeOwnedPower, ownedById
                // would find nothing.
                PowerData.Owned from = tPower.ownedById(id).orElse(null);
                String variant = from == null ? null : from.variant().orElse(null);
                boolean skin = from != null && from.arachnidSkin(), host = from != null && from.arachnidHost();
                PowerManager.removeOwnedPower(target, id);
                PowerManager.addOwnedPower(player, id, variant, skin, host);
                PowerManager.setActivePower(player, Power.ALL_FOR_ONE.id());
                player.displayClientMessage(Component.translatable("power.galriria.afo.stolen",
                    Component.translatable(Power.byId(id).get().nameKey())), true);
            } else {
                // Giving: Transference hands over everything, and One For All
                // is passed on when the giver isn't All-For-One.
                Power giving = Power.byId(id).get();
                boolean collector = data.getPower().orElse(null) == Power.ALL_FOR_ONE;
                if (giving == Power.TRANSFERENCE) {
                    // Channel state is cleared before the whole-kit handover; the same applies to
                    // passOn below.
                    cancel(player, data);
                    Transference.giveEverything(player, target);
                    return;
                }
                if (giving == Power.ONE_FOR_ALL && !collector) {
                    cancel(player, data);
                    Transference.passOn(player, target);
                    return;
                }
                // Keep its variant and flags.
                PowerData.Owned mine = data.ownedById(id).orElse(null);
                String variant = mine == null ? null : mine.variant().orElse(null);
                boolean skin = mine != null && mine.arachnidSkin(), host = mine != null && mine.arachnidHost();
                PowerManager.removeOwnedPower(player, id);
                givePowerTo(target, id, variant, skin, host);
                // Switch the giver back to its own power.
                PowerManager.setActivePower(player, collector
                    ? Power.ALL_FOR_ONE.id() : Power.TRANSFERENCE.id());
                data.setTransferChoice("");   // the pick is spent
                player.displayClientMessage(Component.translatable("power.galriria.afo.transferred",
                    Component.translatable(giving.nameKey())), true);
            }
        }
        cancel(player, data);
    }

    /** Add the given power to the target's owned powers. */
    private static void givePowerTo(ServerPlayer entity, String id, String variant, boolean arachnidSkin, boolean arachnidHost) {
        PowerManager.addOwnedPower(entity, id, variant, arachnidSkin, arachnidHost);
    }

    /** Clear channel state and resync only when something was actually in progress. */
    private static void cancel(ServerPlayer player, PowerData data) {
        // Does nothing when idle, so repeated calls send no extra syncs.
        if (data.getChannelType() != 0) {
            data.setChannelType(0);
            data.setChannelTarget(-1);
            data.setChannelProgress(0);
            data.setChannelPowerId("");
            broadcastChannel(player, data);
        }
    }

    /** Hold a target still: stop horizontal and upward motion, plus a heavy
     *  slow and jump suppression so they can't walk or hop away. */
    private static void freeze(ServerPlayer p) {
        // Players keep downward motion, so they can still fall while held.
        p.setDeltaMovement(0.0, Math.min(0.0, p.getDeltaMovement().y), 0.0);
        p.hurtMarked = true;
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 250, false, false, false));
        p.addEffect(new MobEffectInstance(MobEffects.JUMP, 10, 128, false, false, false)); // negative = no jump
    }

    /** A point just in front of the holder's eyes, offset to one side and
     *  slightly down. */
    private static Vec3 handPos(ServerPlayer player) {
        Vec3 look = player.getViewVector(1.0F);
            Vec3 right = look.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
            return player.getEyePosition().add(look.scale(0.5)).add(right.scale(0.4)).add(0.0, -0.35, 0.0);
    }

    /** Sync the channel state, but only when something visibly changes — the
     *  type, or a ~2% progress step — not once per tick. */
    private static void broadcastChannel(ServerPlayer player, PowerData data) {
        // Type × 100 keeps each type's range apart, and progress maps to 0–50. For example, type 1
        // at 0.36 gives 100 + 18 = 118. A sync goes out about every other tick, plus once on
        // cancel, when the value drops back to 0.
        int bucket = data.getChannelType() * 100 + Math.round(data.getChannelProgress() * 50.0f);
        if (bucket != data.getChannelBucket()) {
            data.setChannelBucket(bucket);
            GalririaNetwork.syncChannel(player, data.getChannelType(), data.getChannelProgress(), data.getChannelPowerId());
        }
    }
}
