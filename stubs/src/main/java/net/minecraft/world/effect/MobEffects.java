// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.effect;

import java.util.function.BiConsumer;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The game's effects the mod names, registered as minecraft:<name>. Most only mark the entity
 * (the game reads them where they matter: fire resistance and resistance in damage, slow
 * falling and levitation in movement, invisibility and glowing in the flags); some carry
 * attribute modifiers; regeneration, poison, wither and hunger act every so many ticks.
 */
public final class MobEffects {
    private MobEffects() {
    }

    /**
     * Only these effects are registered in this stub, while the game registers more, such as
     * saturation, instant health and luck, so an effect not named here has no holder.
     */
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("effect.speed"), 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("effect.slowness"), -0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DIG_SPEED = register("haste", new MobEffect(MobEffectCategory.BENEFICIAL, 0xD9C043)
            .addAttributeModifier(Attributes.ATTACK_SPEED, id("effect.haste"), 0.1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DIG_SLOWDOWN = register("mining_fatigue", new MobEffect(MobEffectCategory.HARMFUL, 0x4A4217)
            .addAttributeModifier(Attributes.ATTACK_SPEED, id("effect.mining_fatigue"), -0.1, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.strength"), 3.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> WEAKNESS = register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 0x484D48)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.weakness"), -4.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> HEALTH_BOOST = register("health_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF87D23)
            .addAttributeModifier(Attributes.MAX_HEALTH, id("effect.health_boost"), 4.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> ABSORPTION = register("absorption", new MobEffect(MobEffectCategory.BENEFICIAL, 0x2552A5) {
        @Override
        public void onEffectStarted(LivingEntity entity, int amplifier) {
            entity.setAbsorptionAmount(Math.max(entity.getAbsorptionAmount(), 4 * (amplifier + 1)));
        }
    }.addAttributeModifier(Attributes.MAX_ABSORPTION, id("effect.absorption"), 4.0, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> REGENERATION = register("regeneration",
            new Periodic(MobEffectCategory.BENEFICIAL, 0xCD5CAB, 50, (e, amp) -> e.heal(1.0F)));
    public static final Holder<MobEffect> POISON = register("poison",
            new Periodic(MobEffectCategory.HARMFUL, 0x87A363, 25, (e, amp) -> {
                if (e.getHealth() > 1.0F) e.hurt(e.damageSources().magic(), 1.0F);
            }));
    public static final Holder<MobEffect> WITHER = register("wither",
            new Periodic(MobEffectCategory.HARMFUL, 0x736156, 40, (e, amp) -> e.hurt(e.damageSources().wither(), 1.0F)));
    public static final Holder<MobEffect> HUNGER = register("hunger",
            new Periodic(MobEffectCategory.HARMFUL, 0x587653, 1, (e, amp) -> {
                if (e instanceof net.minecraft.world.entity.player.Player p) p.causeFoodExhaustion(0.005F * (amp + 1));
            }));
    /**
     * Jump boost carries no attribute modifier in this stub. In the game it adds 1 to the
     * SAFE_FALL_DISTANCE attribute for each level, which this stub's LivingEntity.causeFallDamage
     * adds by hand instead.
     */
    public static final Holder<MobEffect> JUMP = register("jump_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFDFF84));
    public static final Holder<MobEffect> CONFUSION = register("nausea", new MobEffect(MobEffectCategory.HARMFUL, 0x551D4A));
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0));
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFF9900));
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing", new MobEffect(MobEffectCategory.BENEFICIAL, 0x98DAC0));
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF6F6F6));
    public static final Holder<MobEffect> BLINDNESS = register("blindness", new MobEffect(MobEffectCategory.HARMFUL, 0x1F1F23));
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", new MobEffect(MobEffectCategory.BENEFICIAL, 0xC2FF66));
    public static final Holder<MobEffect> GLOWING = register("glowing", new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061));
    public static final Holder<MobEffect> LEVITATION = register("levitation", new MobEffect(MobEffectCategory.HARMFUL, 0xCEFFFF));
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF3CFB9));
    public static final Holder<MobEffect> DOLPHINS_GRACE = register("dolphins_grace", new MobEffect(MobEffectCategory.BENEFICIAL, 0x88A3BE));
    public static final Holder<MobEffect> HERO_OF_THE_VILLAGE = register("hero_of_the_village", new MobEffect(MobEffectCategory.BENEFICIAL, 0x44FF44));
    public static final Holder<MobEffect> DARKNESS = register("darkness", new MobEffect(MobEffectCategory.HARMFUL, 0x292721));

    private static ResourceLocation id(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name), effect);
    }

    /** An effect that acts every {@code interval >> amplifier} ticks (at least every tick). */
    private static final class Periodic extends MobEffect {
        private final int interval;
        private final BiConsumer<LivingEntity, Integer> action;

        Periodic(MobEffectCategory category, int color, int interval, BiConsumer<LivingEntity, Integer> action) {
            super(category, color);
            this.interval = interval;
            this.action = action;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int every = interval >> amplifier;
            return every <= 0 || duration % every == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            action.accept(entity, amplifier);
            return true;
        }
    }
}
