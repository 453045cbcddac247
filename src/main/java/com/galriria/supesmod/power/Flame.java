package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Flame power. He carries his own <b>heat</b> as a resource: burning, hovering and firing bank
 * toward burn-out; it dissipates slowly when he stands still, faster if he's wet. Burning out
 * confuses and weakens him and refuses the fire until he cools — and in blueflame it also leaves
 * him charred, with reduced max health, for two minutes. Under the Singularity, full heat melts
 * the world around him instead.
 */
public final class Flame {
    public static final int COLOR = 0xFFFF7A2E;
    public static final int BLUE_COLOR = 0xFF4FA8FF;
    public static final int SLOT_FLASHFIRE = 0;
    private static final int BURNOUT_TICKS = 200;
    private static final int HAZE_TICKS = 100;
    private static final int PROMINENCE_TICKS = 100;
    private static final String BLUE = "blueflame";

    private Flame() {}

    private static final ResourceLocation CHARRED =
        ResourceLocation.fromNamespaceAndPath("galriria", "charred_skin");

    private static final class State {
        boolean hover; int idle, haze;
        int prominence = -1; Vec3 beamDir = Vec3.ZERO, beamFrom = Vec3.ZERO;
        int dash = -1; Vec3 dashDir = Vec3.ZERO;
        /** Ticks left on the blueflame "cooked" debuff (max-health penalty). 0 = healed / never been. */
        int charred;
    }
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * This creates the entry on first use. hovering(), hazed() and beaming() use get() so that a
     * query alone never creates one.
     */
    private static State of(Player p) { return STATES.computeIfAbsent(p.getUUID(), k -> new State()); }
    private static PowerData data(Player p) { return p.getData(GalririaAttachments.POWER.get()); }

    /** Is this Flame in blueflame? */
    public static boolean blue(Player p) { return BLUE.equals(data(p).getVariantFor(Power.FLAME.id()).orElse("")); }

    /** Has the Inhuman Singularity touched this Flame? */
    public static boolean singularity(Player p) {
        PowerData d = data(p);
        return d.hasPowerId(Power.ONE_FOR_ALL.id()) && d.hasPowerId(Power.FLAME.id())
            && !OneForAllWielder.isEmbers(d.getVariantFor(Power.ONE_FOR_ALL.id()).orElse(""));
    }

    /** Damage multiplier: blueflame x2, Singularity x2, both x3. */
    private static float mult(ServerPlayer p) {
        boolean b = blue(p);
        if (singularity(p)) return b ? 3f : 2f;
        return b ? 2f : 1f;
    }

    private static DamageSource burn(ServerPlayer p) {
        // Blueflame damage uses the magic source; otherwise it is a normal player attack.
        // Hellspider always uses magic.
        return blue(p) ? p.damageSources().magic() : p.damageSources().playerAttack(p);
    }

    private static ParticleOptions fire(ServerPlayer p) {
        return blue(p) ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME;
    }

    private static void hurt(ServerPlayer p, LivingEntity t, float dmg, float seconds) {
        // The hurt cooldown is cleared so repeated hits still land: the dash hits every tick for
        // four ticks, and the beam hits every 5 ticks.
        t.invulnerableTime = 0;
        t.hurt(burn(p), dmg * mult(p));
        t.igniteForSeconds(seconds);
    }

    /** True while the flame is cold (burnt out). */
    public static boolean burntOut(PowerData data) { return data.getFlameLock() > 0; }

    /** Flame has no intensity scaling. */
    public static float intensity(PowerData data) { return 1f; }

    public static boolean owns(PowerAbility a) {
        return a == PowerAbility.FL_MOBILITY || a == PowerAbility.FL_OFFENSE
            || a == PowerAbility.FL_HAZE || a == PowerAbility.FL_ULTIMATE;
    }

    /** Stoke the furnace — called when the flame does something. Blueflame runs hotter. */
    private static void stoke(ServerPlayer p, float percent) {
        PowerData d = data(p);
        of(p).idle = 0;
        // Heat gained is percent/100 × k. For example, a 12% dash adds 0.12 normally, 0.24 in
        // blueflame, and 0.012 under the Singularity.
        float k = (blue(p) ? 2f : 1f) / (singularity(p) ? 10f : 1f);
        d.addHeat((percent / 100f) * k);
        // Under the Singularity, heat may pass full here without a burn-out; tick() turns that
        // into meltdown instead.
        if (d.getHeat() >= 1f && !singularity(p)) burnOut(p, d);
        PowerManager.sync(p);
    }

    private static void burnOut(ServerPlayer p, PowerData d) {
        State s = of(p);
        // Flame is locked for 200 ticks. Turning off flash-fire also makes tick() end hover, beam
        // and haze.
        d.setFlameLock(BURNOUT_TICKS);
        d.setToggle(SLOT_FLASHFIRE, false);
        d.setHeat(1f);
        s.hover = false; s.prominence = -1;
        // Burn-out: confused and weak for the whole lock.
        p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, BURNOUT_TICKS, 2, false, true, true));
        p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, BURNOUT_TICKS, 2, false, true, true));
        ServerLevel level = p.serverLevel();
        level.sendParticles(ParticleTypes.LARGE_SMOKE, p.getX(), p.getY() + 1, p.getZ(), 60, 0.5, 0.8, 0.5, 0.03);
        level.playSound(null, p.blockPosition(), SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 1.2f, 0.5f);

        if (blue(p)) {
            // Cooked: -4 max HP (capped so base max-health never drops below 6). Re-burns stack deeper.
            var hp = p.getAttribute(Attributes.MAX_HEALTH);
            if (hp != null) {
                var had = hp.getModifier(CHARRED);
                double now = had == null ? 0 : had.amount();
                // Each burn-out takes 4 more max health, down to a floor of base minus 6. With a
                // base of 20: the first burn gives -4, the second -8, and it stops at -14, which
                // leaves 6.
                double next = Math.max(-(hp.getBaseValue() - 6.0), now - 4.0);
                // The old modifier is removed before the new one is added, so the deeper amount
                // replaces it under the same id instead of sitting beside it.
                hp.removeModifier(CHARRED);
                hp.addPermanentModifier(new AttributeModifier(CHARRED, next, AttributeModifier.Operation.ADD_VALUE));
                // Max health may have just dropped, so current health is clamped to it.
                if (p.getHealth() > p.getMaxHealth()) p.setHealth(p.getMaxHealth());
            }
            // The timer is reset to full even if he was already charred.
            s.charred = 2400; // 2 minutes to heal back.
            p.displayClientMessage(Component.translatable("power.galriria.flame.charred"), true);
        } else {
            p.displayClientMessage(Component.translatable("power.galriria.flame.burnt_out"), true);
        }
        PowerAttributes.apply(p);
        PowerManager.broadcastForm(p);
        PowerManager.refreshToggles(p);
    }

    /** Drop the blueflame Charred penalty. */
    public static void clearCharred(Player p) {
        var hp = p.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null && hp.getModifier(CHARRED) != null) hp.removeModifier(CHARRED);
    }

    public static boolean execute(ServerPlayer p, PowerAbility a, int slot) {
        boolean crouch = p.isShiftKeyDown();
        return switch (a) {
            case FL_MOBILITY -> crouch ? dash(p) : toggleHover(p);
            case FL_OFFENSE -> crouch ? jetBurn(p) : hellSpider(p);
            case FL_HAZE -> heatHaze(p);
            case FL_ULTIMATE -> prominence(p);
            default -> false;
        };
    }

    public static boolean hovering(Player p) {
        State s = STATES.get(p.getUUID());
        return s != null && s.hover;
    }

    // Hover — holds him aloft, burns heat as he goes.
    private static boolean toggleHover(ServerPlayer p) {
        State s = of(p);
        s.hover = !s.hover; s.idle = 0;
        PowerManager.refreshToggles(p);
        p.serverLevel().playSound(null, p.blockPosition(),
            s.hover ? SoundEvents.FIRECHARGE_USE : SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.8f, 1.2f);
        return true;
    }

    // Fiery Dash — a streak of flame along the ground, incinerating whatever it brushes.
    private static boolean dash(ServerPlayer p) {
        State s = of(p);
        // A dash counter of -1 means idle, so only one dash runs at a time.
        if (s.dash >= 0) return false;
        Vec3 look = p.getLookAngle(); s.dashDir = new Vec3(look.x, 0, look.z).normalize();
        s.dash = 0;
        stoke(p, 12f);
        ActionFx.send(p, ActionFx.FL_DASH, 8);
        p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1f, 1.2f);
        return true;
    }

    private static void tickDash(ServerPlayer p, State s) {
        if (s.dash < 0) return;
        ServerLevel level = p.serverLevel();
        // Travel up to seven half-blocks a tick, burning away leaves, cobwebs and grass in the path.
        Vec3 from = p.position(), to = from;
        for (int i = 0; i < 7; i++) {
            Vec3 next = to.add(s.dashDir.scale(0.5));
            BlockPos feet = BlockPos.containing(next);
            // Both the feet block and the one above are cleared, enough for a two-tall player.
            for (BlockPos q : new BlockPos[] { feet, feet.above() }) {
                BlockState st = level.getBlockState(q);
                boolean soft = st.is(BlockTags.LEAVES) || st.is(Blocks.COBWEB) || st.is(BlockTags.REPLACEABLE)
                    || st.is(BlockTags.FLOWERS) || st.is(Blocks.SHORT_GRASS) || st.is(Blocks.TALL_GRASS);
                // The air check skips rewriting air with air.
                if (soft && !st.isAir()) {
                    level.setBlock(q, Blocks.AIR.defaultBlockState(), 3);
                    level.sendParticles(fire(p), q.getX() + .5, q.getY() + .5, q.getZ() + .5, 4, .3, .3, .3, .02);
                }
            }
            // The bounding box is tested at the next point, relative to where he stands now.
            // Travel stops at the last free point instead of inside the wall.
            if (!level.noCollision(p, p.getBoundingBox().move(next.subtract(p.position())))) {
                s.dash = 99; // walls still stop it
                break;
            }
            to = next;
        }
        // Move to the furthest free point and keep the dash momentum.
        p.teleportTo(to.x, to.y, to.z);
        p.setDeltaMovement(s.dashDir.scale(0.5));
        p.hurtMarked = true;
        p.fallDistance = 0;
        for (int i = 0; i <= 6; i++) {
            Vec3 at = from.lerp(to, i / 6.0);
            level.sendParticles(fire(p), at.x, at.y + 0.3, at.z, 4, 0.2, 0.3, 0.2, 0.02);
            BlockPos q = BlockPos.containing(at);
            // Fire is tried at the even points 0, 2, 4 and 6 of the seven, so up to four fires per
            // tick.
            if (i % 2 == 0 && level.getBlockState(q).isAir() && Blocks.FIRE.defaultBlockState().canSurvive(level, q)
                && GalririaRules.allows(GalririaRules.Destruction.EXPLOSIONS, level)) {
                level.setBlock(q, blue(p) ? Blocks.SOUL_FIRE.defaultBlockState() : Blocks.FIRE.defaultBlockState(), 3);
            }
        }
        for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(1.0), t -> t != p && t.isAlive()))
            hurt(p, t, 5, 5);
        // The counter runs 0 to 3, which makes four ticks of travel. A wall sets it to 99, so this
        // increment ends the dash now.
        if (++s.dash >= 4) s.dash = -1;
    }

    // Hellspider — a fan of fire rays thrown out ahead of him.
    private static boolean hellSpider(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 eye = p.getEyePosition(), look = p.getLookAngle();
        // Build the right/up basis once, from the firing direction.
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product vanish, so a fixed sideways axis is
        // used instead.
        side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(look).normalize();
        boolean carve = GalririaRules.allows(GalririaRules.Destruction.EXPLOSIONS, level);
        Set<Integer> hit = new HashSet<>(); // each target is hit once, even where strands cross
        // Six strands of nine rays: three spread sideways at different heights,
        // three spread vertically at different sideways offsets.
        for (int line = 0; line < 6; line++) {
            boolean across = line < 3;
            // Strand offsets are -0.9, 0 and 0.9.
            double off = ((line % 3) - 1) * 0.9;
            for (int k = -4; k <= 4; k++) {
                Vec3 spread = across ? side.scale(k * 0.35).add(up.scale(off))
                                     : up.scale(k * 0.35).add(side.scale(off));
                // The spread is at most 1.4 × 4 = 5.6 against a forward length of 24, so the outer
                // rays lean roughly 13 degrees off the look direction.
                Vec3 dir = look.scale(24).add(spread.scale(4)).normalize();
                int cut = 0; // at most three blocks carved per ray
                for (double d = 1; d <= 24; d += 0.5) {
                    Vec3 at = eye.add(dir.scale(d));
                    // With d*2 running from 2 to 48, this emits at 3, 6 … 48, which is 16
                    // particles per ray.
                    if ((int)(d * 2) % 3 == 0) // a particle on every third half-step
                        level.sendParticles(fire(p), at.x, at.y, at.z, 1, 0.01, 0.01, 0.01, 0);
                    BlockPos q = BlockPos.containing(at);
                    BlockState st = level.getBlockState(q);
                    if (!st.isAir()) {
                        // Carve breakable, not-too-hard blocks, up to the per-ray limit.
                        if (carve && st.getDestroySpeed(level, q) >= 0 && st.getDestroySpeed(level, q) <= 30
                            && ++cut <= 3)
                            level.setBlock(q, Blocks.AIR.defaultBlockState(), 3);
                        else break; // anything else stops THIS strand
                    }
                    // Targets are checked even at a point just carved. The hit set lives for this
                    // one cast.
                    for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(at, at).inflate(0.4), t -> t != p && t.isAlive()))
                        if (hit.add(t.getId())) { t.invulnerableTime = 0; t.hurt(p.damageSources().magic(), 9f * mult(p)); t.igniteForSeconds(6f); }
                }
            }
        }
        level.playSound(null, p.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1f, 1.6f);
        ActionFx.send(p, ActionFx.FL_SPIDER, 12);
        stoke(p, 18f);
        return true;
    }

    // Jet Burn — a blast of heat that hurls a nearby target through the air.
    private static boolean jetBurn(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        LivingEntity t = Fantastic.target(p, 4);
        ActionFx.send(p, ActionFx.FL_UPPERCUT, 12);
        // A jet of flame particles from behind the arm.
        Vec3 look = p.getLookAngle();
        Vec3 elbow = p.position().add(-look.x * 0.6, 1.2, -look.z * 0.6);
        level.sendParticles(fire(p), elbow.x, elbow.y, elbow.z, 40, 0.15, 0.15, 0.15, 0.25);
        level.playSound(null, p.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 1.2f, 0.7f);
        stoke(p, 14f);
        // Heat is spent and the effect plays even when nothing is in range.
        if (t == null) return true;
        hurt(p, t, 12, 12);
        // Hurled forward along the look direction, always going UP.
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
        // The target is thrown 3.6 horizontally and 1.1 upward.
        t.setDeltaMovement(flat.scale(3.6).add(0, 1.1, 0));
        t.hurtMarked = true;
        // Burst of flame and a blast at the target.
        Vec3 at = t.position().add(0, t.getBbHeight() * .5, 0);
        level.sendParticles(fire(p), at.x, at.y, at.z, 60, 0.5, 0.7, 0.5, 0.15);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        return true;
    }

    // Thermal Shell — heat-haze cloak: invisible, and nearby mobs drop him as a target.
    private static boolean heatHaze(ServerPlayer p) {
        State s = of(p); s.haze = HAZE_TICKS;
        p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, HAZE_TICKS, 0, false, false, true));
        // Only mobs within 48 blocks that are targeting him right now are cleared. Nothing here
        // stops them from targeting him again.
        for (Mob m : p.serverLevel().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(48),
            m -> m.getTarget() == p)) m.setTarget(null);
        ActionFx.send(p, ActionFx.FL_HAZE, HAZE_TICKS);
        p.serverLevel().sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 1, p.getZ(), 30, 0.5, 0.8, 0.5, 0.02);
        p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, 1.5f, 0.5f);
        stoke(p, 35f);
        return true;
    }

    /** Is this player currently heat-haze cloaked? */
    public static boolean hazed(LivingEntity e) {
        if (!(e instanceof Player p)) return false;
        State s = STATES.get(p.getUUID());
        return s != null && s.haze > 0;
    }

    // Solar Flare — a locked beam that cuts everything along its line.
    private static boolean prominence(ServerPlayer p) {
        State s = of(p);
        if (s.prominence >= 0) return false;
        s.prominence = 0; s.beamDir = p.getLookAngle(); s.beamFrom = p.getEyePosition(); s.idle = 0;
        ActionFx.send(p, ActionFx.FL_PROMINENCE, PROMINENCE_TICKS);
        p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 2f, 0.5f);
        return true;
    }

    private static void tickProminence(ServerPlayer p, State s, PowerData d) {
        if (s.prominence < 0) return;
        ServerLevel level = p.serverLevel();
        // Channelling the beam holds him in place; he can only fall.
        p.setDeltaMovement(0, Math.min(0, p.getDeltaMovement().y), 0);
        p.hurtMarked = true;
        Vec3 dir = s.beamDir;
        // Cross-section basis: blocks are carved in a 5x5 square around the beam line.
        Vec3 side = dir.cross(new Vec3(0, 1, 0));
        // This is the same fallback for a vertical beam direction.
        side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(dir).normalize();
        // The direction was locked when the beam started, but the origin follows his current eye
        // position each tick.
        Vec3 from = p.getEyePosition();
        // Reach grows two blocks a tick, up to 60; only the tip is carved each tick.
        int reach = Math.min(60, 4 + s.prominence * 2);
        if (GalririaRules.allows(GalririaRules.Destruction.EXPLOSIONS, level)) {
            // The carve window is the last five blocks, reach-4 through reach. Reach grows by 2 a
            // tick, so consecutive windows overlap and leave no uncut gaps. At the cap, the same
            // 56..60 slab is cut every tick.
            int a0 = Math.max(1, reach - 4);
            for (int dd = a0; dd <= reach; dd++) {
                Vec3 at = from.add(dir.scale(dd));
                for (int a = -2; a <= 2; a++) for (int b = -2; b <= 2; b++) {
                    BlockPos q = BlockPos.containing(at.add(side.scale(a)).add(up.scale(b)));
                    BlockState st = level.getBlockState(q);
                    // A negative destroy speed marks unbreakable blocks. Unlike Hellspider, there
                    // is no hardness cap here.
                    if (!st.isAir() && st.getDestroySpeed(level, q) >= 0)
                        level.setBlock(q, Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        for (double dd = 1; dd <= reach; dd += 0.8) {
            Vec3 at = from.add(dir.scale(dd));
            level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 2, 0.6, 0.6, 0.6, 0.01);
            level.sendParticles(fire(p), at.x, at.y, at.z, 3, 1, 1, 1, 0.03);
        }
        // Damage fires on ticks 0, 5, 10 … 95, which is 20 hits per beam. The box gives a broad
        // pass; the clip test then keeps only targets within about 2.5 blocks of the beam line.
        if (s.prominence % 5 == 0) {
            Vec3 end = from.add(dir.scale(reach));
            for (LivingEntity t : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(2.6), t -> t != p && t.isAlive()))
                if (t.getBoundingBox().inflate(2.5).clip(from, end).isPresent()) hurt(p, t, 10, 10);
            level.playSound(null, p.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.5f, 0.5f);
        }
        // When the beam ends, heat maxes out; without the Singularity he burns out.
        if (++s.prominence >= PROMINENCE_TICKS) {
            s.prominence = -1;
            ActionFx.stop(p, ActionFx.FL_PROMINENCE);
            // Heat is pinned to full so the beam always ends at maximum heat.
            if (!singularity(p)) { d.setHeat(1f); burnOut(p, d); }
            else d.setHeat(1f);
        }
    }

    public static void tick(ServerPlayer p, PowerData d) {
        State s = of(p);
        ServerLevel level = p.serverLevel();
        boolean ofa = singularity(p);
        s.idle++;
        tickDash(p, s);
        tickProminence(p, s, d);
        if (s.haze > 0) s.haze--;
        // Charred lasts until it wears off; Regeneration clears it early.
        if (p.hasEffect(MobEffects.REGENERATION)) { clearCharred(p); s.charred = 0; }
        // The Charred modifier is saved with the player, but this timer lives only in memory.
        // After a rejoin or restart the modifier can exist with no countdown, so every second this
        // re-arms the full 2400 ticks whenever the modifier is present.
        if (s.charred == 0 && p.tickCount % 20 == 0 && p.getAttribute(Attributes.MAX_HEALTH) != null
            && p.getAttribute(Attributes.MAX_HEALTH).getModifier(CHARRED) != null) s.charred = 2400; // penalty present without a running timer
        if (s.charred > 0 && --s.charred == 0) { clearCharred(p); p.displayClientMessage(Component.translatable("power.galriria.flame.healed"), true); }
        if (d.getFlameLock() > 0) {
            d.setFlameLock(d.getFlameLock() - 1);
            if (d.getFlameLock() == 0) {
                p.displayClientMessage(Component.translatable("power.galriria.flame.cooled"), true);
                PowerManager.sync(p);
            }
        }
        boolean lit = d.toggleFor(Power.FLAME.id(), SLOT_FLASHFIRE);
        // With the flame off, everything it sustains ends.
        if (!lit) {
            // Hover is cancelled whenever the flame is unlit, so hover never runs unlit.
            if (s.hover) { s.hover = false; PowerManager.refreshToggles(p); }
            if (s.prominence >= 0) { s.prominence = -1; ActionFx.stop(p, ActionFx.FL_PROMINENCE); }
            if (s.haze > 0) { s.haze = 0; p.removeEffect(MobEffects.INVISIBILITY); ActionFx.stop(p, ActionFx.FL_HAZE); }
            s.dash = -1;
        }
        // Normal per-tick base is 0.01, blueflame 0.02, and the Singularity divides by 10. With
        // the flame lit alone, normal heat goes from 0 to 1 in 1250 ticks.
        float perTick = (blue(p) ? 2f : 1f) / (ofa ? 10f : 1f) / 100f; // heat is a 0..1 fraction (0.01 = 1%)
        // Flash-fire draws steadily; hovering draws more.
        if (lit) {
            d.addHeat(0.08f * perTick);
            if (p.tickCount % 2 == 0) level.sendParticles(fire(p), p.getX(), p.getY() + 1, p.getZ(), 3 + Math.round(d.getHeat() * 6), 0.35, 0.7, 0.35, 0.02);
        }
        // A burn-out cancels the hover.
        if (s.hover) {
            if (d.getFlameLock() > 0) { s.hover = false; PowerManager.refreshToggles(p); }
            else {
            // Hover only survives while lit, since tick() cancels it otherwise. Lit plus hover
            // adds 0.0033 a tick, so normal heat fills in about 303 ticks.
            d.addHeat(0.25f * perTick);
            s.idle = 0;
            if (p.getAbilities().flying && p.tickCount % 2 == 0) {
                level.sendParticles(fire(p), p.getX() - 0.12, p.getY() + 0.05, p.getZ(), 4, 0.05, 0.05, 0.05, 0.08);
                level.sendParticles(fire(p), p.getX() + 0.12, p.getY() + 0.05, p.getZ(), 4, 0.05, 0.05, 0.05, 0.08);
            }
            }
        }
        // "Still" means almost no horizontal motion while on the ground.
        boolean still = p.getDeltaMovement().horizontalDistanceSqr() < 1e-4 && p.onGround();
        // Cooling needs him standing on the ground, unlit and not hovering, with more than 40
        // ticks since his last action. At 0.004 a tick, full heat clears in 250 ticks. Wet, it
        // takes 125 ticks; under the Singularity, 1000.
        if (still && s.idle > 40 && !lit && !s.hover && d.getHeat() > 0) {
            boolean wet = p.isInWaterRainOrBubble();
            d.setHeat(Math.max(0, d.getHeat() - 0.004f * (wet ? 2f : 1f) / (ofa ? 4f : 1f)));
            if (wet && d.getHeat() > 0.05f && p.tickCount % 2 == 0) {
                level.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 1.5, p.getZ(), 6, 0.8, 0.6, 0.8, 0.02);
                level.sendParticles(ParticleTypes.POOF, p.getX(), p.getY() + 1.8, p.getZ(), 3, 0.5, 0.3, 0.5, 0.01);
            }
        }
        // Smoke while running hot.
        if (d.getHeat() >= 0.75f && p.tickCount % 3 == 0)
            level.sendParticles(ParticleTypes.SMOKE, p.getX(), p.getY() + 1.2, p.getZ(), 2, 0.3, 0.5, 0.3, 0.02);
        // Heat stays at 1 through the lock, so the lock check stops a fresh burn-out, and deeper
        // Charred, every tick. Under the Singularity, meltdown runs every tick while heat is full.
        if (d.getHeat() >= 1f) {
            if (ofa) meltdown(p);
            else if (d.getFlameLock() <= 0) burnOut(p, d);
        }
        // Heat is synced every 10 ticks. Cooling and passive heating change it every tick without
        // syncing each time.
        if (p.tickCount % 10 == 0) PowerManager.sync(p);
    }

    /** Singularity meltdown — his heat briefly reaches into the world. */
    private static void meltdown(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        if (!GalririaRules.allows(GalririaRules.Destruction.EXPLOSIONS, level)) return;
        BlockPos c = p.blockPosition();
        for (int i = 0; i < 120; i++) {
            BlockPos q = c.offset(level.random.nextInt(25) - 12, level.random.nextInt(9) - 4, level.random.nextInt(25) - 12);
            // Blocks within 2 blocks of his own position are skipped. The random offsets cover ±12
            // horizontally and ±4 vertically, with 120 samples a tick.
            if (q.distSqr(c) < 4) continue;
            BlockState st = level.getBlockState(q);
            BlockState to = null;
            if (st.is(BlockTags.SAND)) to = Blocks.GLASS.defaultBlockState();
            else if (st.is(BlockTags.LOGS) || st.is(BlockTags.LEAVES) || st.is(BlockTags.PLANKS)) to = Blocks.FIRE.defaultBlockState();
            else if (st.is(Blocks.STONE) || st.is(Blocks.COBBLESTONE) || st.is(Blocks.DEEPSLATE)
                || st.is(Blocks.ANDESITE) || st.is(Blocks.DIORITE) || st.is(Blocks.GRANITE))
                to = level.random.nextInt(3) == 0 ? Blocks.LAVA.defaultBlockState() : Blocks.MAGMA_BLOCK.defaultBlockState();
            else if (st.is(Blocks.WATER) || st.is(Blocks.ICE) || st.is(Blocks.SNOW) || st.is(Blocks.SNOW_BLOCK)) {
                to = Blocks.AIR.defaultBlockState();
                level.sendParticles(ParticleTypes.CLOUD, q.getX() + .5, q.getY() + .5, q.getZ() + .5, 2, .3, .3, .3, .02);
            } else if (st.is(Blocks.DIRT) || st.is(Blocks.GRASS_BLOCK)) to = Blocks.COARSE_DIRT.defaultBlockState();
            if (to != null) level.setBlock(q, to, 3);
        }
    }

    /** Right-clicking a soul campfire at full heat grants the blueflame. */
    public static boolean tryBlueflame(ServerPlayer p, BlockState clicked) {
        PowerData d = data(p);
        // Heat within 1% of full counts as full.
        if (!d.hasPowerId(Power.FLAME.id()) || blue(p) || !clicked.is(Blocks.SOUL_CAMPFIRE) || d.getHeat() < 0.99f) return false;
        d.setVariantFor(Power.FLAME.id(), BLUE);
        ServerLevel level = p.serverLevel();
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.getX(), p.getY() + 1, p.getZ(), 200, 0.6, 1.0, 0.6, 0.15);
        level.playSound(null, p.blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 2f, 0.6f);
        level.playSound(null, p.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.5f, 0.4f);
        p.displayClientMessage(Component.translatable("power.galriria.flame.blueflame"), false);
        PowerManager.sync(p);
        PowerManager.broadcastForm(p);
        return true;
    }

    /** Is the solar beam currently active? */
    public static boolean beaming(Player p) {
        State s = STATES.get(p.getUUID());
        return s != null && s.prominence >= 0;
    }

    /**
     * This drops all per-player state, including the Charred countdown, which the check in tick()
     * later re-arms.
     */
    public static void forget(ServerPlayer p) { STATES.remove(p.getUUID()); }
}
