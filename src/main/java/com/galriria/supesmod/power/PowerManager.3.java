package com.galriria.supesmod.power;
import com.galriria.supesmod.entity.BlastProjectile;
import com.galriria.supesmod.item.ThorWeapon;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;
import java.util.List;
import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.phys.Vec3;

public final class PowerManager {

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

}
