/*
 * Runs the server side of the Atlantean power. It handles tapped abilities, Seven Seas wheel
 * picks, held Hydrokinesis input and incoming damage, and drives everything else from a per-tick
 * update. Each player's unfinished work lives in a State kept in a concurrent map keyed by UUID.
 * execute, choose and held put countdowns, geysers, sharks and whirlpools into that State, and
 * tick() advances them and removes entries that are done or invalid. Hydration is stored in
 * PowerData's rage value and clamped to 0..1. tick() refills or drains it and uses it to size the
 * attack-damage modifier, then syncs it to clients only when its twentieth-step bucket changes.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.network.SyncRageS2C;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaItems;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Atlantean.
 *
 * <ul>
 *   <li><b>Trident Mastery</b> — lunge, or crouch to charge the next hit with a wave</li>
 *   <li><b>Aquatic Mobility</b> — leap out of the water, or crouch to toggle the slip</li>
 *   <li><b>Marine Telepathy</b> — spectral sharks, or crouch for sonar</li>
 *   <li><b>Seven Seas</b> — wheel of Maelstrom / Sovereign's Decree</li>
 *   <li><b>Hydrokinesis</b> — held water stream, or crouch for a geyser</li>
 * </ul>
 */
public final class Atlantean {

    /** Gamma wheel id opened by Seven Seas. */
    public static final int WHEEL = 3;
    /** Toggle slot that runs the hydrokinesis stream while held. */
    public static final int STREAM_SLOT = 1;
    /**
     * Key of a persistent-NBT string list on each mob, holding the UUIDs of players whose sonar
     * calmed it. sonar writes the list and pacified reads it.
     */
    private static final String PEACE = "GalririaAtlanteanPeace";

    private Atlantean() {}

    /** In-flight work per player. */
    private static final class State {
        /**
         * Crouched Trident Mastery sets this, tick() counts it down, and incoming() zeroes it as
         * soon as a direct hit spends it.
         */
        int wave;                                   // hydrokinetic swell charge, ticks left
        /**
         * Crouched Aquatic Mobility flips this between 0 and 200. While it is positive, tick()
         * clears fall distance and applies the out-of-water speed modifier.
         */
        int slip;                                   // Aquatic Mobility: slip ticks left
        /**
         * choose() option 1 sets this. While it is positive, hydration is held full and fire
         * damage is not doubled.
         */
        int decree;                                 // Sovereign's Decree ticks left
        /**
         * The third element starts at 300 and tick() decrements it before checking anything else.
         * An entry is dropped when the dolphin or its target is gone or the count reaches zero.
         */
        final List<int[]> sharks = new ArrayList<>();       // dolphin entity id, target id, ticks left
        final List<Geyser> geysers = new ArrayList<>();     // pending geyser launches
        final List<Whirl> whirls = new ArrayList<>();       // active Maelstrom whirlpools
    }

    /** A column of water launching a marked mob into the air. */
    private record Geyser(int target, long at) {}
    /** A Maelstrom whirlpool: dimension, centre and end tick. */
    private record Whirl(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> level,
                         Vec3 at, long until) {}
    /**
     * Only clear() and forget() remove entries. The read-only queries decree, slipping and
     * incoming use get() so they never create a State for a player who has none.
     */
    private static final Map<UUID, State> STATES = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Lazily creates the State on first use. Every path that needs to add work goes through here.
     */
    private static State of(Player player) {
        return STATES.computeIfAbsent(player.getUUID(), k -> new State());
    }
    /**
     * Hydration has no field of its own; it reuses the rage value of this attachment.
     */
    private static PowerData data(ServerPlayer player) {
        return player.getData(GalririaAttachments.POWER.get());
    }

    /** Hydration, 0..1, carried by the rage bar. */
    public static float hydration(ServerPlayer player) {
        // Returns the same number that the client shows as the rage bar.
        return data(player).getRage();
    }
    /**
     * Adds by and clamps to 0..1. For example, 0.3 with by = -0.5 gives -0.2, which is stored as
     * 0.
     */
    private static void hydrate(ServerPlayer player, float by) {
        PowerData data = data(player);
        data.setRage(Math.max(0f, Math.min(1f, data.getRage() + by)));
    }
    /**
     * Accepts either the vanilla trident or the mod's trident in the main hand. lunge uses this to
     * pick 14 or 9 base damage.
     */
    private static boolean holdsTrident(Player player) {
        net.minecraft.world.item.ItemStack held = player.getMainHandItem();
        return held.is(net.minecraft.world.item.Items.TRIDENT)
                || held.is(GalririaItems.ATLANTEAN_TRIDENT.get());
    }
    /**
     * Passing true to displayClientMessage shows the translated line in the action bar rather than
     * in chat.
     */
    private static void say(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key), true);
    }
    /**
     * Returns false for players with no State, so other code can call it for any player.
     */
    public static boolean decree(Player player) {
        State s = STATES.get(player.getUUID());
        return s != null && s.decree > 0;
    }
    /** Whether Aquatic Mobility's slip is active. */
    public static boolean slipping(Player player) {
        State s = STATES.get(player.getUUID());
        return s != null && s.slip > 0;
    }

    /**
     * These four abilities are tapped and go through execute. Hydrokinesis is left out because
     * held() handles it.
     */
    public static boolean owns(PowerAbility ability) {
        return ability == PowerAbility.TRIDENT_MASTERY
                || ability == PowerAbility.AQUATIC_MOBILITY
                || ability == PowerAbility.MARINE_TELEPATHY
                || ability == PowerAbility.SEVEN_SEAS;
    }

    /** Hydrokinesis is held rather than tapped. */
    public static boolean ownsHeld(PowerAbility ability) {
        return ability == PowerAbility.HYDROKINESIS;
    }

    /**
     * A crouch at the moment of the press selects each ability's alternate action. The method
     * returns false on every path, and each branch starts its own cooldown only when the action
     * actually ran.
     */
    public static boolean execute(ServerPlayer player, PowerAbility ability) {
        State s = of(player);
        boolean crouch = player.isShiftKeyDown();
        switch (ability) {
            case TRIDENT_MASTERY -> {
                if (crouch) {
                    // Hydrokinetic swell — the next direct hit lands with a wave
                    s.wave = 200;
                    say(player, "power.galriria.atlantean.wave");
                    Fantastic.sound(player, SoundEvents.TRIDENT_RIPTIDE_1.value(), 1.0f, 1.2f);
                    PowerManager.startCooldown(player, ability, 60);
                } else {
                    // The lunge — dash with the trident, faster and harder in the water
                    lunge(player);
                    PowerManager.startCooldown(player, ability, 40);
                }
            }
            case AQUATIC_MOBILITY -> {
                if (crouch) {
                    // Toggle the slip
                    s.slip = s.slip > 0 ? 0 : 200;
                    say(player, s.slip > 0
                            ? "power.galriria.atlantean.slip_on"
                            : "power.galriria.atlantean.slip_off");
                } else if (player.isInWater()) {
                    // The leap — the deep throws you and catches you
                    Fantastic.fling(player, new Vec3(player.getLookAngle().x * 0.4, 2.8,
                            player.getLookAngle().z * 0.4));
                    // Applied right after the launch, which has an upward component of 2.8 and a
                    // horizontal push of 0.4 along the look direction.
                    PowerManager.graceFall(player, 200);
                    player.serverLevel().sendParticles(ParticleTypes.SPLASH,
                            player.getX(), player.getY() + 1.0, player.getZ(),
                            120, 0.6, 0.6, 0.6, 0.4);
                    player.serverLevel().sendParticles(ParticleTypes.BUBBLE_COLUMN_UP,
                            player.getX(), player.getY(), player.getZ(),
                            80, 0.4, 1.0, 0.4, 0.3);
                    ActionFx.send(player, ActionFx.FL_LAUNCH, 16, 1);
                    Fantastic.sound(player, SoundEvents.TRIDENT_RIPTIDE_3.value(), 1.6f, 0.9f);
                    PowerManager.startCooldown(player, ability, 60);
                } else {
                    // No cooldown is started here, so the player can try again once in water.
                    say(player, "power.galriria.atlantean.not_in_water");
                }
            }
            case MARINE_TELEPATHY -> {
                if (crouch) {
                    // Sonar always costs its cooldown, even if nothing was calmed.
                    sonar(player);
                    PowerManager.startCooldown(player, ability, 200);
                } else if (predators(player, s)) {
                    PowerManager.startCooldown(player, ability, 400);
                }
            }
            // Nothing else happens and no cooldown starts here. The pick arrives later through
            // choose(), which applies the cooldown.
            case SEVEN_SEAS -> GalririaNetwork.openGammaWheel(player, WHEEL);
            default -> {}
        }
        // The result carries no information, because every path returns false.
        return false;
    }

    /** Seven Seas — the option picked on the wheel. */
    public static void choose(ServerPlayer player, int option) {
        // The pick arrives separately from the wheel opening, so the power and the Seven Seas
        // cooldown are checked again here.
        if (!PowerManager.hasPower(player, Power.ATLANTEAN)
                || PowerManager.onCooldown(player, PowerAbility.SEVEN_SEAS)) {
            return;
        }
        State s = of(player);
        // Only options 0 and 1 do anything. Any other value falls through with no cost.
        if (option == 0) {
            // MAELSTROM — half the hydration buys a whirlpool eight blocks ahead
            if (hydration(player) < 0.5f) {
                say(player, "power.galriria.atlantean.dry");
                return;
            }
            hydrate(player, -0.5f);
            // The look vector is flattened to the horizontal plane before scaling to 8 blocks, so
            // pitch does not move the whirlpool up or down. Looking straight up or down leaves no
            // horizontal part, and the centre then lands at the player.
            Vec3 at = player.position().add(player.getLookAngle().multiply(1, 0, 1)
                    .normalize().scale(8.0));
            // The dimension is stored because tick() discards the whirlpool if the player is in
            // another dimension. The end time is 300 game ticks from now.
            s.whirls.add(new Whirl(player.level().dimension(), at,
                    player.level().getGameTime() + 300));
            ActionFx.send(player, ActionFx.ATL_SPIN, 30);
            Fantastic.sound(player, SoundEvents.CONDUIT_ACTIVATE, 2.0f, 0.6f);
            say(player, "power.galriria.atlantean.maelstrom");
            PowerManager.startCooldown(player, PowerAbility.SEVEN_SEAS, 400);
        } else if (option == 1) {
            // SOVEREIGN'S DECREE — strength, resistance and the sea wherever you stand
            s.decree = 600;
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 600, 2, false, true, true));
            player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 600, 2, false, true, true));
            ActionFx.send(player, ActionFx.ATL_CROWN, 30);
            Fantastic.sound(player, SoundEvents.BEACON_ACTIVATE, 1.6f, 1.2f);
            Fantastic.sound(player, SoundEvents.ARMOR_EQUIP_GOLD.value(), 1.6f, 0.8f);
            say(player, "power.galriria.atlantean.decree");
            // This cooldown is three times Maelstrom's 400.
            PowerManager.startCooldown(player, PowerAbility.SEVEN_SEAS, 1200);
        }
    }

    /** Hydrokinesis held: crouch-press raises a geyser under the target; otherwise the key runs the stream. */
    public static void held(ServerPlayer player, PowerData data, int slot, boolean down) {
        State s = of(player);
        // Only a crouched press makes a geyser. Every other press, and every release, goes to the
        // toggle branch, so releasing always clears the stream.
        if (down && player.isShiftKeyDown()) {
            // Water launches from the ground under the target
            if (data.getCooldown(slot) > 0) return;
            LivingEntity target = Fantastic.target(player, 24.0);
            if (target == null) return;
            // The geyser fires 20 game ticks later. Until then tick() shows bubbles under the
            // target, which are cleared if the target dies first.
            s.geysers.add(new Geyser(target.getId(), player.level().getGameTime() + 20));
            ActionFx.send(player, ActionFx.ATL_RAISE, 24);
            Fantastic.sound(player, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 1.6f, 0.6f);
            PowerManager.startCooldown(player, PowerAbility.HYDROKINESIS, 100);
        } else {
            // tick() reads this toggle under Power.ATLANTEAN.id() and STREAM_SLOT to run the
            // stream. The sync pushes the change to the client.
            data.setToggle(slot, down);
            PowerManager.sync(player);
        }
    }

    /** Trident lunge: a short dash strike with the trident; in the water — the wave carries you. */
    private static void lunge(ServerPlayer player) {
        // Sweeps forward in 0.5-block steps, up to 24 blocks in water and 8 on land. It stops at
        // the first step where the player's box would collide, and the player ends up at the last
        // free step.
        net.minecraft.server.level.ServerLevel level = player.serverLevel();
        boolean wet = player.isInWater();
        double reach = wet ? 24.0 : 8.0;
        Vec3 look = player.getLookAngle();
        Vec3 from = player.position();
        Vec3 to = from;
        java.util.Set<Integer> hit = new java.util.HashSet<>();
        // The damage is the base times the water multiplier. For example, a trident in water gives
        // 14 × 1.5 = 21, and an empty hand on land gives 9.
        float damage = (holdsTrident(player) ? 14f : 9f) * (wet ? 1.5f : 1f);
        for (double d = 0.5; d <= reach; d += 0.5) {
            Vec3 at = from.add(look.scale(d));
            // The loop breaks before to is updated, so to stays at the last clear point. If the
            // very first step collides, to equals from and the player does not move.
            if (!level.noCollision(player, player.getBoundingBox().move(at.subtract(from)))) {
                break;
            }
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().move(at.subtract(from)).inflate(0.8),
                    e -> e != player && e.isAlive())) {
                // Boxes from neighbouring steps overlap, so this set makes each entity take the
                // hit only once per lunge.
                if (hit.add(e.getId())) {
                    e.hurt(player.damageSources().playerAttack(player), damage);
                    Fantastic.shove(e, at, 1.4, 0.3);
                }
            }
            to = at;
        }
        // Steps f by 0.04, which draws about 25 puffs along the travelled path.
        for (double f = 0; f <= 1.0; f += 0.04) {
            Vec3 p = from.lerp(to, f);
            level.sendParticles(wet ? ParticleTypes.BUBBLE : ParticleTypes.SPLASH,
                    p.x, p.y + 1.0, p.z, 3, 0.15, 0.15, 0.15, 0.05);
        }
        player.teleportTo(to.x, to.y, to.z);
        Fantastic.fling(player, look.scale(wet ? 1.6 : 0.8));
        // Resetting fall distance here stops the teleport and fling from counting as a fall.
        player.fallDistance = 0;
        ActionFx.send(player, ActionFx.KR_DASH, 12);
        Fantastic.sound(player, wet ? SoundEvents.TRIDENT_RIPTIDE_3.value()
                : SoundEvents.TRIDENT_RIPTIDE_1.value(), 1.4f, 1.0f);
    }

    /** Marine Telepathy: call three spectral sharks to hunt the target. */
    private static boolean predators(ServerPlayer player, State s) {
        // If nothing is in sight within 32 blocks, the method falls back to the last mob the
        // player hurt, but only while that mob is still alive.
        LivingEntity target = Fantastic.target(player, 32.0);
        if (target == null && player.getLastHurtMob() != null
                && player.getLastHurtMob().isAlive()) {
            target = player.getLastHurtMob();
        }
        if (target == null) {
            say(player, "power.galriria.atlantean.no_target");
            return false;
        }
        ServerLevel level = player.serverLevel();
        // Spawns three dolphins 120 degrees apart on a circle of radius 2 around the player. For
        // example, i = 0 puts one 2 blocks along +X.
        for (int i = 0; i < 3; i++) {
            Dolphin dolphin = EntityType.DOLPHIN.create(level);
            // A failed create skips that dolphin, but the method still reports success and the
            // cooldown still applies.
            if (dolphin == null) continue;
            double a = i * Math.PI * 2 / 3;
            dolphin.moveTo(player.getX() + Math.cos(a) * 2, player.getY() + 1.0,
                    player.getZ() + Math.sin(a) * 2, player.getYRot(), 0f);
            dolphin.setNoGravity(true);
            dolphin.setInvulnerable(true);
            dolphin.setCustomName(Component.translatable("entity.galriria.spectral_shark"));
            dolphin.addEffect(new MobEffectInstance(MobEffects.GLOWING, 300, 0, false, false));
            dolphin.getPersistentData().putBoolean("GalririaSpectral", true);
            level.addFreshEntity(dolphin);
            // The 300 here matches the 300-tick Glowing effect. tick() steers the dolphin and
            // removes it when this count reaches zero.
            s.sharks.add(new int[]{dolphin.getId(), target.getId(), 300});
            level.sendParticles(ParticleTypes.SPLASH, dolphin.getX(), dolphin.getY(), dolphin.getZ(),
                    30, 0.4, 0.4, 0.4, 0.2);
        }
        ActionFx.send(player, ActionFx.ATL_SONAR, 16);
        Fantastic.sound(player, SoundEvents.DOLPHIN_AMBIENT_WATER, 2.0f, 0.6f);
        return true;
    }

    /** Crouch: pacify every aquatic creature within 50 blocks, make the hostile ones glow. */
    private static void sonar(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        int calmed = 0;
        // inflate(50) makes a box reaching 50 blocks past the player's box on each axis, not a
        // sphere.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(50.0),
                e -> e != player && e.isAlive())) {
            if (aquatic(e)) {
                // getList returns a new empty list when the tag is missing. Writing it back with
                // put below is what attaches it to the mob.
                net.minecraft.nbt.ListTag list = e.getPersistentData()
                        .getList(PEACE, net.minecraft.nbt.Tag.TAG_STRING);
                String me = player.getUUID().toString();
                boolean has = false;
                for (int i = 0; i < list.size(); i++) {
                    // Checks every entry for this player's UUID so the list never gets duplicates
                    // when sonar is used again.
                    has |= list.getString(i).equals(me);
                }
                if (!has) {
                    list.add(net.minecraft.nbt.StringTag.valueOf(me));
                    e.getPersistentData().put(PEACE, list);
                }
                // Aggro is dropped only when the mob was targeting this player, not anyone else.
                if (e instanceof net.minecraft.world.entity.Mob mob && mob.getTarget() == player) {
                    mob.setTarget(null);
                }
                // Mobs that were already calmed count again, so the message reports every aquatic
                // mob found in range.
                calmed++;
            } else if (e instanceof Enemy) {
                e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, false));
            }
        }
        // Places 40 points at 9-degree steps on a radius-3 ring at chest height.
        for (int i = 0; i < 40; i++) {
            double a = i * Math.PI * 2 / 40;
            level.sendParticles(ParticleTypes.NAUTILUS, player.getX() + Math.cos(a) * 3,
                    player.getY() + 1.2, player.getZ() + Math.sin(a) * 3,
                    2, Math.cos(a), 0, Math.sin(a), 0.6);
        }
        ActionFx.send(player, ActionFx.ATL_SONAR, 20);
        Fantastic.sound(player, SoundEvents.CONDUIT_AMBIENT_SHORT, 2.0f, 0.8f);
        Fantastic.sound(player, SoundEvents.ELDER_GUARDIAN_AMBIENT, 0.6f, 1.6f);
        player.displayClientMessage(Component.translatable(
                "power.galriria.atlantean.sonar", calmed), true);
    }

    /**
     * These four type checks decide which mobs sonar calms. Every other Enemy only glows.
     */
    private static boolean aquatic(Entity e) {
        return e instanceof net.minecraft.world.entity.animal.WaterAnimal
                || e instanceof net.minecraft.world.entity.animal.AbstractFish
                || e instanceof net.minecraft.world.entity.monster.Guardian
                || e instanceof net.minecraft.world.entity.monster.Drowned;
    }

    // ---- Marine Telepathy's peace ----

    /** Whether {@code player} has the aquatic peace calmed on {@code mob}. */
    public static boolean pacified(Entity mob, Player player) {
        // A mob with no tag gives an empty list and therefore false.
        net.minecraft.nbt.ListTag list = mob.getPersistentData()
                .getList(PEACE, net.minecraft.nbt.Tag.TAG_STRING);
        String me = player.getUUID().toString();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(me)) {
                return true;
            }
        }
        return false;
    }

    // ---- Passive attribute modifiers ----

    private static final ResourceLocation M_ATK = id("atlantean/strength");
    private static final ResourceLocation M_MINE = id("atlantean/submerged_mining");
    private static final ResourceLocation M_SPEED = id("atlantean/slipstream");

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("galriria", path);
    }

    /**
     * Amounts below 1e-4 remove the modifier. Any other amount is re-added only if it differs from
     * the current one by more than 1e-4, so calling this every tick with a steady value does
     * nothing. Transient modifiers are not saved with the player.
     */
    private static void set(ServerPlayer player, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute,
                            ResourceLocation id, double amount,
                            net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation op) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        net.minecraft.world.entity.ai.attributes.AttributeModifier had = instance.getModifier(id);
        if (Math.abs(amount) < 1.0e-4) {
            if (had != null) instance.removeModifier(id);
            return;
        }
        if (had == null || Math.abs(had.amount() - amount) > 1.0e-4) {
            instance.removeModifier(id);
            instance.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, amount, op));
        }
    }

    /** Clears the Atlantean's transient attribute edits and in-flight work. */
    public static void clear(ServerPlayer player) {
        // Dropping the State ends every countdown and forgets pending geysers, sharks and
        // whirlpools. The three set calls with 0.0 then remove the modifiers.
        STATES.remove(player.getUUID());
        set(player, Attributes.ATTACK_DAMAGE, M_ATK, 0.0, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.SUBMERGED_MINING_SPEED, M_MINE, 0.0,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.MOVEMENT_SPEED, M_SPEED, 0.0,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /** Per-tick upkeep: hydration, passives and the abilities in flight. */
    public static void tick(ServerPlayer player) {
        State s = of(player);
        ServerLevel level = player.serverLevel();
        PowerData data = data(player);
        long now = level.getGameTime();
        // Rain counts as water here, but the speed modifier and the slip particles check isInWater
        // only.
        boolean wet = player.isInWaterOrRain();

        // Hydration. In the water, in the rain or under Sovereign's Decree it is full;
        // otherwise it drains, quickly in the Nether or a desert.
        if (wet || s.decree > 0) {
            data.setRage(1f);
        } else if (s.slip > 0) {
            // Aquatic Mobility lets him move without water — but body still drinks during slip
            hydrate(player, -0.01f);
        } else if (level.dimension() == net.minecraft.world.level.Level.NETHER
                        || level.getBiome(player.blockPosition()).is(net.neoforged.neoforge.common.Tags.Biomes.IS_DESERT)) {
                // The Nether and deserts both drain hydration rapidly.
                hydrate(player, -0.004f);
        } else {
                hydrate(player, -0.0005f);
        }
        // This is read after the update above, so everything below uses this tick's hydration.
        float h = data.getRage();

        // Physiology — every second, not every tick
        if (player.tickCount % 20 == 0) {
            // The Atlantean breathes water
            player.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 60, 0, false, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.DOLPHINS_GRACE, 60, 0, false, false, true));
            // The penalties apply only at exactly zero, which the clamp in hydrate can reach.
            if (h <= 0) {
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0, false, true, true));
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, false, true, true));
            }
        }

        // Kinetic strength — hydration sharpens the strike; dried out, there is no bonus.
        set(player, Attributes.ATTACK_DAMAGE, M_ATK, h > 0 ? 6.0 + 6.0 * h : 0.0,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.SUBMERGED_MINING_SPEED, M_MINE, 1.5,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
        // Aquatic Mobility's slip speeds you up out of the water
        set(player, Attributes.MOVEMENT_SPEED, M_SPEED,
                (s.slip > 0 && !player.isInWater()) ? 0.9 : 0.0,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

        // Hydrokinetic swell gathers at the hand while it waits for a hit
        if (s.wave > 0) {
            s.wave--;
            // Particles appear every third tick, which keeps the charge visible without a burst
            // every tick.
            if (player.tickCount % 3 == 0) {
                Vec3 hand = player.position().add(0, 1.0, 0)
                        .add(player.getLookAngle().scale(0.5));
                level.sendParticles(ParticleTypes.DRIPPING_WATER, hand.x, hand.y, hand.z,
                        2, 0.15, 0.15, 0.15, 0.0);
                level.sendParticles(ParticleTypes.BUBBLE_POP, hand.x, hand.y, hand.z,
                        1, 0.1, 0.1, 0.1, 0.0);
            }
        }
        // Aquatic Mobility's slip — no fall damage while it lasts
        if (s.slip > 0) {
            s.slip--;
            // Fall distance is cleared every tick the slip lasts, so landing during the slip deals
            // no fall damage.
            player.fallDistance = 0;
            if (!player.isInWater()) {
                level.sendParticles(ParticleTypes.SPLASH, player.getX(), player.getY() + 0.05,
                        player.getZ(), 8, 0.4, 0.02, 0.4, 0.1);
                level.sendParticles(ParticleTypes.FALLING_WATER, player.getX(),
                        player.getY() + 0.2, player.getZ(), 3, 0.3, 0.1, 0.3, 0.0);
            }
            // This fires only when the count reaches zero by running out, never after a manual
            // toggle-off.
            if (s.slip == 0) say(player, "power.galriria.atlantean.slip_off");
        }
        // Sovereign's Decree counting down
        if (s.decree > 0) {
            s.decree--;
            if (player.tickCount % 5 == 0) {
                ActionFx.send(player, ActionFx.ATL_DECREE, 12);
            }
        }

        // Hydrokinesis held — the stream runs while the key does
        if (data.toggleFor(Power.ATLANTEAN.id(), STREAM_SLOT)
                && data.getPower().orElse(null) == Power.ATLANTEAN) {
            stream(player);
        }

        // Geysers — water under a marked foot, then a launch
        Iterator<Geyser> it = s.geysers.iterator();
        while (it.hasNext()) {
            Geyser g = it.next();
            Entity e = level.getEntity(g.target());
            // Targets that are gone, unloaded or dead are dropped without a launch.
            if (!(e instanceof LivingEntity target) || !target.isAlive()) {
                it.remove();
                continue;
            }
            if (now < g.at()) {
                level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, target.getX(), target.getY(),
                        target.getZ(), 6, 0.4, 0.1, 0.4, 0.05);
                continue;
            }
            // At or after the due time, the target takes 6 damage, is flung upward with a velocity
            // of 2, and the entry is removed.
            target.hurt(player.damageSources().playerAttack(player), 6.0f);
            Fantastic.fling(target, new Vec3(0, 2.0, 0));
            for (int y = 0; y < 12; y++) {
                level.sendParticles(ParticleTypes.SPLASH, target.getX(), target.getY() + y,
                        target.getZ(), 20, 0.5, 0.3, 0.5, 0.2);
                level.sendParticles(ParticleTypes.FALLING_WATER, target.getX(), target.getY() + y,
                        target.getZ(), 8, 0.6, 0.3, 0.6, 0.0);
            }
            level.sendParticles(ParticleTypes.CLOUD, target.getX(), target.getY(),
                    target.getZ(), 30, 0.8, 0.2, 0.8, 0.1);
            Fantastic.sound(player, SoundEvents.GENERIC_SPLASH, 2.0f, 0.6f);
            it.remove();
        }

        // Spectral sharks — three, for fifteen seconds, chasing their target
        Iterator<int[]> it1 = s.sharks.iterator();
        while (it1.hasNext()) {
            int[] sh = it1.next();
            Entity d = level.getEntity(sh[0]);
            Entity mark = level.getEntity(sh[1]);
            // The decrement sits inside the condition. It runs whenever the dolphin still exists,
            // before the target is checked, and it is skipped only when the dolphin is gone, in
            // which case the entry is removed anyway.
            if (!(d instanceof Dolphin dolphin) || --sh[2] <= 0
                    || !(mark instanceof LivingEntity target) || !target.isAlive()) {
                if (d != null) {
                    level.sendParticles(ParticleTypes.SPLASH, d.getX(), d.getY(), d.getZ(),
                            30, 0.4, 0.4, 0.4, 0.2);
                    d.discard();
                }
                it1.remove();
                continue;
            }
            // Refilling air each tick keeps the dolphin from suffocating while it flies out of
            // water.
            dolphin.setAirSupply(dolphin.getMaxAirSupply());
            Vec3 to = target.getBoundingBox().getCenter().subtract(dolphin.position());
            double far = to.length();
            // Speed grows with distance and is capped. For example, 3 blocks gives 0.2 + 0.3 =
            // 0.5, and 6 or more blocks gives 0.8.
            dolphin.setDeltaMovement(to.normalize().scale(Math.min(0.8, 0.2 + far * 0.1)));
            dolphin.lookAt(target, 360, 360);
            // Marking the dolphin sends the new velocity to clients on this tick.
            dolphin.hurtMarked = true;
            // A bite needs the dolphin within 2 blocks and the count on a multiple of 15, so each
            // shark bites at most once every 15 ticks. Clearing the invulnerable time lets a bite
            // land even right after other damage.
            if (far < 2.0 && sh[2] % 15 == 0) {
                target.invulnerableTime = 0;
                target.hurt(player.damageSources().playerAttack(player), 6.0f);
                dolphin.playSound(SoundEvents.DOLPHIN_ATTACK, 1.0f, 0.8f);
            }
            if (sh[2] % 3 == 0) {
                level.sendParticles(ParticleTypes.BUBBLE, dolphin.getX(), dolphin.getY(),
                        dolphin.getZ(), 3, 0.2, 0.2, 0.2, 0.0);
            }
        }

        // Whirlpools — a spiral current pulling mobs and items in
        Iterator<Whirl> it2 = s.whirls.iterator();
        while (it2.hasNext()) {
            Whirl w = it2.next();
            // A whirlpool is also dropped for good if the owner is in another dimension on any
            // tick, even if they come back before it would end.
            if (now > w.until() || w.level() != level.dimension()) {
                it2.remove();
                continue;
            }
            Vec3 c = w.at();
            double spin = now * 0.35;
            // The surface churns: rings of current and foam
            for (int i = 0; i < 24; i++) {
                // Six ring positions repeat four times. Radius runs from 1 out to about 6.83
                // blocks and height from 0.2 up to about 1.87.
                double ring = (i % 6) / 6.0;
                double r = 1.0 + ring * 7.0;
                // The term 1.5 - ring makes inner rings turn faster than outer ones.
                double a = spin * (1.5 - ring) + i * 0.9;
                level.sendParticles(i % 2 == 0 ? ParticleTypes.SPLASH : ParticleTypes.BUBBLE,
                        c.x + Math.cos(a) * r, c.y + 0.2 + ring * 2.0,
                        c.z + Math.sin(a) * r, 1, 0.0, 0.0, 0.0, 0.0);
            }
            // Pull — inward and around, then down near the centre
            for (Entity e : level.getEntities(player,
                    new net.minecraft.world.phys.AABB(c, c).inflate(8, 4, 8),
                    e -> e.isAlive() && (e instanceof LivingEntity || e instanceof net.minecraft.world.entity.item.ItemEntity))) {
                Vec3 off = e.position().subtract(c);
                // The 0.6 floor keeps an entity near the centre from getting an extreme value.
                // Below 1.5 blocks it is also pulled downward.
                double far = Math.max(0.6, Math.sqrt(off.x * off.x + off.z * off.z));
                Vec3 in = new Vec3(-off.x, 0, -off.z).normalize().scale(0.12);
                Vec3 round = new Vec3(-off.z, 0, off.x).normalize().scale(0.18);
                // Damping the old velocity by 0.8 and then adding the inward 0.12 and sideways
                // 0.18 produces the spiral instead of a straight pull.
                e.setDeltaMovement(e.getDeltaMovement().scale(0.8).add(in).add(round)
                        .add(0, far < 1.5 ? -0.08 : 0.0, 0));
                e.hurtMarked = true;
                // Living entities take 3 drowning damage every 10 game ticks, and their
                // invulnerable time is cleared so each pulse lands.
                if (e instanceof LivingEntity living && now % 10 == 0) {
                    living.invulnerableTime = 0;
                    living.hurt(player.damageSources().drown(), 3.0f);
                }
            }
        }

        // Sync the rage bar only when its 0..20 bucket changes
        int bucket = Math.round(data.getRage() * 20f);
        if (bucket != data.getRageBucket()) {
            data.setRageBucket(bucket);
            GalririaNetwork.broadcastRage(player, new SyncRageS2C(player.getId(), data.getRage()));
        }

    }

    /** Hydrokinesis — a stream along the line of sight pushing and hurting what it hits. */
    private static void stream(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // The far end of the stream is the point that Fantastic.sight returns for 18 blocks.
        Vec3 end = Fantastic.sight(player, 18.0).getLocation();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(eye, end).inflate(1.2),
                e -> e != player && e.isAlive())) {
            // The box query is only a coarse filter. Testing the segment against each inflated box
            // keeps the effect to entities on the line itself.
            if (e.getBoundingBox().inflate(0.6).clip(eye, end).isPresent()) {
                // Anyone in the stream is pushed along the look direction with a slight lift and
                // has fire put out, every tick.
                e.setDeltaMovement(e.getDeltaMovement().add(look.scale(0.55)).add(0, 0.05, 0));
                e.hurtMarked = true;
                e.clearFire();
                // A hit of 2 damage lands every 6 ticks, with invulnerable time cleared so it
                // always applies.
                if (player.tickCount % 6 == 0) {
                    e.invulnerableTime = 0;
                    e.hurt(player.damageSources().playerAttack(player), 2.0f);
                }
            }
        }
        if (player.tickCount % 2 == 0) {
            level.sendParticles(ParticleTypes.SPLASH, end.x, end.y, end.z,
                    8, 0.3, 0.3, 0.3, 0.2);
        }
        if (player.tickCount % 8 == 0) {
            Fantastic.sound(player, SoundEvents.WATER_AMBIENT, 1.0f, 1.6f);
        }
    }

    /** Lightning ×3 on the soaked, the swell on a direct hit, and double fire damage on the Atlantean. */
    public static void incoming(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        net.minecraft.world.damagesource.DamageSource source = event.getSource();
        if (event.getEntity().hasEffect(com.galriria.supesmod.registry.GalririaMobEffects.SOAKED)
                && source.is(net.minecraft.tags.DamageTypeTags.IS_LIGHTNING)) {
            event.setAmount(event.getAmount() * 3.0f);
        }
        // A charged swell empties into the next direct hit and soaks the target.
        if (source.getEntity() instanceof ServerPlayer attacker
                && source.getDirectEntity() == attacker && attacker != event.getEntity()) {
            State s = STATES.get(attacker.getUUID());
            if (s != null && s.wave > 0) {
                // The charge is cleared before the effects, so one swell adds damage to only one
                // hit.
                s.wave = 0;
                net.minecraft.world.entity.LivingEntity hit = event.getEntity();
                event.setAmount(event.getAmount() + 12.0f);
                hit.clearFire();
                hit.addEffect(new MobEffectInstance(
                        com.galriria.supesmod.registry.GalririaMobEffects.SOAKED, 300, 0));
                Fantastic.shove(hit, attacker.position(), 1.6, 0.4);
                attacker.serverLevel().sendParticles(ParticleTypes.SPLASH, hit.getX(),
                        hit.getY() + hit.getBbHeight() * 0.5, hit.getZ(), 60, 0.4, 0.4, 0.4, 0.4);
                Fantastic.sound(attacker, SoundEvents.GENERIC_SPLASH, 1.6f, 0.8f);
            }
        }
        // The checks above apply to any target. Only the fire rule below depends on the victim
        // being an Atlantean.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !PowerManager.hasPower(player, Power.ATLANTEAN)) {
            return;
        }
        // The Decree cancels the fire weakness. Outside it, for example, 4 fire damage becomes 8.
        if (source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) && !decree(player)) {
            event.setAmount(event.getAmount() * 2.0f);
        }
    }

    /** Awakens the power underwater in a deep ocean below Y 30, using up the held item. */
    public static boolean awaken(ServerPlayer player, net.minecraft.world.InteractionHand hand) {
        ServerLevel level = player.serverLevel();
        // Refuses anyone who already holds a primary power, without using up the item.
        if (PowerManager.hasPrimary(player)) {
            say(player, "power.galriria.atlantean.has_power");
            return false;
        }
        // All three conditions must hold: a deep-ocean biome, Y below 30 and head underwater. If
        // any one fails, the item is kept.
        if (!level.getBiome(player.blockPosition()).is(net.minecraft.tags.BiomeTags.IS_DEEP_OCEAN)
                || player.getY() >= 30 || !player.isUnderWater()) {
            say(player, "power.galriria.atlantean.wrong_place");
            return false;
        }
        player.getItemInHand(hand).shrink(1);
        // Bubbles rise the whole water column, a visual lightning bolt strikes the surface
        net.minecraft.core.BlockPos surface = player.blockPosition();
        // Climbs while the block above is a source fluid, stopping at build height, to find the
        // top of the water column for the effects.
        while (surface.getY() < level.getMaxBuildHeight()
                && level.getFluidState(surface.above()).isSource()) {
            surface = surface.above();
        }
        for (int y = player.getBlockY(); y <= surface.getY(); y++) {
            level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, player.getX(), y, player.getZ(),
                    40, 1.2, 0.5, 1.2, 0.3);
        }
        net.minecraft.world.entity.LightningBolt bolt =
                net.minecraft.world.entity.EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(Vec3.atBottomCenterOf(surface.above()));
            // A visual-only bolt plays the strike without dealing damage or starting fires.
            bolt.setVisualOnly(true);
            level.addFreshEntity(bolt);
        }
        level.sendParticles(ParticleTypes.NAUTILUS, player.getX(), player.getY() + 1.0,
                player.getZ(), 200, 1.5, 1.5, 1.5, 0.5);
        Fantastic.sound(player, SoundEvents.CONDUIT_ACTIVATE, 2.0f, 0.6f);
        Fantastic.sound(player, SoundEvents.ELDER_GUARDIAN_CURSE, 0.8f, 1.4f);
        PowerManager.grant(player, Power.ATLANTEAN);
        // Hydration starts full right after the grant.
        data(player).setRage(1f);
        player.displayClientMessage(Component.translatable("power.galriria.atlantean.awakened"), false);
        return true;
    }

    public static void forget(ServerPlayer player) {
        // Removes the State and discards every spectral shark dolphin that is still found in the
        // player's current level.
        State s = STATES.remove(player.getUUID());
        if (s != null) {
            for (int[] sh : s.sharks) {
                Entity d = player.serverLevel().getEntity(sh[0]);
                if (d != null) d.discard();
            }
        }
    }
}
