package com.galriria.supesmod.power;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaDataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

public final class PowerManager {

    /** The power slots a player can hold. */
    public enum Slot { PRIMARY, SECONDARY, NONE }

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
        ThorRecall.remember(player, 1);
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
        // Data is read again because remove may have changed it. Thor is removed only when it is
        // the primary power, and Worthy only as an owned power.
        if (player.getData(GalririaAttachments.POWER.get()).getPower().orElse(null)
                == Power.THOR) {
            remove(player);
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
    private static final net.minecraft.resources.ResourceLocation VILT_ATK =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/attack_damage");
    private static final net.minecraft.resources.ResourceLocation VILT_SPD =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/movement_speed");
    private static final net.minecraft.resources.ResourceLocation VILT_HP =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/max_health");
    private static final net.minecraft.resources.ResourceLocation VILT_TOUGH =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/armor_toughness");
    private static final net.minecraft.resources.ResourceLocation VILT_ARMOR =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/armor");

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

    private static final net.minecraft.resources.ResourceLocation KRYPT_ATK =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria", "solar_bonus/attack_damage");
    private static final net.minecraft.resources.ResourceLocation KRYPT_SPD =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria", "solar_bonus/movement_speed");
    private static final net.minecraft.resources.ResourceLocation KRYPT_HP =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria", "solar_bonus/max_health");
    private static final net.minecraft.resources.ResourceLocation KRYPT_TOUGH =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria", "solar_bonus/armor_toughness");
    private static final net.minecraft.resources.ResourceLocation KRYPT_ARMOR =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("galriria", "solar_bonus/armor");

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
}
