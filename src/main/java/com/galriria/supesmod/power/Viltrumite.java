package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.network.SyncRageS2C;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Viltrumite, in a pure and a hybrid variant.
 *
 * Both variants age passively: each in-game day since the last one counted adds a
 * day, capped at {@link #MAX_AGE}, and stats and abilities scale with it
 * ({@link #grown}). The pure variant hits harder than the hybrid at every age and
 * shrugs off whole classes of damage; the hybrid runs on Adrenaline and Bloodlust.
 */
public final class Viltrumite {

  public static final String PURE = "pure";
  public static final String HYBRID = "hybrid";

  /** Days from a boy to a hunting Viltrumite. */
  public static final int MAX_AGE = 100;

  /** Length of Bloodlust in ticks. */
  public static final int BLOODLUST_TICKS = 600;

  private Viltrumite() {}

  /** Pure: precision strikes, flight, grip and sonic clap. */
  public static final List<PowerAbility> PURE_KIT = List.of(
      PowerAbility.SURGICAL_STRIKE, PowerAbility.CONQUERORS_FLIGHT, PowerAbility.IRON_GRIP,
      PowerAbility.SONIC_CLAP);

  /** Hybrid: the brawler's kit, fed by Adrenaline. */
  public static final List<PowerAbility> HYBRID_KIT = List.of(
      PowerAbility.BRAWLERS_COMBO, PowerAbility.INTERCEPTION_DASH, PowerAbility.SECOND_WIND,
      PowerAbility.KINETIC_CLAP, PowerAbility.BLOODLUSTED);

  /**
   * A null variant is never hybrid.
   */
  public static boolean hybrid(String variant) { return HYBRID.equals(variant); }

  public static List<PowerAbility> abilities(String variant) {
    // Any variant other than hybrid, including none, gets the pure kit.
    return hybrid(variant) ? HYBRID_KIT : PURE_KIT;
  }

  // --- Per-player runtime state ---

  /** A blow-by-blow flurry on one enemy being pummelled. */
  private static final class Combo {
    int target;
    int left;
    int clock;
  }

  /** Per-player runtime state of the running abilities. */
  private static final class State {
    Combo combo;

    /** Victim's id while gripped, 0 when free. */
    int grip;

    int gripTicks;

    /** Diving for Conqueror's Flight. */
    boolean dropping;

    /** Victim's id while tackled, 0 when free. */
    int tackled;
    Vec3 tackleDir = Vec3.ZERO;
    int tackleTicks;

    /** Ticks of Bloodlust left; 0 when spent or unused. */
    int bloodlust;

    /** Last time this player struck or was struck. */
    long lastFight;

    /** Game time of the last landed hit. */
    long lastHit;

    /** Consecutive landed hits inside the combo window. */
    int streak;

    /** Ids thrown by the tectonic clap, slowed once they land. */
    final List<Integer> stomped = new ArrayList<>();
    /** Ids whose bones were snapped, mapped to the tick the breaks heal. */
    final Map<Integer, Long> snapped = new ConcurrentHashMap<>();
  }

  private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

  /** Players currently held still; value is the game time the hold ends. */
  private static final Map<UUID, Long> SILENCED = new ConcurrentHashMap<>();

  private static State of(Player player) {
    return STATES.computeIfAbsent(player.getUUID(), id -> new State());
  }

  private static PowerData data(ServerPlayer player) {
    return player.getData(GalririaAttachments.POWER.get());
  }

  private static boolean isHybrid(ServerPlayer player) {
    // A missing variant counts as pure.
    return hybrid(data(player).getVariant().orElse(""));
  }

  /** Age fraction: 0.0 = a fresh Birthright, 1.0 = the full Viltrumite. */
  public static float grown(Player player) {
    int age = player.getData(GalririaAttachments.VILTRUMITE_AGE.get());
    // Clamped to 0 to 1, so an age of 50 reads as 0.5.
    return Math.max(0f, Math.min(1f, age / (float) MAX_AGE));
  }

  /** True while a Viltrumite has this player held by the throat. */
  public static boolean silenced(ServerPlayer player) {
    Long until = SILENCED.get(player.getUUID());
    if (until == null) return false;
    // An expired hold is removed lazily, the first time it is checked.
    if (player.level().getGameTime() >= until) {
      SILENCED.remove(player.getUUID());
      return false;
    }
    return true;
  }

  /** The hybrid's Adrenaline, kept in the shared Rage bar, 0 to 1. */
  private static float adrenaline(ServerPlayer player) {
    return data(player).getRage();
  }

  private static void addAdrenaline(ServerPlayer player, float by) {
    PowerData d = data(player);
    // The bar always stays between 0 and 1.
    d.setRage(Math.max(0f, Math.min(1f, d.getRage() + by)));
  }

  private static boolean spend(ServerPlayer player, float cost) {
    if (adrenaline(player) < cost) {
      player.displayClientMessage(
          Component.translatable("power.galriria.viltrumite.no_adrenaline"), true);
      return false;
    }
    addAdrenaline(player, -cost);
    return true;
  }

  public static boolean owns(PowerAbility ability) {
    return PURE_KIT.contains(ability) || HYBRID_KIT.contains(ability);
  }

  // --- Abilities ---

  public static boolean execute(ServerPlayer player, PowerAbility ability) {
    State s = of(player);
    boolean crouch = player.isShiftKeyDown();
    switch (ability) {
      case SURGICAL_STRIKE -> {
        if (crouch ? execution(player) : surgical(player)) {
          PowerManager.startCooldown(player, ability, crouch ? 60 : 20);
        }
      }
      case CONQUERORS_FLIGHT -> {
        if (crouch) {
          if (player.onGround()) {
            break; // no dive from the ground, no cooldown
          }
          s.dropping = true;
          ActionFx.send(player, ActionFx.KR_DASH, 20);
          Fantastic.sound(player, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1.6f, 0.5f);
          PowerManager.startCooldown(player, ability, 100);
          break;
        }
        dash(player, 20, true);
        PowerManager.startCooldown(player, ability, 40);
      }
      case IRON_GRIP -> {
        if (crouch ? boneSnap(player, s) : grip(player, s)) {
          PowerManager.startCooldown(player, ability, crouch ? 200 : 160);
        }
      }
      case SONIC_CLAP -> {
        if (crouch) {
          tectonic(player, s);
          PowerManager.startCooldown(player, ability, 120);
          break;
        }
        clap(player, 20, 3.0, 25, true);
        PowerManager.startCooldown(player, ability, 100);
      }
      case BRAWLERS_COMBO -> {
        if (crouch ? uppercut(player) : combo(player, s)) {
          PowerManager.startCooldown(player, ability, crouch ? 60 : 30);
        }
      }
      case INTERCEPTION_DASH -> {
        // Crouching tackles the foe ahead; otherwise he steps in to guard.
        if (crouch) {
          if (!tackle(player, s)) {
            break; // no foe ahead — the dash is not spent
          }
          PowerManager.startCooldown(player, ability, 120);
          break;
        }
        intercept(player);
        PowerManager.startCooldown(player, ability, 40);
      }
      case SECOND_WIND -> {
        if (crouch) {
          if (!spend(player, 0.5f)) {
            break;
          }
          player.heal(10f);
          player.serverLevel().sendParticles(ParticleTypes.HEART,
              player.getX(), player.getY() + 1.8, player.getZ(),
              6, 0.4, 0.3, 0.4, 0);
          Fantastic.sound(player, SoundEvents.PLAYER_LEVELUP, 0.8f, 0.6f);
          PowerManager.startCooldown(player, ability, 100);
          break;
        }
        if (!spend(player, 0.25f)) {
          break;
        }
        // The effects are copied first so removing one does not disturb the loop over them.
        for (MobEffectInstance effect : new ArrayList<>(player.getActiveEffects())) {
          if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
            player.removeEffect(effect.getEffect());
          }
        }
        player.clearFire();
        player.setTicksFrozen(0);
        Fantastic.sound(player, SoundEvents.PLAYER_BREATH, 1.0f, 0.8f);
        PowerManager.startCooldown(player, ability, 40);
      }
      case KINETIC_CLAP -> {
        if (crouch) {
          groundPound(player);
          PowerManager.startCooldown(player, ability, 60);
          break;
        }
        clap(player, 10, 1.8, 360, false);
        PowerManager.startCooldown(player, ability, 80);
      }
      // Bloodlust sets no cooldown here; endBloodlust starts it when the rage ends.
      case BLOODLUSTED -> bloodlust(player, s);
      default -> { }
    }
    PowerManager.sync(player);
    // Always returns false. Each branch starts its own cooldown, and branches that find no target
    // start none.
    return false;
  }

  private static float attack(ServerPlayer player) {
    return (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
  }

  /** Surgical Strike: a two-part hit, the second half dealt as magic right after the first. */
  private static boolean surgical(ServerPlayer player) {
    LivingEntity target = Fantastic.target(player, 4.5);
    if (target == null) {
      return false;
    }
    player.swing(InteractionHand.MAIN_HAND, true);
    float total = attack(player) * 1.5f + 4f;
    target.hurt(player.damageSources().playerAttack(player), total * 0.5f);
    // Reset the invulnerability frames so the second half lands too.
    target.invulnerableTime = 0;
    target.hurt(player.damageSources().indirectMagic(player, player), total * 0.5f);
    player.serverLevel().sendParticles(ParticleTypes.CRIT, target.getX(),
        target.getY() + target.getBbHeight() * 0.6, target.getZ(),
        14, 0.2, 0.2, 0.2, 0.3);
    Fantastic.sound(player, SoundEvents.PLAYER_ATTACK_CRIT, 1.2f, 0.8f);
    return true;
  }

  /** Execution finisher: lethal below 30% health, otherwise a heavy hit. */
  private static boolean execution(ServerPlayer player) {
    LivingEntity target = Fantastic.target(player, 4.5);
    if (target == null) {
      return false;
    }
    player.swing(InteractionHand.MAIN_HAND, true);
    ActionFx.send(player, ActionFx.KR_SLAM, 10);
    if (target.getHealth() < target.getMaxHealth() * 0.3f) {
      // Below 30%: no second act.
      target.invulnerableTime = 0;
      // If the maximal hit still leaves the target alive, it is killed outright below.
      target.hurt(player.damageSources().playerAttack(player), Float.MAX_VALUE);
      if (target.isAlive()) {
        target.setHealth(0);
        target.die(player.damageSources().playerAttack(player));
      }
      Fantastic.sound(player, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.4f, 0.5f);
    } else {
      target.hurt(player.damageSources().playerAttack(player), attack(player) * 1.2f);
    }
    player.serverLevel().sendParticles(ParticleTypes.DAMAGE_INDICATOR, target.getX(),
        target.getY() + target.getBbHeight() * 0.85, target.getZ(),
        10, 0.2, 0.1, 0.2, 0.2);
    return true;
  }

  /**
   * Dash along the look direction, striking everything passed. With wreck on and
   * the destruction rule allowing it, blocks softer than obsidian give way.
   */
  private static void dash(ServerPlayer player, double reach, boolean wreck) {
    ServerLevel level = player.serverLevel();
    Vec3 look = player.getLookAngle();
    Vec3 from = player.position();
    Vec3 to = from;
    boolean destroy = wreck && GalririaRules.allows(GalririaRules.Destruction.IMPACTS, level);
    Set<Integer> struck = new HashSet<>();
    loop:
    for (double d = 0.5; d <= reach; d += 0.5) {
      Vec3 at = from.add(look.scale(d));
      AABB box = player.getBoundingBox().move(at.subtract(from));
      BlockPos lo = BlockPos.containing(box.minX, box.minY, box.minZ);
      // Shaving 1e-4 off the max corner keeps a box that ends exactly on a block boundary from
      // also taking in the next block.
      BlockPos hi = BlockPos.containing(box.maxX - 1e-4, box.maxY - 1e-4, box.maxZ - 1e-4);
      for (BlockPos p : BlockPos.betweenClosed(lo, hi)) {
        BlockState state = level.getBlockState(p);
        if (state.getCollisionShape(level, p).isEmpty()) {
          continue;
        }
        float hardness = state.getDestroySpeed(level, p);
        // Only blocks softer than obsidian give way. Unbreakable blocks, with negative hardness,
        // and blocks holding a block entity always stop the dash.
        boolean breakable = destroy && hardness >= 0f
            && hardness < Blocks.OBSIDIAN.defaultBlockState().getDestroySpeed(level, p)
            && !state.hasBlockEntity();
        if (breakable) {
          level.destroyBlock(p, false, player);
          continue; // the wall gave; keep flying
        }
        break loop;
      }
      for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
          box.inflate(0.6), e -> e != player && e.isAlive())) {
        // The set makes sure each entity is struck only once per dash, even though consecutive
        // boxes overlap.
        if (struck.add(e.getId())) {
          e.hurt(player.damageSources().playerAttack(player), attack(player) + 6f);
          Fantastic.shove(e, at, 1.8, 0.5);
        }
      }
      to = at;
    }
    player.teleportTo(to.x, to.y, to.z);
    player.fallDistance = 0f;
    Fantastic.fling(player, look.scale(0.8));
    for (double f = 0; f <= 1.0; f += 0.05) {
      Vec3 p = from.lerp(to, f);
      level.sendParticles(ParticleTypes.CLOUD, p.x, p.y + 1.0, p.z, 1, 0.1, 0.1, 0.1, 0.01);
    }
    ActionFx.send(player, ActionFx.KR_DASH, 12);
    Fantastic.sound(player, SoundEvents.WARDEN_SONIC_BOOM, 1.0f, 1.5f);
  }

  /**
   * One tick of Conqueror's Flight: pin the vessel to a dive, dust in his wake,
   * and on landing a blast and a crater that both widen with age.
   */
  private static void tickDrop(ServerPlayer player, State s, ServerLevel level) {
    if (!s.dropping) {
      return;
    }
    // The velocity is fixed every tick. hurtMarked makes the server push it to the client.
    player.setDeltaMovement(0, -3.5, 0);
    player.hurtMarked = true;
    player.fallDistance = 0f;
    if (player.tickCount % 2 == 0) {
      level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 1.0,
          player.getZ(), 3, 0.2, 0.4, 0.2, 0.02);
      ActionFx.send(player, ActionFx.KR_DASH, 6);
    }
    BlockPos under = BlockPos.containing(player.getX(), player.getY() - 0.4, player.getZ());
    // Reaching the bottom of the world or water also ends the dive, so a dive over the void or a
    // lake still resolves.
    boolean landed = player.onGround()
        || !level.getBlockState(under).getCollisionShape(level, under).isEmpty()
        || player.getY() <= level.getMinBuildHeight() + 1
        || player.isInWater();
    if (!landed) {
      return;
    }
    s.dropping = false;
    float f = grown(player);
    double radius = 4 + 8 * f;
    float damage = 10 + 40 * f;
    Vec3 at = player.position();
    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
        player.getBoundingBox().inflate(radius), e -> e != player && e.isAlive())) {
      double far = e.position().distanceTo(at);
      if (far > radius) {
        continue;
      }
      // Damage falls off linearly to 40% at the edge of the blast. At full age (radius 12, damage
      // 50), a foe 6 blocks away takes 35.
      e.hurt(player.damageSources().playerAttack(player), (float) (damage * (1.0 - far / radius * 0.6)));
      Fantastic.shove(e, at, 1.5 + f, 0.6);
    }
    // The crater, when the destruction rule allows it.
    if (GalririaRules.allows(GalririaRules.Destruction.IMPACTS, level)) {
      // The crater radius grows from 2 to 5 with age. Only blocks at or below his feet level are
      // cleared, inside the sphere check.
      int crater = Math.round(2 + 3 * f);
      BlockPos c = player.blockPosition().below();
      for (BlockPos p : BlockPos.betweenClosed(
          c.offset(-crater, -crater, -crater), c.offset(crater, 0, crater))) {
        if (p.distSqr(c) > crater * crater) {
          continue;
        }
        BlockState state = level.getBlockState(p);
        float hardness = state.getDestroySpeed(level, p);
        // Negative hardness marks unbreakable blocks. Blocks with a block entity are never
        // cleared.
        if (!state.isAir() && hardness >= 0f && hardness < 50f && !state.hasBlockEntity()) {
          level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        }
      }
    }
    BlockState ground = level.getBlockState(under);
    if (!ground.isAir()) {
      level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
          at.x, at.y + 0.2, at.z, 200, radius * 0.4, 0.3, radius * 0.4, 0.2);
    }
    level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, at.x, at.y + 0.5, at.z,
        1, 0, 0, 0, 0);
    ActionFx.send(player, ActionFx.KR_SLAM, 12);
    Fantastic.sound(player, SoundEvents.GENERIC_EXPLODE.value(), 2.5f, 0.6f);
  }

  /** Iron Grip: hold the foe in front of him for 4 seconds, crushing it every second. */
  private static boolean grip(ServerPlayer player, State s) {
    LivingEntity target = Fantastic.target(player, 5.0);
    if (target == null) {
      return false;
    }
    s.grip = target.getId();
    s.gripTicks = 20 * 4;
    long until = player.level().getGameTime() + 20 * 4;
    if (target instanceof ServerPlayer held) {
      // A held player is silenced for as long as the grip lasts.
      SILENCED.put(held.getUUID(), until);
      held.displayClientMessage(Component.translatable("power.galriria.viltrumite.silenced"), true);
    }
    // Freeze the target until the grip ends.
    target.setData(GalririaAttachments.FROZEN_UNTIL.get(), until);
    Fantastic.sound(player, SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.6f);
    return true;
  }

  /** Holds the gripped foe at arm's length until the hold ends. */
  private static void tickGrip(ServerPlayer player, State s, ServerLevel level) {
    if (s.grip == 0) {
      return;
    }
    Entity e = level.getEntity(s.grip);
    // The counter is decremented before the checks. Starting from 80, squeezes land at 60, 40 and
    // 20, and the grip ends at 0.
    if (!(e instanceof LivingEntity held) || !held.isAlive() || --s.gripTicks <= 0) {
      s.grip = 0;
      return;
    }
    // The victim is held 1.6 blocks ahead of his eyes and lowered by most of its own height.
    Vec3 at = player.getEyePosition().add(player.getLookAngle().scale(1.6))
        .add(0, -held.getBbHeight() * 0.85, 0);
    held.teleportTo(at.x, at.y, at.z);
    held.setDeltaMovement(Vec3.ZERO);
    held.fallDistance = 0f;
    held.hurtMarked = true;
    if (held instanceof Mob mob) {
      mob.setTarget(null); // the grip interrupts the mob
      mob.getNavigation().stop();
    }
    if (s.gripTicks % 20 == 0) {
      held.invulnerableTime = 0; // the squeeze always lands
      held.hurt(player.damageSources().playerAttack(player), 2f + attack(player) * 0.15f);
    }
    if (s.gripTicks % 6 == 0) {
      ActionFx.send(player, ActionFx.KR_DASH, 10);
    }
  }

  private static final ResourceLocation SNAPPED =
      ResourceLocation.fromNamespaceAndPath("galriria", "bone_snap");

  /** Wither tenderizer: the target's max health rots away 10% for a minute. */
  private static boolean boneSnap(ServerPlayer player, State s) {
    LivingEntity target = Fantastic.target(player, 3.5);
    if (target == null) {
      return false;
    }
    player.swing(InteractionHand.MAIN_HAND, true);
    target.hurt(player.damageSources().wither(), 8f + attack(player) * 0.6f);
    target.addEffect(new MobEffectInstance(MobEffects.WITHER, 20 * 10, 2));
    AttributeInstance health = target.getAttribute(Attributes.MAX_HEALTH);
    // The cut to max health is applied only once per target, so repeated snaps neither stack it
    // nor push back the heal time.
    if (health != null && health.getModifier(SNAPPED) == null) {
      // ADD_MULTIPLIED_TOTAL at -0.10 leaves 90% of max health.
      health.addTransientModifier(new AttributeModifier(SNAPPED, -0.10,
          AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
      // Lowering max health does not by itself lower current health, so it is clamped here.
      if (target.getHealth() > target.getMaxHealth()) {
        target.setHealth(target.getMaxHealth());
      }
      s.snapped.put(target.getId(), player.level().getGameTime() + 20 * 60);
    }
    Fantastic.sound(player, SoundEvents.SKELETON_HURT, 1.4f, 0.5f);
    Fantastic.sound(player, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.6f);
    return true;
  }

  /**
   * Sonic clap. Focused, it hits a narrow cone ahead; otherwise a ring all around.
   * Projectiles caught in it are destroyed; the living are thrown, hurt, slowed
   * and confused.
   */
  private static void clap(ServerPlayer player, double reach, double push, double coneDeg, boolean focused) {
    ServerLevel level = player.serverLevel();
    Vec3 eye = player.getEyePosition();
    Vec3 look = player.getLookAngle();
    // Focused, the threshold is cos(25°) ≈ 0.906, meaning at most 25° off his look. The clamp to
    // 180 lets a value of 360 admit every direction.
    double cone = Math.cos(Math.toRadians(Math.min(180, coneDeg)));
    for (Entity e : level.getEntities(player, player.getBoundingBox().inflate(reach),
        e -> e.isAlive())) {
      Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
      double far = to.length();
      if (far > reach) {
        continue;
      }
      // Entities almost exactly at his eye skip the cone test, which avoids dividing by zero.
      if (focused && far > 0.001 && to.scale(1 / far).dot(look) < cone) {
        continue; // outside the cone
      }
      if (e instanceof Projectile) {
        level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY(), e.getZ(),
            4, 0.1, 0.1, 0.1, 0.02);
        e.discard();
        continue;
      }
      if (e instanceof LivingEntity living) {
        // Focused, everything is thrown straight along his look; otherwise it is thrown away from
        // him, with his look as the fallback when it sits at his eye.
        Vec3 away = focused ? look : to.lengthSqr() < 1e-4 ? look : to.normalize();
        Fantastic.fling(living, new Vec3(away.x * push, 0.45, away.z * push));
        living.hurt(player.damageSources().playerAttack(player), focused ? 6f : 4f);
        living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20 * 5, 1));
        living.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 20 * 7, 0));
      }
    }
    // Focused, eight booms mark the line out to 17.6 blocks. Unfocused, this loop does nothing and
    // the ring below is drawn instead.
    for (int i = 1; i <= (focused ? 8 : 0); i++) {
      Vec3 p = eye.add(look.scale(i * 2.2));
      level.sendParticles(ParticleTypes.SONIC_BOOM, p.x, p.y, p.z, 1, 0, 0, 0, 0);
    }
    if (!focused) {
      for (int i = 0; i < 20; i++) {
        double a = Math.PI * 2 * i / 20;
        level.sendParticles(ParticleTypes.SONIC_BOOM,
            player.getX() + Math.cos(a) * 3, player.getY() + 1.2,
            player.getZ() + Math.sin(a) * 3, 1, 0, 0, 0, 0);
      }
    }
    ActionFx.send(player, ActionFx.KR_CLAP, 12);
    Fantastic.sound(player, SoundEvents.WARDEN_SONIC_BOOM, 1.6f, focused ? 1.1f : 0.8f);
  }

  /**
   * Tectonic clap: a shockwave runs 18 blocks forward along the ground, hurting
   * and launching grounded foes in its widening path; they are slowed once they land.
   */
  private static void tectonic(ServerPlayer player, State s) {
    ServerLevel level = player.serverLevel();
    Vec3 look = player.getLookAngle();
    Vec3 flat = new Vec3(look.x, 0, look.z);
    // Looking straight up or down leaves no horizontal direction, so +Z is used instead.
    flat = flat.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : flat.normalize();
    Vec3 side = new Vec3(-flat.z, 0, flat.x);
    Vec3 from = player.position();
    double length = 18;
    // The wave travels instantly along the ground: forward of him, within a
    // width that grows with distance.
    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
        player.getBoundingBox().inflate(length, 4, length),
        e -> e != player && e.isAlive() && e.onGround())) {
      Vec3 rel = e.position().subtract(from);
      double ahead = rel.dot(flat);
      // The wave's half-width is 3 blocks at his feet and widens to 6.6 at 18 blocks ahead.
      if (ahead < 0 || ahead > length || Math.abs(rel.dot(side)) > 3 + ahead * 0.2) {
        continue;
      }
      e.hurt(player.damageSources().playerAttack(player), 6f);
      Fantastic.fling(e, new Vec3(flat.x * 0.4, 1.2, flat.z * 0.4));
      s.stomped.add(e.getId());
    }
    // Dust along the wave's path.
    for (double d = 1; d <= length; d += 1) {
      Vec3 p = from.add(flat.scale(d));
      BlockState ground = level.getBlockState(BlockPos.containing(p).below());
      if (!ground.isAir()) {
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
            p.x, p.y + 0.3, p.z, 20, 1 + d * 0.1, 0.4, 1 + d * 0.1, 0.25);
      }
    }
    ActionFx.send(player, ActionFx.KR_SLAM, 12);
    Fantastic.sound(player, SoundEvents.GENERIC_EXPLODE.value(), 1.6f, 0.5f);
  }

  /** Brawler's Combo: 3 rapid strikes in quick succession, the last hits hard. */
  private static boolean combo(ServerPlayer player, State s) {
    LivingEntity target = Fantastic.target(player, 4.5);
    if (target == null) {
      return false;
    }
    s.combo = new Combo();
    s.combo.target = target.getId();
    s.combo.left = 3;
    // A clock of 0 means the first strike lands on the next tick.
    s.combo.clock = 0;
    return true; // the strikes land from tickCombo
  }

  /** One strike per beat; the tempo quickens as his Adrenaline rises. */
  private static void tickCombo(ServerPlayer player, State s, ServerLevel level) {
    if (s.combo == null) {
      return;
    }
    if (--s.combo.clock > 0) {
      return;
    }
    Entity e = level.getEntity(s.combo.target);
    if (!(e instanceof LivingEntity target) || !target.isAlive()
        || target.distanceToSqr(player) > 36) {
      s.combo = null;
      return;
    }
    // Beat length shrinks with Adrenaline (5 → 2 ticks).
    s.combo.clock = Math.max(1, Math.round(5f - 3.5f * adrenaline(player)));
    // Strikes land as left goes 2, 1, 0, and the one at 0 is the heavy finisher.
    boolean last = --s.combo.left <= 0;
    target.invulnerableTime = 0; // the flurry never wastes a strike
    // Hands alternate main, off, main across the three strikes.
    player.swing(s.combo.left % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND, true);
    target.hurt(player.damageSources().playerAttack(player), attack(player) * (last ? 0.9f : 0.6f));
    Fantastic.shove(target, player.position(), last ? 1.2 : 0.2, last ? 0.3 : 0.05);
    Fantastic.sound(player, SoundEvents.PLAYER_ATTACK_STRONG, 0.9f, 0.9f + s.combo.left * 0.1f);
    if (last) {
      s.combo = null;
    }
  }

  /**
   * Rage Uppercut: flings the target skyward; below half health he hits twice
   * as hard and launches higher.
   */
  private static boolean uppercut(ServerPlayer player) {
    LivingEntity target = Fantastic.target(player, 4.5);
    if (target == null) {
      return false;
    }
    // Whether he is desperate depends on his own health, not the target's.
    boolean desperate = player.getHealth() < player.getMaxHealth() * 0.5f;
    player.swing(InteractionHand.MAIN_HAND, true);
    target.hurt(player.damageSources().playerAttack(player),
        attack(player) * 1.5f * (desperate ? 2f : 1f));
    // Reliable skyward launch — always knocks up, even on a full-hp target.
    Fantastic.fling(target, new Vec3(0, desperate ? 2.0 : 1.4, 0));
    ActionFx.send(player, ActionFx.KR_SLAM, 8);
    Fantastic.sound(player, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.4f, desperate ? 0.6f : 0.9f);
    return true;
  }

  /**
   * Interception Dash: step in front of the foe nearest the spot he looks at and
   * knock it away; with no foe there, a plain dash that breaks nothing.
   */
  private static boolean intercept(ServerPlayer player) {
    ServerLevel level = player.serverLevel();
    BlockHitResult sight = Fantastic.sight(player, 32);
    Vec3 guard = sight.getLocation();

    // The threat nearest the guarded spot is who he steps in front of.
    LivingEntity threat = null;
    // 64 is 8 blocks squared, so foes in the corners of the search box are ignored.
    double nearest = 64;
    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
        new AABB(guard, guard).inflate(8), e -> e != player && e.isAlive())) {
      double far = e.distanceToSqr(guard);
      if (far < nearest) {
        nearest = far;
        threat = e;
      }
    }

    if (threat == null) {
      // Nothing to guard: the plain combat step.
      dash(player, 14, false);
      return true;
    }

    Vec3 away = threat.position().subtract(guard);
    away = new Vec3(away.x, 0, away.z);
    away = away.lengthSqr() < 1e-4
        ? player.getLookAngle().multiply(1, 0, 1).normalize() : away.normalize();
    // He lands 1.2 blocks in front of the threat, on the side of the guarded spot.
    Vec3 stand = threat.position().subtract(away.scale(1.2));

    Vec3 from = player.position();
    player.teleportTo(stand.x, stand.y, stand.z);
    player.fallDistance = 0f;
    // He cuts the threat as he lands — the guard becomes a counter.
    threat.hurt(player.damageSources().playerAttack(player), attack(player));
    Fantastic.fling(threat, new Vec3(away.x * 2.5, 0.5, away.z * 2.5));
    for (double f = 0; f <= 1.0; f += 0.05) {
      Vec3 p = from.lerp(stand, f);
      level.sendParticles(ParticleTypes.CLOUD, p.x, p.y + 1.0, p.z, 1, 0.1, 0.1, 0.1, 0.01);
    }
    ActionFx.send(player, ActionFx.KR_DASH, 10);
    Fantastic.sound(player, SoundEvents.PLAYER_ATTACK_KNOCKBACK, 1.4f, 0.8f);
    return true;
  }

  /**
   * Crouch tackle: grabs the foe ahead and carries it forward for up to 30 ticks,
   * smashing it into the first wall in the way. Returns false when nothing is ahead.
   */
  private static boolean tackle(ServerPlayer player, State s) {
    LivingEntity target = Fantastic.target(player, 6.0);
    if (target == null) {
      return false;
    }
    Vec3 look = player.getLookAngle();
    Vec3 flat = new Vec3(look.x, 0, look.z);
    s.tackled = target.getId();
    s.tackleDir = flat.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : flat.normalize();
    s.tackleTicks = 30;
    Fantastic.sound(player, SoundEvents.PLAYER_ATTACK_STRONG, 1.2f, 0.6f);
    return true;
  }

  /**
   * Drives the tackle: each tick the foe is carried 1.6 blocks along the tackle;
   * if that step would hit a wall, the foe takes the crash and the tackle ends.
   */
  private static void tickTackle(ServerPlayer player, State s, ServerLevel level) {
    if (s.tackled == 0) {
      return;
    }
    Entity e = level.getEntity(s.tackled);
    // The counter is decremented first, so a tackle gets at most 29 carry steps.
    if (!(e instanceof LivingEntity target) || !target.isAlive() || --s.tackleTicks <= 0) {
      s.tackled = 0;
      return;
    }
    Vec3 step = s.tackleDir.scale(1.6);
    Vec3 next = target.position().add(step);
    // The step is tested against the target's moved box, so the crash happens before the target is
    // teleported into the wall.
    boolean wall = !level.noCollision(target, target.getBoundingBox().move(step));
    if (wall) {
      // The smash: flying into the wall is the damage.
      target.invulnerableTime = 0;
      target.hurt(player.damageSources().flyIntoWall(), 16f + attack(player) * 0.5f);
      level.sendParticles(ParticleTypes.EXPLOSION, target.getX(),
          target.getY() + 1.0, target.getZ(), 3, 0.3, 0.3, 0.3, 0);
      ActionFx.send(player, ActionFx.KR_SLAM, 10);
      Fantastic.sound(player, SoundEvents.GENERIC_EXPLODE.value(), 1.4f, 0.9f);
      s.tackled = 0;
      return;
    }
    target.teleportTo(next.x, next.y, next.z);
    target.setDeltaMovement(Vec3.ZERO);
    target.fallDistance = 0f;
    target.hurtMarked = true;
    // He runs WITH the carry — a step behind it, never through it.
    Vec3 behind = next.subtract(s.tackleDir.scale(1.1));
    player.teleportTo(behind.x, behind.y, behind.z);
    player.fallDistance = 0f;
    if (s.tackleTicks % 3 == 0) {
      ActionFx.send(player, ActionFx.KR_DASH, 6);
      level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 1.0,
          player.getZ(), 2, 0.2, 0.3, 0.2, 0.01);
    }
  }

  /** A short, ugly ground pound: hurts and shoves everything close around him. */
  private static void groundPound(ServerPlayer player) {
    ServerLevel level = player.serverLevel();
    Vec3 here = player.position();
    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
        player.getBoundingBox().inflate(6, 3, 6), e -> e != player && e.isAlive())) {
      e.hurt(player.damageSources().playerAttack(player), 6f);
      Fantastic.shove(e, here, 2.0, 0.5);
    }
    BlockState ground = level.getBlockState(player.blockPosition().below());
    if (!ground.isAir()) {
      level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
          here.x, here.y + 0.2, here.z, 80, 3, 0.2, 3, 0.15);
    }
    ActionFx.send(player, ActionFx.KR_SLAM, 12);
    Fantastic.sound(player, SoundEvents.GENERIC_EXPLODE.value(), 1.2f, 0.8f);
  }

  /** Bloodlust: with a full Adrenaline bar, attack damage and speed are tripled. */
  private static final ResourceLocation LUST_ATK =
      ResourceLocation.fromNamespaceAndPath("galriria", "bloodlust/attack");
  private static final ResourceLocation LUST_SPD =
      ResourceLocation.fromNamespaceAndPath("galriria", "bloodlust/speed");

  private static void bloodlust(ServerPlayer player, State s) {
    // A running Bloodlust is never restarted or extended.
    if (s.bloodlust > 0) {
      return;
    }
    // The small tolerance lets a bar that is full apart from float error still count.
    if (adrenaline(player) < 0.999f) {
      player.displayClientMessage(
          Component.translatable("power.galriria.viltrumite.not_full"), true);
      return;
    }
    s.bloodlust = BLOODLUST_TICKS;
    set(player, Attributes.ATTACK_DAMAGE, LUST_ATK, 2.0);
    set(player, Attributes.ATTACK_SPEED, LUST_SPD, 2.0);
    player.serverLevel().sendParticles(ParticleTypes.DAMAGE_INDICATOR,
        player.getX(), player.getY() + 1.0, player.getZ(), 30, 0.4, 0.8, 0.4, 0.2);
    Fantastic.sound(player, SoundEvents.RAVAGER_ROAR, 1.6f, 1.2f);
    player.displayClientMessage(Component.translatable("power.galriria.viltrumite.bloodlust"), true);
    ActionFx.send(player, ActionFx.KR_FLARE, 20);
  }

  /**
   * The rage burns out: the bar empties, he is slowed and weakened for 10 seconds,
   * and Bloodlust cools down for 30.
   */
  private static void endBloodlust(ServerPlayer player, State s) {
    s.bloodlust = 0;
    set(player, Attributes.ATTACK_DAMAGE, LUST_ATK, 0.0);
    set(player, Attributes.ATTACK_SPEED, LUST_SPD, 0.0);
    data(player).setRage(0f);
    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20 * 10, 1));
    player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 20 * 10, 1));
    PowerManager.startCooldown(player, PowerAbility.BLOODLUSTED, 30 * 20);
    Fantastic.sound(player, SoundEvents.PLAYER_BREATH, 1.2f, 0.6f);
  }

  // --- Age stat layer ---

  /**
   * Age modifiers: each grows from the variant's base share of its peak toward
   * the variant's cap (pure 0.3 to 1.0, hybrid 0.15 to 0.8); speed grows with
   * age alone.
   */
  private static final ResourceLocation V_ATK =
      ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/attack_damage");
  private static final ResourceLocation V_SPD =
      ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/movement_speed");
  private static final ResourceLocation V_HP =
      ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/max_health");
  private static final ResourceLocation V_TOUGH =
      ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/armor_toughness");
  private static final ResourceLocation V_ARMOR =
      ResourceLocation.fromNamespaceAndPath("galriria", "age_bonus/armor");

  /** Full-age peaks: attack, speed, health, toughness, armor. */
  private static final double[] PEAK = {19.0, 0.4, 60.0, 12.0, 20.0};

  private static void set(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id, double amount) {
    AttributeInstance instance = player.getAttribute(attribute);
    if (instance == null) {
      return;
    }
    AttributeModifier had = instance.getModifier(id);
    // An amount of zero means "no modifier". endBloodlust relies on this to strip the Bloodlust
    // modifiers.
    if (Math.abs(amount) < 1e-4) {
      if (had != null) {
        instance.removeModifier(id);
      }
      return;
    }
    // This runs every tick. It leaves an unchanged modifier alone instead of removing and
    // re-adding it.
    if (had != null && Math.abs(had.amount() - amount) <= 1e-4) {
      return;
    }
    instance.removeModifier(id);
    // Movement speed and both Bloodlust modifiers scale the total, so an amount of 2.0 triples it
    // and the speed peak of 0.4 gives ×1.4. Every other modifier adds its amount flat.
    AttributeModifier.Operation op = attribute == Attributes.MOVEMENT_SPEED
            || id.equals(LUST_ATK) || id.equals(LUST_SPD)
        ? AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL : AttributeModifier.Operation.ADD_VALUE;
    instance.addTransientModifier(new AttributeModifier(id, amount, op));
  }

  private static void applyStats(ServerPlayer player, boolean hybrid) {
    float f = grown(player); // 0 at the pod, 1 at a hundred days
    double base = hybrid ? 0.15 : 0.30;
    double cap = hybrid ? 0.80 : 1.00;
    // Worked values: pure at half age gives 0.30 + 0.70 × 0.5 = 0.65, so attack is 19 × 0.65 =
    // 12.35. A fresh hybrid gives 0.15, so attack is 2.85.
    double k = base + (cap - base) * f; // multiplier on the peaks
    set(player, Attributes.ATTACK_DAMAGE, V_ATK, PEAK[0] * k);
    set(player, Attributes.MOVEMENT_SPEED, V_SPD, PEAK[1] * f);
    set(player, Attributes.ARMOR_TOUGHNESS, V_TOUGH, PEAK[3] * k);
    set(player, Attributes.ARMOR, V_ARMOR, PEAK[4] * k);
    double hp = PEAK[2] * k;
    AttributeInstance health = player.getAttribute(Attributes.MAX_HEALTH);
    if (health != null) {
      AttributeModifier had = health.getModifier(V_HP);
      double current = had == null ? 0 : had.amount();
      if (hp < current) {
        // Shrinking bonus: keep enough of it to cover his current health.
        double without = health.getValue() - current;
        // A shrinking bonus may not drop below what his current health needs. Say the bonus was 30
        // on a base of 20 (max 50), he has 45 health and the new target is 20: without = 20, 45 -
        // 20 = 25, so the bonus becomes 25 and max health 45, which keeps his health from being
        // clipped.
        hp = Math.max(hp, Math.min(current, player.getHealth() - without));
      }
    }
    set(player, Attributes.MAX_HEALTH, V_HP, hp);
  }

  /** Strip every Viltrumite modifier. */
  public static void clearStats(ServerPlayer player) {
    // Every id is tried on every attribute, so no modifier is left behind wherever it was added.
    for (ResourceLocation id : new ResourceLocation[] {V_ATK, V_SPD, V_HP, V_TOUGH, V_ARMOR, LUST_ATK, LUST_SPD}) {
      for (Holder<Attribute> a : List.of(
          Attributes.ATTACK_DAMAGE, Attributes.MOVEMENT_SPEED,
          Attributes.MAX_HEALTH, Attributes.ARMOR_TOUGHNESS, Attributes.ARMOR,
          Attributes.ATTACK_SPEED)) {
        AttributeInstance instance = player.getAttribute(a);
        if (instance != null) {
          instance.removeModifier(id);
        }
      }
    }
  }

  // --- Per-tick state ---

  /**
   * Every Viltrumite's tick, whatever their variant: aging, age stats and
   * natural healing. The hybrid rides Adrenaline: it builds while he fights,
   * drains after ten quiet seconds, and Bloodlust holds it full until it ends.
   * Running abilities advance only while Viltrumite is the active power.
   */
  public static void tick(ServerPlayer player) {
    // Passive aging and every stat modifier tick whatever the active power —
    // the vessel grows into his bones whether or not he is calling on them yet.
    long day = player.level().getGameTime() / 24000L;
    long last = player.getData(GalririaAttachments.VILTRUMITE_LAST_DAY.get());
    // A stored day of 0 or less counts as first sight. While the world is still in day 0, the
    // value written is 0, so counting starts from the first day above zero.
    if (last <= 0) {
      player.setData(GalririaAttachments.VILTRUMITE_LAST_DAY.get(), day); // first sight
    } else if (day > last) {
      int age = Math.min(MAX_AGE,
          player.getData(GalririaAttachments.VILTRUMITE_AGE.get()) + (int) (day - last));
      player.setData(GalririaAttachments.VILTRUMITE_AGE.get(), age);
      player.setData(GalririaAttachments.VILTRUMITE_LAST_DAY.get(), day);
    }
    PowerData data = data(player);
    boolean hybrid = hybrid(data.getVariant().orElse(""));
    boolean active = data.getPower().orElse(null) == Power.VILTRUMITE;
    State s = of(player);
    ServerLevel level = player.serverLevel();
    long now = level.getGameTime();

    applyStats(player, hybrid);

    // He heals himself — and the young one slowest of all.
    float f = grown(player);
    if (player.getHealth() < player.getMaxHealth()) {
      // The heal interval shrinks with age: a fresh Viltrumite heals every 80 ticks, a full-grown
      // one every 20.
      int interval = Math.max(10, 80 - (int) (60 * f));
      if (hybrid && adrenaline(player) > 0.5f) {
        // High Adrenaline divides the interval by three, so 80 becomes 26 and 20 becomes 6.
        interval = Math.max(3, interval / 3); // war itself patches him
      }
      if (player.tickCount % interval == 0) {
        player.heal(1f);
      }
    }

    if (hybrid) {
      if (s.bloodlust > 0) {
        // Bloodlust holds the bar full until it ends.
        data.setRage(1f);
        if (--s.bloodlust <= 0) {
          endBloodlust(player, s);
        }
      } else if (now - s.lastFight < 20 * 5) {
        // At 0.002 a tick, the bar fills from empty in 500 ticks. From five to ten quiet seconds
        // the bar neither rises nor drains.
        addAdrenaline(player, 0.002f); // ~25s of brawling fills the bar
      } else if (now - s.lastFight > 20 * 10) {
        addAdrenaline(player, -0.002f); // after ten quiet seconds it drains
      }
      // Re-sync the client Rage bar only when it visibly moves: every 5% of
      // Adrenaline, or when Bloodlust starts or ends.
      int bucket = Math.round(data.getRage() * 20) + (s.bloodlust > 0 ? 100 : 0);
      if (bucket != data.getRageBucket()) {
        data.setRageBucket(bucket);
        GalririaNetwork.broadcastRage(player, new SyncRageS2C(player.getId(), data.getRage()));
      }
    }

    // Only the running abilities pause when another power is active. Aging, stats, healing,
    // Adrenaline and the stomp and snap bookkeeping below always run.
    if (active) {
      tickDrop(player, s, level); // Conqueror's Flight, mid-fall
      tickGrip(player, s, level);
      tickCombo(player, s, level);
      tickTackle(player, s, level);
    }

    // Foes thrown by the tectonic clap are slowed once they land.
    Iterator<Integer> it = s.stomped.iterator();
    while (it.hasNext()) {
      Entity e = level.getEntity(it.next());
      if (!(e instanceof LivingEntity living) || !living.isAlive()) {
        it.remove();
        continue;
      }
      // A fresh stomp leaves with upward motion, so the y check keeps the slow from firing on the
      // tick of the throw. An entry stays listed until it is slowed or gone.
      if (living.onGround() && living.getDeltaMovement().y <= 0 && living.tickCount % 2 == 0) {
        living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20 * 5, 2));
        it.remove();
      }
    }

    // Snapped bones mend after a minute.
    s.snapped.entrySet().removeIf(entry -> {
      // An entry is kept until its heal tick is reached.
      if (entry.getValue() > now) {
        return false;
      }
      Entity e = level.getEntity(entry.getKey());
      if (e instanceof LivingEntity living) {
        AttributeInstance health = living.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
          health.removeModifier(SNAPPED);
        }
      }
      return true;
    });
  }

  /**
   * Drops the runtime state and any hold on this player, so the next lookup starts fresh.
   */
  public static void forget(ServerPlayer player) {
    STATES.remove(player.getUUID());
    SILENCED.remove(player.getUUID());
  }

  // --- Damage ---

  /**
   * Hits the hybrid lands feed his Adrenaline, and in Bloodlust break a raised
   * shield. A Viltrumite taking damage resists more of it with age; the pure one
   * is immune to fire, falls, walls, drowning and freezing, and both ignore falls
   * and wall crashes mid-dive or mid-tackle. Being hit also feeds the hybrid's bar.
   */
  public static void incoming(LivingIncomingDamageEvent event) {
    DamageSource source = event.getSource();
    // Only hits the hybrid deals directly feed Adrenaline. The direct-entity check leaves out his
    // projectiles, and hitting himself does not count. This runs before the victim check, so it
    // applies whatever the victim is.
    if (source.getEntity() instanceof ServerPlayer attacker
        && attacker != event.getEntity()
        && source.getDirectEntity() == attacker
        && PowerManager.hasPower(attacker, Power.VILTRUMITE)
        && isHybrid(attacker)) {
      State as = of(attacker);
      long now = attacker.level().getGameTime();
      // The streak counts hits landed less than 60 ticks apart; a longer gap restarts it at 1. A
      // fifth quick hit adds 0.03 + 0.05 = 0.08, and later hits stay at that rate.
      as.streak = now - as.lastHit < 60 ? as.streak + 1 : 1;
      as.lastHit = now;
      as.lastFight = now;
      // Each hit adds more the longer the streak, up to five hits.
      addAdrenaline(attacker, 0.03f + 0.01f * Math.min(5, as.streak));
      // In Bloodlust the blow disables a raised shield.
      if (as.bloodlust > 0 && event.getEntity() instanceof Player victim && victim.isBlocking()) {
        // The shield is disabled for 100 ticks.
        victim.getCooldowns().addCooldown(Items.SHIELD, 100);
        victim.stopUsingItem();
        attacker.level().broadcastEntityEvent(victim, (byte) 30); // shield-break sound
      }
    }
    if (!(event.getEntity() instanceof ServerPlayer player)
        || !PowerManager.hasPower(player, Power.VILTRUMITE)) {
      return;
    }
    boolean hybrid = isHybrid(player);
    if (!hybrid) {
      // The pure path's flesh: fire, falls, walls, drowning and freezing cannot
      // touch it at all.
      if (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_FALL)
          || source.is(DamageTypes.FLY_INTO_WALL) || source.is(DamageTypes.IN_WALL)
          || source.is(DamageTypeTags.IS_DROWNING) || source.is(DamageTypeTags.IS_FREEZING)) {
        event.setCanceled(true);
        return;
      }
    }
    // Uses get rather than of so that being hurt never creates state. This check comes after the
    // pure immunities, so mid-dive and mid-tackle protection also covers the hybrid.
    State s = STATES.get(player.getUUID());
    if (s != null && (s.dropping || s.tackled != 0)
        && (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypes.FLY_INTO_WALL))) {
      // Neither his landing nor the wall he flies INTO is ever the end of him.
      event.setCanceled(true);
      return;
    }
    // Hide: resist more as he ages toward a hundred days, up to half.
    event.setAmount(event.getAmount() * (1.0f - 0.5f * grown(player)));
    if (hybrid) {
      // Being struck heats the bar too (capped at 0.15 a hit).
      State own = of(player);
      own.lastFight = player.level().getGameTime();
      // For example, 10 damage adds 0.12. Anything from 12.5 damage up adds the cap of 0.15.
      addAdrenaline(player, Math.min(0.15f, event.getAmount() * 0.012f));
    }
  }
}
