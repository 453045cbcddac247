package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.InheritorEntity;
import com.galriria.supesmod.registry.GalririaSounds;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Pure Titan: a giant body with extra health, kept under a constant
 * hunger that kills outright once the food bar is empty. Its jaws
 * ({@link #devour}) hurt the nearest living thing ahead, and kill
 * {@link InheritorEntity}s and path carriers outright.
 */
public final class PureTitan {
    private PureTitan() {}

    /**
     * The flag alone marks the species. `is` reads it, and `end` removes it.
     */
    public static final String KEY = "galriria_pure_titan";

    public static boolean is(Player p) {
        return p.getPersistentData().getBoolean(KEY);
    }

    /**
     * Fixed ids let `apply` find its own modifier before adding another, and let `end` remove
     * exactly these two.
     */
    private static final ResourceLocation SCALE =
            ResourceLocation.fromNamespaceAndPath("galriria", "pure_titan/scale");
    private static final ResourceLocation HEALTH =
            ResourceLocation.fromNamespaceAndPath("galriria", "pure_titan/health");

    /** Turn the player into a Pure Titan at full health. */
    public static void become(ServerPlayer p) {
        p.getPersistentData().putBoolean(KEY, true);
        apply(p);
        // This runs after `apply`, so full health means the raised maximum, which is 40 above the
        // base.
        p.setHealth(p.getMaxHealth());
        ServerLevel lvl = p.serverLevel();
        lvl.playSound(null, p.blockPosition(), GalririaSounds.TITAN_TRANSFORM.get(),
                SoundSource.PLAYERS, 3f, 0.8f);
        lvl.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 2, p.getZ(),
                120, 1.5, 2.5, 1.5, 0.1);
        p.displayClientMessage(Component.translatable("power.galriria.pure_titan.became"), false);
        p.closeContainer();
    }

    /** Reapply the body's scale and health modifiers; cheap and
     *  idempotent, so it can run every tick. */
    private static void apply(ServerPlayer p) {
        AttributeInstance scale = p.getAttribute(Attributes.SCALE);
        // Transient modifiers are not saved with the player, so they are re-added after a reload.
        // The id check stops a second copy stacking each tick.
        if (scale != null && scale.getModifier(SCALE) == null) {
            scale.addTransientModifier(new AttributeModifier(SCALE,
                    2.888888888888889, AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance health = p.getAttribute(Attributes.MAX_HEALTH);
        if (health != null && health.getModifier(HEALTH) == null) {
            health.addTransientModifier(new AttributeModifier(HEALTH,
                    40.0, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Stand the species down: shed the scale and health modifiers,
     * clear the hunger, and clamp health to the new maximum.
     * Safe to call repeatedly.
     */
    public static void end(ServerPlayer p) {
        p.getPersistentData().remove(KEY);
        AttributeInstance scale = p.getAttribute(Attributes.SCALE);
        if (scale != null) scale.removeModifier(SCALE);
        AttributeInstance health = p.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) health.removeModifier(HEALTH);
        p.removeEffect(MobEffects.HUNGER);
        // Dropping the health modifier lowers the maximum, but current health can still sit above
        // it until clamped here.
        if (p.getHealth() > p.getMaxHealth()) p.setHealth(p.getMaxHealth());
        ActionFx.stop(p, ActionFx.PURE_TITAN);
    }

    /** Keeps the body applied, the hunger effect running, and the
     *  starvation kill armed. */
    public static void tick(ServerPlayer p) {
        // A non-Titan pays nothing per tick beyond this check.
        if (!is(p)) return;
        apply(p);
        if (p.tickCount % 10 == 0) ActionFx.send(p, ActionFx.PURE_TITAN, 20);
        // Hunger is topped up once under 30 ticks remain, to 100 ticks at amplifier 2. It never
        // lapses between ticks, and its particles and ambient flag stay off.
        if (!p.hasEffect(MobEffects.HUNGER)
                || p.getEffect(MobEffects.HUNGER).getDuration() < 30) {
            p.addEffect(new MobEffectInstance(MobEffects.HUNGER, 100, 2,
                    false, false));
        }
        // an empty food bar kills outright
        if (p.getFoodData().getFoodLevel() <= 0 && p.isAlive()) {
            // `Float.MAX_VALUE` is meant to exceed any health pool, so the hit kills whatever the
            // maximum is.
            p.hurt(p.damageSources().starve(), Float.MAX_VALUE);
        }
        if (p.tickCount % 4 == 0) {
            p.serverLevel().sendParticles(ParticleTypes.CLOUD, p.getX(),
                    p.getY() + p.getBbHeight() * 0.7, p.getZ(),
                    1, 0.6, 0.6, 0.6, 0.01);
        }
    }

    /** The jaws: a forward lunge on a 25-tick cooldown, and the nearest
     *  living thing in the arc in front is bitten. */
    public static void devour(ServerPlayer p) {
        long now = p.level().getGameTime();
        // The stored value is the first game tick the jaws may fire again. Before it, the call
        // does nothing: no lunge and no sound.
        if (now < p.getPersistentData().getLong("galriria_devour_at")) return;
        p.getPersistentData().putLong("galriria_devour_at", now + 25);

        Vec3 look = p.getLookAngle();
        // Horizontal speed follows the look direction scaled by 1.3. The upward kick is a fixed
        // 0.35 whatever the pitch.
        p.setDeltaMovement(look.x * 1.3, 0.35, look.z * 1.3);
        // This marks the velocity to be sent to the client. Without it, the lunge set on the
        // server does not move the player.
        p.hurtMarked = true;
        ActionFx.send(p, ActionFx.PURE_DEVOUR, 18);

        // bite the nearest in the arc; nothing there, the jaws still snap
        ServerLevel lvl = p.serverLevel();
        Vec3 eye = p.getEyePosition();
        LivingEntity target = null;
        // Only targets whose centre is within 6.5 blocks of the eye qualify, and the nearest one
        // wins.
        double best = 6.5;
        for (LivingEntity e : lvl.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(6), o -> o != p && o.isAlive())) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double d = to.length();
            // A dot product above 0.45 keeps a cone about 63 degrees either side of the look. A
            // centre exactly at the eye normalises to zero and is skipped.
            if (d < best && to.normalize().dot(look) > 0.45) {
                best = d;
                target = e;
            }
        }
        lvl.playSound(null, p.blockPosition(), SoundEvents.RAVAGER_ATTACK,
                SoundSource.PLAYERS, 1.6f, 0.6f);
        if (target == null) return;
        // Clearing the post-hit immunity lets the bite land even on something struck a moment ago.
        target.invulnerableTime = 0;
        // the power holders, the Inheritor and anyone already carrying
        // a path, are eaten outright
        boolean holder = target instanceof InheritorEntity
                || TitanPaths.carried(target).isPresent();
        target.hurt(p.damageSources().playerAttack(p),
                holder ? Float.MAX_VALUE : 24f);
        lvl.sendParticles(new DustParticleOptions(
                        new Vector3f(0.6f, 0f, 0f), 1.5f),
                target.getX(), target.getY() + target.getBbHeight() * 0.5,
                target.getZ(), 20, 0.3, 0.3, 0.3, 0f);
        lvl.playSound(null, target.blockPosition(),
                SoundEvents.PLAYER_HURT_SWEET_BERRY_BUSH, SoundSource.PLAYERS,
                1.5f, 0.5f);
    }

    /** Drop the species and take the power of the given Titan kind. */
    public static void inherit(ServerPlayer p, Titans.Kind kind) {
        // The Titan body is shed first, so the granted power starts without the extra scale,
        // health or hunger.
        end(p);
        PowerManager.grant(p, kind.power);
        p.displayClientMessage(Component.translatable(
                "power.galriria.pure_titan.inherit",
                Component.translatable(kind.power.nameKey())), false);
        p.serverLevel().sendParticles(ParticleTypes.CLOUD,
                p.getX(), p.getY() + 2, p.getZ(), 150, 2, 3, 2, 0.1);
        p.level().playSound(null, p.blockPosition(),
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.PLAYERS,
                2f, 0.8f);
    }
}
