package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** Server-side logic for powers. */
public final class PowerManager {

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
                        ActionFx.send(player, 194, 24);
                    }
                    // the Ninth has its own ignition effect
                    if (slot == 0 && nowOn && OneForAllWielder.isNinth(data.getVariant().orElse(""))) {
                        ActionFx.send(player, 195, 20);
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

}
