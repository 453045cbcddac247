package com.galriria.supesmod.power;
import com.galriria.supesmod.item.BlackPantherNecklaceItem;
import com.galriria.supesmod.item.IronSuitItem;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side power logic. It ticks every player's owned powers and changes their power
 * attachment.
 */
public final class PowerManager {
    /** The player being ticked through {@link #tickOwned} (set by the dispatch loop). */
    private static ServerPlayer tickingOwned;

    /** A {@code tickOwned} branch requested a sync during the owned-power loop;
     *  the caller sends it once after the loop. */
    private static boolean pendingSync;

    /** As {@link #pendingSync} but for broadcastForm. */
    private static boolean pendingForm;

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
            Firestorm.clear(player);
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

    private static final ResourceLocation THOR_ATK = ResourceLocation.fromNamespaceAndPath("galriria", "thor_bonus/attack_damage");
    private static final ResourceLocation THOR_SPD = ResourceLocation.fromNamespaceAndPath("galriria", "thor_bonus/movement_speed");

}
