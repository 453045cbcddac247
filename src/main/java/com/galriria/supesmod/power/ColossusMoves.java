/*
 * Runs four combat moves and the passive defences of a steel-skinned player on the server. execute
 * checks whether the player is steeled and pinned, then picks a plain or crouching variant for
 * each move. Some variants act at once. Others store a timer in a per-player State that only
 * advances when tick is called for that player each server tick. tick also applies the passives
 * and lets magnetism pin the player, which freezes every pending timer. The static event hooks
 * work on any entity and read the same shared state map, so a shield set by execute changes how
 * incoming damage is split between players.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.client.ClientPowerState;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * The Colossus moves and the Steel Skin passives. Each move has a plain
 * and a crouching variant; moves only work while steeled.
 */
public final class ColossusMoves {

    // Slot indices.
    private static final int SLOT_BRAWL = 1;   // Heavy Brawler: hook / uppercut
    /**
     * Each slot index is the key passed to PowerData's cooldown getter and setter, so each move
     * keeps its own cooldown.
     */
    private static final int SLOT_SEISMIC = 2; // Seismic Impact: pound / fissure
    private static final int SLOT_VANGUARD = 3;// Vanguard: taunt / shield
    private static final int SLOT_CHARGE = 4;  // Kinetic Traversal: charge

    private ColossusMoves() {}

    /**
     * Per-player move state. An int field at -1 means that move is idle, a shieldUntil at or below
     * the current game time means no shield, and a pinnedBy of -1 means not held.
     */
    private static final class State {
        int hookTicks = -1;   // delayed hook timer
        int fissureStep = -1; // fissure line progress, one block every other tick
        Vec3 fissureFrom, fissureDir;
        int chargeTicks = -1; // active charge and its direction
        Vec3 chargeDir;
        long shieldUntil;     // Vanguard guardian mode
        int pinnedBy = -1;    // Magneto holder entity id
    }

    /**
     * Keyed by player UUID and filled lazily by of(). Only forget removes an entry, so a state
     * survives between ticks and between uses of a move.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Re-entrancy flag for incoming. It stops the damage handed to a guard from raising another
     * redirect while the first one is still being applied.
     */
    private static boolean redirecting;

    /**
     * Creates an empty, all-idle State the first time a player is seen, so callers never get null.
     */
    private static State of(Player p) {
        return STATES.computeIfAbsent(p.getUUID(), k -> new State());
    }

    private static PowerData data(ServerPlayer p) {
        return p.getData(GalririaAttachments.POWER.get());
    }

    /**
     * Any remaining cooldown above zero blocks the slot.
     */
    private static boolean cooling(ServerPlayer p, int slot) {
        return data(p).getCooldown(slot) > 0;
    }

    /**
     * Syncs right after setting the cooldown so the client's view of the cooldown matches the
     * server's.
     */
    private static void cool(ServerPlayer p, int slot, int ticks) {
        data(p).setCooldown(slot, ticks);
        PowerManager.sync(p);
    }

    private static void say(ServerPlayer p, String key) {
        p.displayClientMessage(Component.translatable(key), true);
    }

    /**
     * True for exactly the four abilities that execute's switch handles.
     */
    public static boolean owns(PowerAbility a) {
        return a == PowerAbility.HEAVY_BRAWLER || a == PowerAbility.SEISMIC_IMPACT
                || a == PowerAbility.VANGUARD || a == PowerAbility.KINETIC_TRAVERSAL;
    }

    /**
     * Unsteeled players get a message and no move. Pinned players are refused silently. The shift
     * key picks the variant. Every branch first returns on an active cooldown without resetting
     * it.
     */
    public static void execute(ServerPlayer p, PowerAbility a) {
        if (!SteelSkin.steeled(p)) {
            say(p, "power.galriria.steel_skin.flesh");
            return;
        }
        State s = of(p);
        if (s.pinnedBy >= 0) return; // pinned: no moves
        boolean crouch = p.isShiftKeyDown();
        switch (a) {
            case HEAVY_BRAWLER -> {
                if (cooling(p, SLOT_BRAWL)) return;
                if (crouch) {
                    uppercut(p);
                    cool(p, SLOT_BRAWL, 60);
                } else {
                    // The hook lands later, not here. tick raises hookTicks 0→1…12 and calls hook
                    // on reaching 12, so it hits 12 ticks after the press. The cooldown starts now
                    // even if nothing is in reach then.
                    s.hookTicks = 0;
                    ActionFx.send(p, ActionFx.CL_HOOK, 20);
                    p.level().playSound(null, p.blockPosition(), SoundEvents.IRON_GOLEM_ATTACK,
                            SoundSource.PLAYERS, 1.0f, 0.6f);
                    cool(p, SLOT_BRAWL, 60);
                }
            }
            case SEISMIC_IMPACT -> {
                if (cooling(p, SLOT_SEISMIC)) return;
                // Both Seismic variants need the player on the ground, and a refused use costs no
                // cooldown.
                if (!p.onGround()) {
                    say(p, "power.galriria.steel_skin.grounded");
                    return;
                }
                if (crouch) {
                    // Starting at step 1 puts the first rip one block ahead of the stored start.
                    // The direction is flattened to the horizontal plane so the line follows the
                    // ground.
                    s.fissureStep = 1;
                    s.fissureFrom = p.position();
                    s.fissureDir = p.getLookAngle().multiply(1, 0, 1).normalize();
                    ActionFx.send(p, ActionFx.CL_POUND, 16, 1);
                    cool(p, SLOT_SEISMIC, 120);
                } else {
                    ActionFx.send(p, ActionFx.CL_POUND, 16, 0);
                    pound(p);
                    cool(p, SLOT_SEISMIC, 100);
                }
            }
            case VANGUARD -> {
                if (cooling(p, SLOT_VANGUARD)) return;
                if (crouch) {
                    // Guardian mode is stored as an absolute game time 100 ticks ahead. incoming
                    // and tick compare it against the current game time.
                    s.shieldUntil = p.level().getGameTime() + 100L;
                    ActionFx.send(p, ActionFx.CL_GUARD, 6);
                    p.level().playSound(null, p.blockPosition(),
                            SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 1.4f, 0.6f);
                    say(p, "power.galriria.steel_skin.shielding");
                    cool(p, SLOT_VANGUARD, 400);
                } else {
                    aggro(p);
                    cool(p, SLOT_VANGUARD, 300);
                }
            }
            case KINETIC_TRAVERSAL -> {
                // A charge already in progress also refuses a restart, which is checked separately
                // from the cooldown.
                if (cooling(p, SLOT_CHARGE) || s.chargeTicks >= 0) return;
                s.chargeTicks = 0;
                s.chargeDir = p.getLookAngle().multiply(1, 0, 1).normalize();
                p.level().playSound(null, p.blockPosition(), SoundEvents.RAVAGER_ROAR,
                        SoundSource.PLAYERS, 1.0f, 0.8f);
                cool(p, SLOT_CHARGE, 200);
            }
            default -> {}
        }
    }

    // --- The gauntleted hook: knock an enemy away and break their guard -

    private static void hook(ServerPlayer p) {
        // Reach is 4.5 blocks. A blocking target has its use interrupted whatever it holds, but
        // the held item is deleted only when it is a ShieldItem.
        LivingEntity t = Fantastic.target(p, 4.5);
        if (t == null) return;
        if (t.isBlocking()) {
            InteractionHand hand = t.getUsedItemHand();
            ItemStack shield = t.getItemInHand(hand);
            t.stopUsingItem();
            if (shield.getItem() instanceof ShieldItem) {
                t.setItemInHand(hand, ItemStack.EMPTY);
                p.level().playSound(null, t.blockPosition(), SoundEvents.SHIELD_BREAK,
                        SoundSource.PLAYERS, 1.4f, 0.7f);
            }
        }
        // Clearing the hurt-invulnerability window lets the 18 damage land even on a target hit
        // moments ago.
        t.invulnerableTime = 0;
        t.hurt(p.damageSources().playerAttack(p), 18.0f);
        // The target is thrown along the player's flattened look at 3.2 horizontal speed with a
        // 0.7 upward kick.
        Fantastic.fling(t, p.getLookAngle().multiply(1, 0, 1).normalize()
                .scale(3.2).add(0, 0.7, 0));
        p.serverLevel().sendParticles(ParticleTypes.EXPLOSION, t.getX(), t.getY() + 1.0,
                t.getZ(), 1, 0, 0, 0, 0);
        p.level().playSound(null, t.blockPosition(), SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 1.2f, 0.5f);
    }

    /**
     * The swing effect is sent before targeting, so it plays even on a miss. Reach is 4.0, damage
     * is 10, and the launch is straight up at 1.35.
     */
    private static void uppercut(ServerPlayer p) {
        ActionFx.send(p, ActionFx.CL_UPPER, 12);
        LivingEntity t = Fantastic.target(p, 4.0);
        if (t == null) return;
        t.invulnerableTime = 0;
        t.hurt(p.damageSources().playerAttack(p), 10.0f);
        Fantastic.fling(t, new Vec3(0, 1.35, 0));
        p.serverLevel().sendParticles(ParticleTypes.CRIT, t.getX(), t.getY() + 0.5,
                t.getZ(), 20, 0.3, 0.3, 0.3, 0.3);
        p.level().playSound(null, t.blockPosition(), SoundEvents.PLAYER_ATTACK_KNOCKBACK,
                SoundSource.PLAYERS, 1.4f, 0.5f);
    }

    // --- Seismic impact: ground pound -----------------------------------

    private static void pound(ServerPlayer p) {
        // Hits every other living entity in the player's box widened 7 blocks sideways and 2
        // vertically. Each takes 10 damage, Slowness amplifier 2 for 100 ticks, and a shove away
        // from the player.
        ServerLevel level = p.serverLevel();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(7.0, 2.0, 7.0), e -> e != p && e.isAlive())) {
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().playerAttack(p), 10.0f);
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 2));
            Fantastic.shove(e, p.position(), 0.8, 0.35);
        }
        // Block-dust rings around the impact.
        BlockState under = level.getBlockState(p.blockPosition().below());
        // There are 24 angles, and the radius loop runs 1.5, 3.0, 4.5 and 6.0, stopping at 7.5.
        // That gives 96 dust bursts using the block under the player's feet.
        for (int i = 0; i < 24; i++) {
            double a = i / 24.0 * Math.PI * 2;
            for (double r = 1.5; r <= 7.0; r += 1.5) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, under),
                        p.getX() + Math.cos(a) * r, p.getY() + 0.1, p.getZ() + Math.sin(a) * r,
                        3, 0.2, 0.1, 0.2, 0.15);
            }
        }
        level.sendParticles(ParticleTypes.EXPLOSION, p.getX(), p.getY(), p.getZ(),
                3, 1.0, 0.1, 1.0, 0.0);
        level.playSound(null, p.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.2f, 0.5f);
        level.playSound(null, p.blockPosition(), SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 1.0f, 0.4f);
    }

    // --- Seismic impact: the fissure line (rips the ground) -------------

    private static boolean soft(BlockState st) {
        // Soft means not air, with hardness from 0 to 0.8, and tagged shovel-mineable, leaves or
        // replaceable. A negative hardness, which marks unbreakable blocks, fails the first bound.
        return !st.isAir() && st.getDestroySpeed(null, BlockPos.ZERO) >= 0.0f
                && st.getDestroySpeed(null, BlockPos.ZERO) <= 0.8f
                && (st.is(BlockTags.MINEABLE_WITH_SHOVEL)
                || st.is(BlockTags.LEAVES)
                || st.is(BlockTags.REPLACEABLE));
    }

    /**
     * The even-tick check halves the pace, so the line advances one block every other tick. The
     * ground height stays fixed at the start Y minus 0.5. A single step down into air, or up onto
     * a hard block, is followed.
     */
    private static void tickFissure(ServerPlayer p, State s) {
        if (p.tickCount % 2 != 0) return;
        ServerLevel level = p.serverLevel();
        Vec3 pt = s.fissureFrom.add(s.fissureDir.scale(s.fissureStep));
        BlockPos ground = BlockPos.containing(pt.x, s.fissureFrom.y - 0.5, pt.z);
        if (level.getBlockState(ground).isAir()) ground = ground.below();
        else if (!level.getBlockState(ground.above()).isAir()
                && !soft(level.getBlockState(ground.above()))) ground = ground.above();

        // The ground along the line visibly rips and throws.
        BlockState st = level.getBlockState(ground);
        // When the chosen ground cell is still air, the dust uses the block beneath it, so the
        // particles always show a real texture.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        st.isAir() ? level.getBlockState(ground.below()) : st),
                pt.x, ground.getY() + 1.1, pt.z, 30, 0.4, 0.5, 0.4, 0.25);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, pt.x, ground.getY() + 1.0,
                pt.z, 2, 0.2, 0.1, 0.2, 0.02);

        // The damage and flinging below happen even when the destruction rule forbids breaking
        // blocks.
        boolean wreck = GalririaRules.allows(GalririaRules.Destruction.IMPACTS, level);
        // Soft blocks in the two cells above the ground, such as grass or snow, are broken with
        // drops and credited to the player.
        for (int up = 1; up <= 2 && wreck; up++) {
            BlockPos b = ground.above(up);
            if (soft(level.getBlockState(b))) level.destroyBlock(b, true, p);
        }
        // st was read before the blocks above were broken. The ground block itself is broken only
        // if it is soft and not replaceable, so dirt goes but replaceable cover is left.
        if (wreck && soft(st) && !st.is(BlockTags.REPLACEABLE)) {
            level.destroyBlock(ground, true, p);
        }

        // Sweep the line: damage and toss to either side of travel.
        Vec3 side = new Vec3(-s.fissureDir.z, 0, s.fissureDir.x);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(pt, pt).inflate(1.5, 2, 1.5),
                e -> e != p && e.isAlive())) {
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().playerAttack(p), 8.0f);
            // The sign of the entity's offset along side picks its half of the line. Each entity
            // is thrown 0.9 outward, away from the line, with 0.9 lift.
            double sign = e.position().subtract(pt).dot(side) >= 0 ? 1 : -1;
            Fantastic.fling(e, side.scale(0.9 * sign).add(0, 0.9, 0));
        }
        // The ripping sound plays at steps 3, 6, 9, 12 and 15.
        if (s.fissureStep % 3 == 0) {
            level.playSound(null, ground, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                    SoundSource.PLAYERS, 0.8f, 0.5f);
        }
        // Steps 1 to 15 each run once, then the step reaches 16 and the fissure goes idle. That is
        // 15 blocks over about 30 ticks.
        if (++s.fissureStep > 15) s.fissureStep = -1;
    }

    // --- Vanguard: taunt nearby enemies; shield mode sends hits to steel -

    private static void aggro(ServerPlayer p) {
        // Every living Mob that is also an Enemy within 30 blocks is made to target the player and
        // to treat the player as its last attacker. The count n is passed to the chat message.
        ServerLevel level = p.serverLevel();
        ActionFx.send(p, ActionFx.CL_CLANG, 14);
        int n = 0;
        for (Mob m : level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(30),
                m -> m instanceof Enemy && m.isAlive())) {
            m.setTarget(p);
            m.setLastHurtByMob(p);
            n++;
        }
        level.playSound(null, p.blockPosition(), SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 2.0f, 1.6f);
        level.playSound(null, p.blockPosition(), SoundEvents.BELL_BLOCK,
                SoundSource.PLAYERS, 2.0f, 0.6f);
        level.sendParticles(ParticleTypes.CRIT, p.getX(), p.getY() + 1.3, p.getZ(),
                30, 0.3, 0.2, 0.3, 0.6);
        p.displayClientMessage(Component.translatable(
                "power.galriria.steel_skin.aggro", n), true);
    }

    // --- Kinetic Traversal: charge and crush; momentum breaks terrain ---

    private static boolean breakable(BlockState st) {
        // Hardness must be from 0 up to but not including 10, plus one of the tool, leaves or
        // glass tags. A negative hardness, meaning an unbreakable block, and any very hard block
        // stop the charge instead of breaking.
        float hard = st.getDestroySpeed(null, BlockPos.ZERO);
        return !st.isAir() && hard >= 0 && hard < 10
                && (st.is(BlockTags.MINEABLE_WITH_AXE)
                || st.is(BlockTags.MINEABLE_WITH_PICKAXE)
                || st.is(BlockTags.LEAVES)
                || st.is(Tags.Blocks.GLASS_BLOCKS)
                || st.is(Tags.Blocks.GLASS_PANES)
                || st.is(BlockTags.MINEABLE_WITH_SHOVEL));
    }

    /**
     * The pre-increment makes ticks 1 to 20 active. The 21st call only resets the charge to idle.
     */
    private static void tickCharge(ServerPlayer p, State s) {
        ServerLevel level = p.serverLevel();
        if (++s.chargeTicks > 20) {
            s.chargeTicks = -1;
            return;
        }
        ActionFx.send(p, ActionFx.CL_CHARGE, 4);
        Vec3 next = p.position().add(s.chargeDir);
        boolean blocked = false;
        // Breakable blocks in a 3-wide, 3-tall lane ahead are smashed; an
        // unbreakable solid block in the center above the feet stops the charge.
        BlockPos base = BlockPos.containing(next.x, p.getY() + 0.1, next.z);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            for (int up = 0; up <= 2; up++) {
                BlockPos b = base.offset(dx, up, dz);
                BlockState st = level.getBlockState(b);
                if (st.isAir() || st.getCollisionShape(level, b).isEmpty()) continue;
                if (breakable(st)
                        && GalririaRules.allows(GalririaRules.Destruction.IMPACTS, level)) {
                    level.destroyBlock(b, true, p);
                } else if (dx == 0 && dz == 0 && up > 0) {
                    blocked = true;
                }
            }
        }
        if (blocked) {
            s.chargeTicks = -1;
            level.playSound(null, p.blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.PLAYERS, 1.2f, 0.5f);
            return;
        }
        // Sets a fixed horizontal speed of 1 block per tick along the charge. Vertical speed is
        // capped at 0, so the charge can fall but never rise.
        p.setDeltaMovement(s.chargeDir.x * 1.0, Math.min(p.getDeltaMovement().y, 0.0), s.chargeDir.z * 1.0);
        // Marking the player hurt makes the server send the changed motion to the client, which
        // would otherwise keep its own prediction.
        p.hurtMarked = true;
        // Requiring invulnerableTime of 0 means an entity struck on one tick is skipped on later
        // ticks until its hurt window runs out, rather than taking 16 damage every tick.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(1.0), e -> e != p && e.isAlive()
                        && e.invulnerableTime == 0)) {
            e.hurt(p.damageSources().playerAttack(p), 16.0f);
            Fantastic.fling(e, s.chargeDir.scale(1.8).add(0, 0.6, 0));
            level.playSound(null, e.blockPosition(), SoundEvents.IRON_GOLEM_HURT,
                    SoundSource.PLAYERS, 1.0f, 0.6f);
        }
        level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 0.2, p.getZ(),
                3, 0.3, 0.1, 0.3, 0.02);
        // The step sound plays every fourth active tick.
        if (s.chargeTicks % 4 == 0) {
            level.playSound(null, p.blockPosition(), SoundEvents.IRON_GOLEM_STEP,
                    SoundSource.PLAYERS, 1.4f, 0.6f);
        }
    }

    // --- Per-tick: passives, timers, pins -------------------------------

    public static void tick(ServerPlayer p) {
        // Losing steel clears every timer, the shield and the pin in one go, so nothing resumes if
        // the player steels again.
        State s = of(p);
        boolean steel = SteelSkin.steeled(p);
        if (!steel) {
            // Not steeled: all move states lapse.
            s.hookTicks = -1;
            s.chargeTicks = -1;
            s.fissureStep = -1;
            s.shieldUntil = 0;
            s.pinnedBy = -1;
            return;
        }
        // In water, swimming is cancelled, horizontal speed is damped to 60%, and the player sinks
        // at least 0.12 per tick.
        if (p.isInWater()) {
            p.setSwimming(false);
            Vec3 v = p.getDeltaMovement();
            p.setDeltaMovement(v.x * 0.6, Math.min(v.y, -0.12), v.z * 0.6);
            p.hurtMarked = true;
        }
        if (p.isOnFire()) p.clearFire();
        // A 40-tick effect refreshed every 20 ticks never runs out while steeled. It is ambient
        // with no particles and no icon.
        if (p.tickCount % 20 == 0) {
            // Short fire resistance, refreshed every second.
            p.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE,
                    40, 0, true, false, false));
        }
        // The pin check runs before the move timers so that being held freezes them on the same
        // tick.
        magnetism(p, s);
        if (s.pinnedBy >= 0) return; // pinned: no other moves advance

        if (s.hookTicks >= 0 && ++s.hookTicks >= 12) {
            s.hookTicks = -1;
            hook(p);
        }
        if (s.fissureStep >= 0) tickFissure(p, s);
        if (s.chargeTicks >= 0) tickCharge(p, s);
        // While the shield is up, the guard effect and the aura are refreshed every third tick.
        if (s.shieldUntil > p.level().getGameTime() && p.tickCount % 3 == 0) {
            ActionFx.send(p, ActionFx.CL_GUARD, 6);
            // Shield aura particles around the guardian.
            p.serverLevel().sendParticles(ParticleTypes.ENCHANTED_HIT,
                    p.getX(), p.getY() + 1.0, p.getZ(), 4, 5.0, 0.5, 5.0, 0.0);
        }
    }

    /**
     * The first other player in the level who is crouching, has the MAGNETO power, is within 24
     * blocks, looks at this player's centre within about 14 degrees (a dot product above 0.97) and
     * has line of sight becomes the holder. If no one matches, the pin is released.
     */
    private static void magnetism(ServerPlayer p, State s) {
        ServerLevel level = p.serverLevel();
        ServerPlayer holder = null;
        for (ServerPlayer m : level.players()) {
            if (m == p || !m.isShiftKeyDown()) continue;
            if (!PowerManager.hasPower(m, Power.MAGNETO)
                    || m.distanceTo(p) > 24.0f) continue;
            Vec3 to = p.getBoundingBox().getCenter().subtract(m.getEyePosition());
            if (to.normalize().dot(m.getLookAngle()) > 0.97 && m.hasLineOfSight(p)) {
                holder = m;
                break;
            }
        }
        if (holder == null) {
            if (s.pinnedBy >= 0) s.pinnedBy = -1;
            return;
        }
        // The message and sound only play on the tick the pin starts, not while it is held.
        if (s.pinnedBy < 0) {
            say(p, "power.galriria.steel_skin.magnetised");
            level.playSound(null, p.blockPosition(), SoundEvents.CHAIN_PLACE,
                    SoundSource.PLAYERS, 1.2f, 0.5f);
        }
        // A pin cancels any pending hook and charge. A fissure in progress is kept but does not
        // advance, because tick returns early while pinned.
        s.pinnedBy = holder.getId();
        s.chargeTicks = -1;
        s.hookTicks = -1;
        // Refreshed to 4 on every pinned tick, so the value lasts only a few ticks after the hold
        // ends.
        p.setData(GalririaAttachments.PENANCE_TICKS.get(), 4);
        // The hold distance is the current distance clamped to between 3 and 12. The target point
        // lies along the holder's look at that distance, lowered by half the player's height so
        // the body is centred on it.
        double dist = Math.max(3, Math.min(12, holder.distanceTo(p)));
        Vec3 want = holder.getEyePosition().add(holder.getLookAngle().scale(dist))
                .subtract(0, p.getBbHeight() * 0.5, 0);
        // Pull a quarter of the way toward the held point each tick.
        Vec3 pull = want.subtract(p.position()).scale(0.25);
        // For example, a player 8 blocks from the target point gets a velocity of 2 this tick,
        // which shrinks as the gap closes.
        p.setDeltaMovement(pull);
        p.hurtMarked = true;
        // Resetting fallDistance every tick stops height gained while held from counting as a
        // fall.
        p.fallDistance = 0;
        ActionFx.send(p, ActionFx.CL_RAGDOLL, 6);
        if (p.tickCount % 4 == 0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.getX(), p.getY() + 1.0,
                    p.getZ(), 6, 0.4, 0.8, 0.4, 0.05);
        }
    }

    // --- Events ---------------------------------------------------------

    /** Steel hide shrugs falls and flames; the Vanguard's shield
     * redirects a chunk of a nearby friend's damage onto the wearer. */
    public static void incoming(LivingIncomingDamageEvent event) {
        // A steeled victim has fall and fire damage cancelled and any other damage left unchanged.
        // It never takes part in redirection, either as the friend or through this branch.
        if (redirecting) return;
        LivingEntity v = event.getEntity();
        if (SteelSkin.steeled(v)) {
            if (event.getSource().is(DamageTypeTags.IS_FALL)
                    || event.getSource().is(DamageTypeTags.IS_FIRE)) {
                event.setCanceled(true);
            }
            return;
        }
        // Only player victims on the server side can have damage redirected.
        if (!(v instanceof Player friend) || v.level().isClientSide) return;
        // Each candidate guard must be another player with stored state, an unexpired shield,
        // within 10 blocks and still steeled.
        for (ServerPlayer guard : ((ServerLevel) v.level()).players()) {
            State s = STATES.get(guard.getUUID());
            if (guard == friend || s == null || s.shieldUntil <= guard.level().getGameTime()) continue;
            if (guard.distanceTo(friend) > 10.0f) continue;
            if (!SteelSkin.steeled(guard)) continue;
            // The guard takes 75% as generic damage. For example, a hit of 8 leaves the friend
            // with 2 and deals 6 to the guard.
            float taken = event.getAmount() * 0.75f;
            event.setAmount(event.getAmount() - taken);
            // The guard's hurt call raises this event again. The flag makes that nested call
            // return at once, so the 6 is not split again.
            redirecting = true;
            try {
                guard.hurt(guard.damageSources().generic(), taken);
            } finally {
                redirecting = false;
            }
            ((ServerLevel) v.level()).sendParticles(ParticleTypes.ENCHANTED_HIT,
                    friend.getX(), friend.getY() + 1.0, friend.getZ(), 8, 0.3, 0.5, 0.3, 0.1);
            // Only the first qualifying guard absorbs damage, even when several are shielding
            // nearby.
            break;
        }
    }

    /** Steeled entities cannot be pushed. */
    public static boolean immovable(LivingEntity e) {
        // Pushing is refused exactly when the entity is steeled.
        return SteelSkin.steeled(e);
    }

    /** Projectiles ricochet off steel. Returns true if the hit bounced. */
    public static boolean bounce(Projectile proj, Entity hit) {
        // Only a steeled living target deflects a projectile. Its velocity is reversed at 30% with
        // 0.2 lift, so (2,0,0) becomes (-0.6,0.2,0).
        if (!(hit instanceof LivingEntity le) || !SteelSkin.steeled(le)) return false;
        Vec3 v = proj.getDeltaMovement();
        proj.setDeltaMovement(v.scale(-0.3).add(0, 0.2, 0));
        proj.hurtMarked = true;
        if (proj instanceof AbstractArrow a) {
            // Arrows change owner to the steel wearer. Other projectiles keep their owner.
            a.setOwner(le); // the steel wearer owns the carom
        }
        hit.level().playSound(null, hit.blockPosition(), SoundEvents.ANVIL_PLACE,
                SoundSource.PLAYERS, 0.6f, 1.8f);
        return true;
    }

    /** Bare steel fists mine pickaxe blocks at a speed of at least 9. */
    public static float digSpeed(Player p, BlockState st, float speed) {
        // An empty main hand on a pickaxe-tagged block raises the speed to 9. A higher speed from
        // other sources is kept.
        if (steelFists(p) && p.getMainHandItem().isEmpty()
                && st.is(BlockTags.MINEABLE_WITH_PICKAXE)) {
            return Math.max(speed, 9.0f);
        }
        return speed;
    }

    /** Bare steel fists harvest pickaxe blocks up to iron tier. */
    public static boolean canHarvest(Player p, BlockState st) {
        // Pickaxe blocks that are tagged as needing better than an iron tool still fail.
        return steelFists(p) && p.getMainHandItem().isEmpty()
                && st.is(BlockTags.MINEABLE_WITH_PICKAXE)
                && !st.is(BlockTags.INCORRECT_FOR_IRON_TOOL);
    }

    /** Whether the fists are steeled. The client, which times the dig, knows the power and form the server synced. */
    private static boolean steelFists(Player p) {
        // The client side reads the synced power and the toggle of the Steel Skin form slot. The
        // server side asks SteelSkin directly.
        return p.level().isClientSide
                ? ClientPowerState.getPower().orElse(null) == Power.STEEL_SKIN
                        && ClientPowerState.getToggle(PowerData.formSlot(Power.STEEL_SKIN.id()))
                : SteelSkin.steeled(p);
    }

    /**
     * Drops the player's stored move state. A later call to of() starts a fresh, idle one.
     */
    public static void forget(ServerPlayer p) {
        STATES.remove(p.getUUID());
    }
}
