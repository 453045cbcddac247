package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * One For All. Ninth wielders take recoil past their tolerance; broken limbs
 * amplify it, and overextending can kill the wielder.
 */
public final class OneForAll {

    private OneForAll() {
    }

    /**
     * Break durations run from this floor at zero overshoot up to BREAK_MAX_TICKS at an overshoot
     * of 1.0; for example, an overshoot of 0.3 gives 200 + round(1000 * 0.3) = 500 ticks.
     */
    private static final int BREAK_MIN_TICKS = 200;   /* 10s floor */
    private static final int BREAK_MAX_TICKS = 1200;  /* 60s ceiling */

    /** Recoil damage per unit of overshoot. */
    private static final float MAX_RECOIL = 12.0f;

    /**
     * Full Cowling damage each second the wielder stays over tolerance,
     * scaled by output and overshoot.
     */
    private static final float COWLING_DRAIN = 6.0f;

    /** Margin below tolerance where strain starts building; at or below this
     *  tolerance, 100% cowling is fatal. */
    private static final float FATAL_TOLERANCE = 0.10f;

    /** Recoil multiplier once the limb is already broken. */
    private static final float BROKEN_PENALTY = 1.75f;

    /** Base tolerance gain; grows with overshoot. */
    private static final float TOLERANCE_GAIN = 0.0022f;

    /**
     * NONE marks abilities that recoil without breaking a limb.
     */
    public enum Limb { ARM, LEG, NONE }

    /**
     * Only SMASH and AIR_FORCE map to the arm and only LEAP maps to the leg; every other ability
     * maps to NONE.
     */
    public static Limb limbOf(PowerAbility ability) {
        return switch (ability) {
            case SMASH, AIR_FORCE -> Limb.ARM;
            case LEAP -> Limb.LEG;
            default -> Limb.NONE;
        };
    }

    /** Ninth — decided by the variant alone. */
    public static boolean isNinth(Player player) {
        PowerData d = player.getData(GalririaAttachments.POWER);
        return d.hasPowerId(Power.ONE_FOR_ALL.id())
                && OneForAllWielder.isNinth(d.getVariant().orElse(""));
    }

    /**
     * Called once when an OFA ability is fired. Returns the ability's output
     * multiplier, scaled by activation percent. For Ninth it also builds
     * tolerance and applies recoil past it.
     */
    public static float use(ServerPlayer player, PowerAbility ability, int slot) {
        PowerData data = player.getData(GalririaAttachments.POWER);
        // Players without One For All get a neutral 1.0 multiplier and are never touched.
        if (!data.hasPowerId(Power.ONE_FOR_ALL.id())) return 1.0f;

        boolean ninth = OneForAllWielder.isNinth(data.getVariant().orElse(""));
        // Full Cowling is toggle 0, and only a Ninth variant counts as cowled here.
        boolean fullCowling = ninth && data.getToggle(0);

        /* In Full Cowling the ability fires at slot 0's percent. */
        int percent = Math.max(1, fullCowling ? data.getPercent(0) : data.getPercent(slot));
        // The floor of 1% keeps the multiplier above zero. Ninth Embers is halved, so 60% gives
        // 0.3.
        float mult = (percent / 100f) * embersScale(data.getVariant().orElse(""));
        if (!ninth) {
            return mult;
        }

        /* Detroit Smash and Plus Ultra skip tolerance and recoil and fire at 1.0. */
        if (ability != PowerAbility.DELAWARE_DETROIT_SMASH
                && ability != PowerAbility.NINTH_PLUS_ULTRA) {

            // Overshoot compares the embers-scaled output with tolerance; for example, mult 0.6
            // against tol 0.4 gives 0.2.
            float tol = data.getTolerance();
            float overshoot = mult - tol;
            /* Tolerance builds whenever output is near or over it, faster the
             * further over. */
            if (overshoot > -FATAL_TOLERANCE) {
                // A gain of 0.0022 * (1 + 0.2 * 2) = 0.00308 at overshoot 0.2. Output more than
                // FATAL_TOLERANCE below tolerance builds nothing.
                data.addTolerance(TOLERANCE_GAIN * (1f + Math.max(0f, overshoot) * 2f));
            }

            /* While cowled, output up to tolerance is recoil-free; otherwise any
             * output recoils. */
            float cowlBar = fullCowling ? tol : 0f;
            /* Fa Jin at full output takes no recoil. */
            if (mult >= 0.999f && mult > cowlBar
                    && FaJin.fauxHundred(player)) {
                PowerManager.sync(player);
                return mult;
            }
            // A true result from eatRecoil means the recoil was absorbed, so no damage or break
            // follows.
            if (mult <= cowlBar
                    || com.galriria.supesmod.power.ShockAbsorption.eatRecoil(
                    player, mult - cowlBar, mult)) {
                PowerManager.sync(player);
                return mult;
            }
            // Only the part of the output above the cowling bar recoils.
            OfaNinth.recoil(player, data, OfaNinth.limbOf(ability, player.isShiftKeyDown()), mult - cowlBar);
            PowerManager.sync(player);
            return mult;
        }

        // Detroit Smash and Plus Ultra return 1.0 whatever the slot percent.
        return 1.0f;
    }

    /**
     * Entering Full Cowling. Non-Ninth always succeeds. Within tolerance it only
     * builds tolerance; at 100% with tolerance at or below FATAL_TOLERANCE it
     * kills the wielder; otherwise both arm and leg break for a time scaled by
     * the overshoot. Returns whether cowling starts.
     */
    public static boolean enterCowling(ServerPlayer player, PowerData data) {
        // This reading is the raw slot 0 percent, not the embers-scaled value.
        if (!OneForAllWielder.isNinth(data.getVariant().orElse(""))) return true;
        int percent = Math.max(1, data.getPercent(0));
        float reading = percent / 100f;
        float tol = data.getTolerance();
        float overshoot = reading - tol;
        if (overshoot > -FATAL_TOLERANCE) {
            data.addTolerance(TOLERANCE_GAIN * (1f + Math.max(0f, overshoot) * 2f));
        }

        // Under tolerance: no risk, cowl now.
        if (reading <= tol) {
            PowerManager.sync(player);
            return true;
        }

        // Both conditions are required: 100% with a tolerance of 0.3 breaks limbs instead of
        // killing.
        if (percent >= 100 && tol <= FATAL_TOLERANCE) {
            // Full output with almost no tolerance built is fatal.
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("power.galriria.ofa.shattered"), true);
            player.level().playSound(null, player.blockPosition(),
                    net.minecraft.sounds.SoundEvents.BONE_BLOCK_BREAK,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.2f, 0.5f);
            // Float.MAX_VALUE so that no amount of health or absorption survives the hit.
            player.hurt(player.level().damageSources().genericKill(), Float.MAX_VALUE);
            return false;
        }

        // Over tolerance: both limbs break, longer the further over.
        float extra = reading - tol;
        // For example, 100% against a tolerance of 0.3 gives 200 + round(1000 * 0.7) = 900 ticks
        // on both limbs.
        int bonebreakTicks = BREAK_MIN_TICKS + Math.round(
                (BREAK_MAX_TICKS - BREAK_MIN_TICKS) * extra);
        // Max keeps a longer break that is already running from being shortened.
        data.setBrokenArm(Math.max(data.getBrokenArm(), bonebreakTicks));
        data.setBrokenLeg(Math.max(data.getBrokenLeg(), bonebreakTicks));
        player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("power.galriria.ofa.broken_both"), true);
        player.level().playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.BONE_BLOCK_BREAK,
                net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.6f);
        PowerManager.sync(player);
        return true;
    }

    /**
     * Ninth in Full Cowling over tolerance takes damage every second, scaled by
     * output and overshoot, and keeps building tolerance while it lingers.
     */
    private static void cowlingStrain(ServerPlayer player, PowerData data) {
        // This only runs for a Ninth variant with slot 0 cowling toggled on.
        if (!data.toggleFor(Power.ONE_FOR_ALL.id(), 0)
                || !OneForAllWielder.isNinth(data.getVariantFor(Power.ONE_FOR_ALL.id()).orElse(""))) return;
        float reading = Math.max(1, data.getPercentFor(Power.ONE_FOR_ALL.id(), 0)) / 100f;
        float tol = data.getTolerance();
        if (reading <= tol) return;                  // inside tolerance → no body cost at all

        // The tolerance check comes before the once-per-second gate, so staying within tolerance
        // never costs anything.
        if (player.tickCount % 20 != 0) return;      // once per second
        float overshoot = reading - tol;
        // For example, a reading of 0.8 against a tolerance of 0.5 costs 6 * 0.8 * 0.3 = 1.44
        // damage per second.
        player.hurt(player.level().damageSources().generic(),
                COWLING_DRAIN * reading * overshoot);
        // Overshoot is always positive here, so it needs no Math.max clamp.
        data.addTolerance(TOLERANCE_GAIN * (1f + overshoot * 2f));
        PowerManager.sync(player);
    }

    /** Recoil damage, amplified if the limb is already broken; breaks the limb. */
    private static void recoil(ServerPlayer player, PowerData data,
                               PowerAbility ability, float overshoot) {
        Limb limb = limbOf(ability);
        // A NONE limb never counts as broken, so it never gets the penalty.
        boolean alreadyBroken = limb == Limb.ARM
                ? data.getBrokenArm() > 0
                : limb == Limb.LEG && data.getBrokenLeg() > 0;

        // An overshoot of 0.3 deals 3.6 damage, or 6.3 if the limb was already broken.
        float damage = overshoot * MAX_RECOIL * (alreadyBroken ? BROKEN_PENALTY : 1.0f);
        player.hurt(player.level().damageSources().generic(), damage);

        if (limb == Limb.NONE) return;

        /* Break duration scales with overshoot. */
        int ticks = BREAK_MIN_TICKS + Math.round(
                (BREAK_MAX_TICKS - BREAK_MIN_TICKS) * overshoot);

        if (limb == Limb.ARM) {
            data.setBrokenArm(Math.max(data.getBrokenArm(), ticks));
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("power.galriria.ofa.broken_arm"), true);
        } else {
            data.setBrokenLeg(Math.max(data.getBrokenLeg(), ticks));
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("power.galriria.ofa.broken_leg"), true);
        }
        player.level().playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.BONE_BLOCK_BREAK,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 0.7f);
    }

    // ── Output power: a modifier stack, scaled by activation % ──

    private static net.minecraft.resources.ResourceLocation id(String p) {
        // This gives ids such as "galriria:ofa_attack", one per attribute axis.
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria", "ofa_" + p);
    }

    private static final net.minecraft.resources.ResourceLocation OFA_ATK = id("attack");
    private static final net.minecraft.resources.ResourceLocation OFA_SPD = id("speed");
    private static final net.minecraft.resources.ResourceLocation OFA_HP = id("health");
    private static final net.minecraft.resources.ResourceLocation OFA_TOUGH = id("toughness");
    private static final net.minecraft.resources.ResourceLocation OFA_ARMOR = id("armor");
    private static final net.minecraft.resources.ResourceLocation OFA_JUMP = id("jump");
    private static final net.minecraft.resources.ResourceLocation OFA_SCALE = id("scale");

    /** Full-output magnitudes per axis. */
    private static final float FULL_ATTACK = 19.0f;
    /**
     * Applied with ADD_MULTIPLIED_TOTAL, so 0.40 means a 40% increase on the final speed.
     */
    private static final float FULL_SPEED = 0.40f;    // +40% speed
    private static final float FULL_HEALTH = 60.0f;
    private static final float FULL_TOUGHNESS = 12.0f;
    private static final float FULL_ARMOR = 20.0f;
    private static final float FULL_JUMP = 0.4f;

    /** Output multiplier for Ninth Embers. */
    public static final float EMBERS_SCALE = 0.5f;
    /** Ninth Embers cowling window, in ticks. */
    public static final int EMBERS_FORM_TICKS = 600;
    /** Fraction of the Ninth Embers window left when smoke starts. */
    private static final float EMBERS_SMOKE_AT = 0.35f;
    /** Ninth Embers burnout after the window runs out, in ticks. */
    public static final int EMBERS_BURNOUT_TICKS = 2400;
    /** Eighth Embers active budget, in ticks. */
    public static final int EIGHTH_EMBERS_TICKS = 3600;
    /** Eighth Embers burnout after the budget runs out, in ticks. */
    public static final int EIGHTH_COLD_TICKS = 24000;
    /** Eighth Embers active budget once spent, in ticks. */
    private static final int EIGHTH_AFTER_UNITED = 600;

    /**
     * Applies OFA's attribute modifiers while cowled: scaled by the slot 0
     * percent for Ninth, full for Eighth, then by embersScale. Also strips any
     * leftover scale modifier.
     */
    public static void applyOutputAttributes(ServerPlayer player, PowerData data) {
        // Stays 0 when not cowled, so every set() call below removes its modifier.
        float scale = 0f;
        String wielder = data.getVariantFor(Power.ONE_FOR_ALL.id()).orElse("");
        if (data.toggleFor(Power.ONE_FOR_ALL.id(), 0)) {
            // Example: Ninth Embers at 50% gives 0.5 * 0.5 = 0.25, so 19 * 0.25 = 4.75 attack.
            scale = OneForAllWielder.isNinth(wielder)
                    ? Math.max(1, data.getPercentFor(Power.ONE_FOR_ALL.id(), 0)) / 100f
                    : 1f;
            scale *= embersScale(wielder);
        }
        set(player, Attributes.ATTACK_DAMAGE, OFA_ATK, FULL_ATTACK * scale, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.MOVEMENT_SPEED, OFA_SPD, FULL_SPEED * scale, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        set(player, Attributes.MAX_HEALTH, OFA_HP, FULL_HEALTH * scale, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.ARMOR_TOUGHNESS, OFA_TOUGH, FULL_TOUGHNESS * scale, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.ARMOR, OFA_ARMOR, FULL_ARMOR * scale, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.JUMP_STRENGTH, OFA_JUMP, FULL_JUMP * scale, AttributeModifier.Operation.ADD_VALUE);
        boolean mightOn = data.toggleFor(Power.ONE_FOR_ALL.id(), 0)
                && !OneForAllWielder.isNinth(wielder);
        net.minecraft.world.entity.ai.attributes.AttributeInstance si =
                player.getAttribute(Attributes.SCALE);
        // Runs every tick, so any OFA scale modifier is removed whether or not cowling is on.
        if (si != null) {
            boolean has = si.getModifier(OFA_SCALE) != null;
            if (has) si.removeModifier(OFA_SCALE);
        }
    }

    /** Ninth Embers runs at half strength. */
    static float embersScale(String variant) {
        // Only the Ninth Embers variant is halved; Eighth Embers keeps full output.
        return OneForAllWielder.isEmbers(variant) && OneForAllWielder.isNinth(variant) ? 0.5f : 1f;
    }

    /**
     * Stored in the player's persistent NBT, not in PowerData.
     */
    private static final String SPENT = "GalririaEmbersSpent";

    /** Set once embersUnited runs; stored on the player's persistent data. */
    public static boolean spent(ServerPlayer player) {
        // Reads false until embersUnited has run, because a missing boolean tag reads as false.
        return player.getPersistentData().getBoolean(SPENT);
    }

    private static int eighthLimit(ServerPlayer player) {
        // Once spent, the Eighth budget falls from 3600 to 600 ticks.
        return spent(player) ? EIGHTH_AFTER_UNITED : EIGHTH_EMBERS_TICKS;
    }

    /** Marks the embers spent, which shortens the Eighth budget, and resets
     *  the clock. */
    public static void embersUnited(ServerPlayer player, PowerData data) {
        // Resetting the clock starts the shorter budget from zero.
        player.getPersistentData().putBoolean(SPENT, true);
        data.setEmberTicks(0);
        player.displayClientMessage(
                Component.translatable("power.galriria.ofa.embers_strained"), true);
    }

    /** True while cowled as Eighth, or as Ninth at 50% or more. */
    public static boolean fallProof(Player player) {
        PowerData data = player.getData(GalririaAttachments.POWER);
        if (data.hasPowerId(Power.ONE_FOR_ALL.id()) && data.toggleFor(Power.ONE_FOR_ALL.id(), 0)) {
            String wielder = data.getVariantFor(Power.ONE_FOR_ALL.id()).orElse("");
            // Eighth is fall-proof whenever cowled. Ninth needs a raw slot 0 percent of 50 or
            // more.
            return !OneForAllWielder.isNinth(wielder) || data.getPercentFor(Power.ONE_FOR_ALL.id(), 0) >= 50;
        }
        return false;
    }

    /** Sleeping clears Eighth Embers burnout. */
    public static void slept(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER);
        String wielder = data.getVariantFor(Power.ONE_FOR_ALL.id()).orElse("");
        if (OneForAllWielder.isEmbers(wielder) && !OneForAllWielder.isNinth(wielder)
                && data.getEmberBurnoutTicks() > 0) {
            data.setEmberBurnoutTicks(0);
            // Slot 0's cooldown only mirrors burnout while One For All is the active power.
            if (data.getPower().orElse(null) == Power.ONE_FOR_ALL) {
                data.setCooldown(0, 0);
            }
            PowerManager.sync(player);
            player.displayClientMessage(
                    Component.translatable("power.galriria.ofa.embers_sparked"), true);
        }
    }

    private static void eighthEmbersTick(ServerPlayer player, PowerData data) {
        // Burnout counts down and is mirrored onto slot 0's cooldown.
        if (data.getEmberBurnoutTicks() > 0) {
            data.setEmberBurnoutTicks(data.getEmberBurnoutTicks() - 1);
            if (data.getPower().orElse(null) == Power.ONE_FOR_ALL) {
                data.setCooldown(0, data.getEmberBurnoutTicks());
            }
            if (data.getEmberBurnoutTicks() == 0) {
                player.displayClientMessage(
                        Component.translatable("power.galriria.ofa.embers_sparked"), true);
            }
        }

        boolean on = data.toggleFor(Power.ONE_FOR_ALL.id(), 0);
        // With cowling off, the client is shown no remaining budget.
        int left = on ? eighthLimit(player) - data.getEmberTicks() : 0;

        /* Client mirror of the remaining budget and burnout, every 10 ticks. */
        if (player.tickCount % 10 == 0) {
            // Sent every 10 ticks whether or not cowling is on, so the client still sees burnout
            // counting down.
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new com.galriria.supesmod.network.SyncEmbersS2C(left, data.getEmberBurnoutTicks()));
        }

        if (!on) {
            // The clock only runs while cowled.
            data.setEmberTicks(0);
            return;
        }
        // The clock advances before the check, so cowling drops on exactly the tick the budget is
        // used up.
        data.setEmberTicks(data.getEmberTicks() + 1);
        left = eighthLimit(player) - data.getEmberTicks();

        ServerLevel level = player.serverLevel();
        if (left <= 0) {
            // Out of budget: cowling drops, long burnout, debuffs.
            data.setToggleFor(Power.ONE_FOR_ALL.id(), 0, false);
            data.setEmberTicks(0);
            data.setEmberBurnoutTicks(EIGHTH_COLD_TICKS);
            player.setData(com.galriria.supesmod.registry.GalririaAttachments.POWER, data);
            com.galriria.supesmod.power.PowerManager.refresh(player);
            // Slowness amplifier 3 and Weakness amplifier 2, each for 10 seconds.
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 200, 3));
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.WEAKNESS, 200, 2));
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                    player.getX(), player.getY() + 1, player.getZ(), 80, 0.5, 1.0, 0.5, 0.04);
            level.playSound(null, player.blockPosition(),
                    net.minecraft.sounds.SoundEvents.GLASS_BREAK,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.5f, 0.5f);
            player.displayClientMessage(
                    Component.translatable("power.galriria.ofa.embers_shattered"), true);
            // Zero the client mirror right away.
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                    new com.galriria.supesmod.network.SyncEmbersS2C(0, data.getEmberBurnoutTicks()));
            return;
        }
        /* Under 1200 ticks left: denser smoke, and a cough every 5 seconds. */
        int period = left < 1200 ? 10 : 30;
        if (player.tickCount % period == 0) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                    player.getX(), player.getY() + 1.2, player.getZ(),
                    left < 1200 ? 6 : 3, 0.35, 0.6, 0.35, 0.02);
        }
        // The Wither is 2 ticks long and hidden; it only adds to the cough effect.
        if (left < 1200 && player.tickCount % 100 == 0) {
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.WITHER, 2, 0, false, false, false));
            Cough.cough(player);
        }
    }

    /** Coughed-up blood in front of the face, with a sound and hurt animation. */
    private static final class Cough {
        static void cough(ServerPlayer player) {
            net.minecraft.world.phys.Vec3 look = player.getLookAngle();
            // A point 0.4 blocks along the look vector and 0.15 below the eyes.
            var at = player.getEyePosition().add(look.scale(0.4)).add(0, -0.15, 0);
            player.serverLevel().sendParticles(
                    new net.minecraft.core.particles.DustParticleOptions(
                            new org.joml.Vector3f(0.6f, 0.02f, 0.02f), 0.8f),
                    at.x, at.y, at.z, 8, 0.05, 0.05, 0.05, 0.0);
            player.serverLevel().playSound(null, player.blockPosition(),
                    net.minecraft.sounds.SoundEvents.PLAYER_HURT_DROWN,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 0.6f);
            // Entity event 2 plays the hurt animation for nearby viewers.
            player.hurtMarked = true;
            player.serverLevel().broadcastEntityEvent(player, (byte) 2);
        }
    }

    /**
     * Embers clock. Eighth runs its own budget; Ninth gets EMBERS_FORM_TICKS of
     * cowling, with smoke rising as the end nears, then cowling drops and
     * EMBERS_BURNOUT_TICKS of burnout follow.
     */
    private static void embersTick(ServerPlayer player, PowerData data) {
        String wielder = data.getVariantFor(Power.ONE_FOR_ALL.id()).orElse("");
        // Non-Embers variants keep the clock at zero so a later switch to Embers starts fresh.
        if (!OneForAllWielder.isEmbers(wielder)) {
            data.setEmberTicks(0);
            return;
        }
        if (!OneForAllWielder.isNinth(wielder)) {
            eighthEmbersTick(player, data);
            return;
        }
        /* Burnout counts down and is mirrored onto slot 0's cooldown. */
        if (data.getEmberBurnoutTicks() > 0) {
            data.setEmberBurnoutTicks(data.getEmberBurnoutTicks() - 1);
            if (data.getPower().orElse(null) == Power.ONE_FOR_ALL) {
                data.setCooldown(0, data.getEmberBurnoutTicks());
            }
        }
        if (!data.toggleFor(Power.ONE_FOR_ALL.id(), 0)) {
            data.setEmberTicks(0);
            return;
        }
        data.setEmberTicks(data.getEmberTicks() + 1);
        // 600 ticks, so 30 seconds of cowling, then 2400 ticks of burnout.
        int left = EMBERS_FORM_TICKS
                - data.getEmberTicks();
        if (left <= 0) {
            data.setToggleFor(Power.ONE_FOR_ALL.id(), 0, false);
            data.setEmberTicks(0);
            data.setEmberBurnoutTicks(EMBERS_BURNOUT_TICKS);
            player.setData(com.galriria.supesmod.registry.GalririaAttachments.POWER, data);
            com.galriria.supesmod.power.PowerManager.refresh(player);
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("power.galriria.ofa.embers_out"), true);
            player.serverLevel().sendParticles(
                    net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                    player.getX(), player.getY() + 1, player.getZ(), 40,
                    0.4, 0.9, 0.4, 0.02);
            return;
        }
        // The window is 600 * 0.35 = 210 ticks.
        float window = EMBERS_FORM_TICKS * EMBERS_SMOKE_AT;
        if (left < window) {
            float urgency = 1f - (left / window);       // 0 cool → 1 imminent
            // At 105 ticks left, urgency is 0.5, giving a puff every 3 ticks of 5 particles; near
            // zero it is every 2 ticks with 8 particles.
            int every = Math.max(1, 5 - Math.round(urgency * 3f));
            if (player.tickCount % every == 0) {
                player.serverLevel().sendParticles(
                        net.minecraft.core.particles.ParticleTypes.SMOKE,
                        player.getX(), player.getY() + 1, player.getZ(),
                        2 + Math.round(urgency * 6f), 0.35, 0.7, 0.35, 0.02);
            }
        }
    }

    /** An Embers variant currently in burnout. */
    public static boolean burntOutEmbers(PowerData data) {
        // Checks the variant, so leftover burnout ticks on a non-Embers variant do not count.
        return OneForAllWielder.isEmbers(data.getVariantFor(Power.ONE_FOR_ALL.id()).orElse(""))
                && data.getEmberBurnoutTicks() > 0;
    }

    /** Whether embers block this ability right now. Eighth Embers blocks
     *  everything during burnout. Ninth Embers blocks everything except Full
     *  Cowling unless cowled. */
    public static boolean embersBlocked(PowerData data, PowerAbility ability) {
        String wielder = data.getVariantFor(Power.ONE_FOR_ALL.id()).orElse("");
        // Eighth Embers checks burnout only and ignores the ability.
        if (OneForAllWielder.isEmbers(wielder) && !OneForAllWielder.isNinth(wielder)) {
            return data.getEmberBurnoutTicks() > 0;
        }
        if (OneForAllWielder.isEmbers(wielder) && OneForAllWielder.isNinth(wielder)) {
            if (ability == PowerAbility.FULL_COWLING) return false;   // always reachable
            return !data.toggleFor(Power.ONE_FOR_ALL.id(), 0);         // blocked unless cowled
        }
        return false;
    }

    /** Removes every OFA attribute modifier. */
    public static void clearOutputAttributes(ServerPlayer player) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance si =
                player.getAttribute(Attributes.SCALE);
        if (si != null) {
            si.removeModifier(OFA_SCALE);
        }
        for (var rl : new net.minecraft.resources.ResourceLocation[]{OFA_ATK, OFA_SPD, OFA_HP, OFA_TOUGH, OFA_ARMOR, OFA_JUMP}) {
            // This chain must match the array order; anything not matched falls through to
            // JUMP_STRENGTH.
            var attr = rl == OFA_ATK ? Attributes.ATTACK_DAMAGE
                    : rl == OFA_SPD ? Attributes.MOVEMENT_SPEED
                    : rl == OFA_HP ? Attributes.MAX_HEALTH
                    : rl == OFA_TOUGH ? Attributes.ARMOR_TOUGHNESS
                    : rl == OFA_ARMOR ? Attributes.ARMOR
                    : Attributes.JUMP_STRENGTH;
            var inst = player.getAttribute(attr);
            if (inst != null) {
                inst.removeModifier(rl);
            }
        }
    }

    /**
     * Removes by id first, so each axis holds at most one OFA modifier.
     */
    private static void set(ServerPlayer player, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr,
                            net.minecraft.resources.ResourceLocation rl, double amount, AttributeModifier.Operation op) {
        var inst = player.getAttribute(attr);
        if (inst == null) return;
        inst.removeModifier(rl);
        // Amounts of 0.001 or less leave the modifier removed.
        if (amount > 0.001) {
            // Transient, so the modifier is not saved with the player and must be reapplied each
            // tick.
            inst.addTransientModifier(new AttributeModifier(rl, amount, op));
        }
    }

    // ── Tick: embers, output, strain, broken limbs ──

    public static void tick(ServerPlayer player, PowerData data) {
        // Embers runs first so that a cowling drop this tick already clears attributes and skips
        // strain.
        embersTick(player, data);
        applyOutputAttributes(player, data);
        cowlingStrain(player, data);
        if (OneForAllWielder.isNinth(data.getVariantFor(Power.ONE_FOR_ALL.id()).orElse(""))) OfaNinth.tick(player, data);
        // The values are read before the countdown so that the heal message fires on the one tick
        // each limb reaches zero.
        int arm = data.getBrokenArm();
        int leg = data.getBrokenLeg();
        if (arm <= 0 && leg <= 0) return;

        // Broken limbs count down, with debuffs refreshed every second.
        if (arm > 0) {
            data.setBrokenArm(arm - 1);
            // 40-tick effects refreshed every 20 ticks, so there is no gap while the break lasts.
            if (player.tickCount % 20 == 0) {
                player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.WEAKNESS, 40, 1, false, false, true));
                player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.DIG_SLOWDOWN, 40, 2, false, false, true));
            }
        }
        if (leg > 0) {
            data.setBrokenLeg(leg - 1);
            if (player.tickCount % 20 == 0) {
                player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 40, 2, false, false, true));
            }
        }
        if (data.getBrokenArm() == 0 && arm > 0) {
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("power.galriria.ofa.arm_healed"), true);
        }
        if (data.getBrokenLeg() == 0 && leg > 0) {
            player.displayClientMessage(
                    net.minecraft.network.chat.Component.translatable("power.galriria.ofa.leg_healed"), true);
        }
    }
}
