package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.AstralBodyEntity;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.network.SyncRageS2C;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaMobEffects;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Telepath power: the five abilities, per-player state, and the rage and
 * backlash that mental effort builds up.
 */
public final class Telepath {

    private Telepath() {}

    private static final int SLOT_ASSAULT = 0, SLOT_COGNITIVE = 1, SLOT_ASTRAL = 2,
            SLOT_MIND = 3, SLOT_CEREBRO = 4;

    /** The cerebro wheel: locate, warcry. */
    public static final int WHEEL = 5;

    private static final String FORGET = "GalririaForgetsTelepath";

    // ---------- per-player state ----------

    private static final class State {
        /** Tick of the last mental act -- rage tapers off once this goes quiet. */
        int lastUse;
        /** Set when rage maxes out; blocks most abilities until rage falls again. */
        boolean backlash;
        /** Mental shield: remaining ticks. */
        int shield;
        /** Astral projection: the body left behind, and the game mode to restore. */
        AstralBodyEntity body;
        GameType was;
        /** Entity id of whatever you're riding, or -1. */
        int possessed = -1;
    }

    /**
     * Entries are keyed by player UUID and stay until forget removes them.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private static State of(Player p) {
        // The first call creates the entry. Read-only paths use STATES.get instead, so a query
        // never creates state.
        return STATES.computeIfAbsent(p.getUUID(), u -> new State());
    }

    private static PowerData data(ServerPlayer p) {
        return p.getData(GalririaAttachments.POWER.get());
    }

    private static void say(ServerPlayer p, String key) {
        p.displayClientMessage(Component.translatable(key), true);
    }

    /** Raises rage by the given amount and marks the mind as active. */
    private static void strain(ServerPlayer p, float by) {
        PowerData d = data(p);
        // Rage is clamped at 1. Anything that would push it past 1 is lost.
        d.setRage(Math.min(1f, d.getRage() + by));
        // Recording the tick holds off the taper for the next 40 ticks.
        of(p).lastUse = p.tickCount;
    }

    private static boolean cooling(ServerPlayer p, int slot) {
        return data(p).getCooldown(slot) > 0;
    }

    private static void cool(ServerPlayer p, int slot, int ticks) {
        data(p).setCooldown(slot, ticks);
        PowerManager.sync(p);
    }

    // ---------- shared access ----------

    /** Whether this entity's mind is closed to telepathy: players with telekinesis. */
    public static boolean shielded(Entity e) {
        return e instanceof Player p && PowerManager.hasPower(p, Power.TELEKINESIS);
    }

    public static boolean astral(Player p) {
        State s = STATES.get(p.getUUID());
        return s != null && s.body != null;
    }

    public static boolean owns(PowerAbility a) {
        return a == PowerAbility.TELEPATHIC_ASSAULT
                || a == PowerAbility.COGNITIVE_MANIPULATION
                || a == PowerAbility.ASTRAL_PROJECTION
                || a == PowerAbility.MIND_OVER_MATTER
                || a == PowerAbility.CEREBRO;
    }

    // ---------- activation ----------

    public static void execute(ServerPlayer p, PowerAbility ability) {
        State s = of(p);
        boolean crouch = p.isShiftKeyDown();
        // During backlash only astral projection still works.
        if (s.backlash && ability != PowerAbility.ASTRAL_PROJECTION) {
            say(p, "power.galriria.telepath.backlash");
            return;
        }

        switch (ability) {
            case TELEPATHIC_ASSAULT -> {
                if (cooling(p, SLOT_ASSAULT)) return;
                if (crouch) {
                    // Cooldown starts only on success, so a psychic blast or mind freeze that
                    // finds no target costs no wait. Both share the assault slot.
                    if (psychicBlast(p)) cool(p, SLOT_ASSAULT, 20);
                } else if (mindFreeze(p)) {
                    cool(p, SLOT_ASSAULT, 100);
                }
            }
            case COGNITIVE_MANIPULATION -> {
                if (cooling(p, SLOT_COGNITIVE)) return;
                if (crouch) {
                    if (deprive(p)) cool(p, SLOT_COGNITIVE, 160);
                } else {
                    // Amnesia always cools down, even when no mob was affected.
                    amnesia(p);
                    cool(p, SLOT_COGNITIVE, 200);
                }
            }
            case ASTRAL_PROJECTION -> {
                // While projected, crouching toggles possession and standing returns to the body.
                // The astral cooldown only gates leaving the body.
                if (crouch && s.body != null) {
                    possess(p, s);
                } else if (s.body != null) {
                    returnToBody(p, s);
                } else if (!cooling(p, SLOT_ASTRAL)) {
                    leaveBody(p, s);
                }
            }
            case MIND_OVER_MATTER -> {
                if (crouch) {
                    // Crouching toggles the mental shield.
                    s.shield = s.shield > 0 ? 0 : 20 * 20;
                    if (s.shield > 0) ActionFx.send(p, ActionFx.PSY_TEMPLE, 12);
                } else if (!cooling(p, SLOT_MIND)) {
                    push(p);
                    cool(p, SLOT_MIND, 60);
                }
            }
            case CEREBRO -> {
                if (cooling(p, SLOT_CEREBRO)) return;
                // The cooldown is applied in choose, once a wheel option comes back.
                GalririaNetwork.openGammaWheel(p, WHEEL);
            }
        }
    }

    /** Targets the mind in sight; a shielded mind is refused. */
    private static LivingEntity mindAt(ServerPlayer p, double reach) {
        LivingEntity t = Fantastic.target(p, reach);
        if (t != null && shielded(t)) {
            say(p, "power.galriria.telepath.shielded");
            return null;
        }
        return t;
    }

    /** TELEPATHIC ASSAULT: freezes the targeted mind for a hundred ticks. */
    private static boolean mindFreeze(ServerPlayer p) {
        LivingEntity t = mindAt(p, 32.0);
        if (t == null) return false;
        freeze(t, 100);
        strain(p, 0.18f);
        ActionFx.send(p, ActionFx.PSY_TEMPLE, 16);
        p.level().playSound(null, t.blockPosition(), SoundEvents.ILLUSIONER_PREPARE_BLINDNESS,
                SoundSource.PLAYERS, 1f, 1.4f);
        return true;
    }

    /**
     * Hold a mind still for {@code ticks}: sets the penance ticks, applies heavy
     * slowness, weakness and mining fatigue plus the mind-locked effect, and makes
     * a mob drop its target and stop moving.
     */
    public static void freeze(LivingEntity t, int ticks) {
        t.setData(GalririaAttachments.PENANCE_TICKS.get(), ticks);
        // Amplifier 9 is level ten. These effects hide their particles but show an icon, while
        // mind-locked also shows particles.
        t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 9, false, false, true));
        t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 9, false, false, true));
        t.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, ticks, 9, false, false, true));
        t.addEffect(new MobEffectInstance(GalririaMobEffects.MIND_LOCKED, ticks, 0, false, true, true));
        if (t instanceof Mob m) {
            m.setTarget(null);
            m.getNavigation().stop();
        }
        if (t.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.ENCHANT, t.getX(), t.getY() + t.getBbHeight(),
                    t.getZ(), 30, 0.3, 0.3, 0.3, 0.6);
        }
    }

    /**
     * Crouched TELEPATHIC ASSAULT: a bolt of mind down the sight line, stopped by
     * walls, hitting the nearest living entity in its path. A shielded mind takes
     * no damage.
     */
    private static boolean psychicBlast(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 eye = p.getEyePosition();
        Vec3 far = eye.add(p.getLookAngle().scale(40.0));
        BlockHitResult wall = level.clip(new ClipContext(eye, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // Stopping the segment at the first wall keeps entities behind it out of reach.
        Vec3 stop = wall.getType() == HitResult.Type.BLOCK ? wall.getLocation() : far;
        LivingEntity hit = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, stop).inflate(1.0), e -> e != p && e.isAlive())) {
            // The 0.4 growth widens small targets. The entry point nearest the eye decides which
            // entity is hit.
            Optional<Vec3> c = e.getBoundingBox().inflate(0.4).clip(eye, stop);
            if (c.isPresent() && c.get().distanceTo(eye) < best) {
                best = c.get().distanceTo(eye);
                hit = e;
            }
        }
        strain(p, 0.10f);
        ActionFx.send(p, ActionFx.PSY_TEMPLE, 10);
        if (hit == null) return true; // a miss still counts as a use
        if (shielded(hit)) {
            say(p, "power.galriria.telepath.shielded");
            return true;
        }
        // Clears the recent-hit immunity so the 11 damage is not swallowed by an earlier hit.
        hit.invulnerableTime = 0;
        hit.hurt(p.damageSources().indirectMagic(p, p), 11f);
        level.sendParticles(ParticleTypes.WITCH, hit.getX(), hit.getY() + hit.getBbHeight() * 0.8,
                hit.getZ(), 20, 0.3, 0.3, 0.3, 0.1);
        level.playSound(null, hit.blockPosition(), SoundEvents.EVOKER_CAST_SPELL,
                SoundSource.PLAYERS, 1f, 1.6f);
        return true;
    }

    /** COGNITIVE MANIPULATION: nearby hostile mobs forget the player. */
    private static void amnesia(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        int n = 0;
        for (Mob m : level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(15.0),
                Mob::isAlive)) {
            // Only enemies and mobs already targeting the player.
            if (!(m instanceof Enemy) && m.getTarget() != p) continue;
            m.setTarget(null);
            m.setLastHurtByMob(null);
            // Only one UUID is stored, so a second telepath overwrites the first.
            m.getPersistentData().putUUID(FORGET, p.getUUID());
            if (m instanceof Creeper c) c.setSwellDir(-1); // defuse a swelling creeper
            level.sendParticles(ParticleTypes.ENCHANT, m.getX(), m.getY() + m.getBbHeight(),
                    m.getZ(), 10, 0.2, 0.2, 0.2, 0.4);
            n++;
        }
        strain(p, 0.22f);
        ActionFx.send(p, ActionFx.PSY_TEMPLE, 20);
        ActionFx.send(p, ActionFx.PSY_WAVE, 16, p.position().add(0, 1, 0),
                new Vec3(15, 0, 0), 1);
        p.displayClientMessage(Component.translatable(
                "power.galriria.telepath.amnesia", n), true);
    }

    /** Whether the mob has been made to forget the given target. */
    public static boolean forgot(Mob m, LivingEntity target) {
        // The key is checked before the UUID is read, so an unmarked mob returns false.
        return m.getPersistentData().hasUUID(FORGET)
                && m.getPersistentData().getUUID(FORGET).equals(target.getUUID());
    }

    /** COGNITIVE MANIPULATION, crouched: blinds and deafens the target. */
    private static boolean deprive(ServerPlayer p) {
        LivingEntity t = mindAt(p, 32.0);
        if (t == null) return false;
        t.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 200, 0));
        t.addEffect(new MobEffectInstance(GalririaMobEffects.DEAFENED, 200, 0));
        if (t instanceof Mob m) m.setTarget(null);
        strain(p, 0.12f);
        ActionFx.send(p, ActionFx.PSY_TEMPLE, 12);
        return true;
    }

    // ---------- from within ----------

    /** ASTRAL PROJECTION: leave a body behind and roam as a spectator. */
    private static void leaveBody(ServerPlayer p, State s) {
        ServerLevel level = p.serverLevel();
        AstralBodyEntity body = new AstralBodyEntity(level, p);
        level.addFreshEntity(body);
        s.body = body;
        // The mode is saved before switching to spectator. Otherwise the restore would bring back
        // spectator.
        s.was = p.gameMode.getGameModeForPlayer();
        p.setGameMode(GameType.SPECTATOR);
        level.playSound(null, p.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 1f, 1.8f);
        say(p, "power.galriria.telepath.astral");
    }

    /** Back in: to the body's position, with the saved game mode restored. */
    private static void returnToBody(ServerPlayer p, State s) {
        if (s.body == null) return;
        // Release first, so the camera is back on the player before the teleport. The body's
        // position is read before discard.
        release(p, s);
        Vec3 at = s.body.position();
        s.body.discard();
        s.body = null;
        // A missing saved game mode falls back to survival.
        p.setGameMode(s.was == null ? GameType.SURVIVAL : s.was);
        p.teleportTo(at.x, at.y, at.z);
        cool(p, SLOT_ASTRAL, 60);
        p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 1f, 1.6f);
    }

    /**
     * POSSESSION: take over the mob the trace finds, or let go of the one
     * currently possessed.
     */
    private static void possess(ServerPlayer p, State s) {
        if (s.possessed >= 0) {
            release(p, s);
            return;
        }
        LivingEntity t = Fantastic.target(p, 24.0);
        // Only a Mob can be possessed, so players are never possessed.
        if (!(t instanceof Mob m) || shielded(t)) {
            say(p, "power.galriria.telepath.no_mind");
            return;
        }
        // Only the entity id is stored. steer and tick look it up again each time and release it
        // if it is gone.
        s.possessed = m.getId();
        m.setTarget(null);
        p.setCamera(m); // view through the possessed mob
        strain(p, 0.20f);
        say(p, "power.galriria.telepath.possessing");
    }

    private static void release(ServerPlayer p, State s) {
        // Calling this again is harmless. Nothing changes when nothing is possessed.
        if (s.possessed < 0) return;
        s.possessed = -1;
        p.setCamera(p);
    }

    /** Drive the possessed mob from the player's movement and attack input. */
    public static void steer(ServerPlayer p, float forward, float strafe, boolean jump,
            boolean attack, float yaw, float pitch) {
        State s = STATES.get(p.getUUID());
        if (s == null || s.possessed < 0) return;
        Entity e = p.serverLevel().getEntity(s.possessed);
        if (!(e instanceof Mob m) || !m.isAlive()) {
            release(p, s);
            return;
        }
        m.setYRot(yaw);
        m.setYHeadRot(yaw);
        m.setYBodyRot(yaw);
        m.setXRot(pitch);
        m.getNavigation().stop();
        m.setTarget(null); // the mob's own AI does not pick targets while possessed
        // Possessed mobs move at 1.6 times their speed attribute. For example, 0.25 becomes 0.4
        // blocks per tick.
        double speed = m.getAttributeValue(Attributes.MOVEMENT_SPEED) * 1.6;
        double r = Math.toRadians(yaw);
        // Yaw 0 faces +z. With forward 1 that gives dz = speed and dx = 0, and with strafe 1 it
        // gives dx = speed. Yaw 90 turns forward into -x.
        double dx = (-Math.sin(r) * forward + Math.cos(r) * strafe) * speed;
        double dz = (Math.cos(r) * forward + Math.sin(r) * strafe) * speed;
        Vec3 v = m.getDeltaMovement();
        // A jump only starts from the ground. Otherwise the current vertical speed is kept, so
        // falling continues.
        m.setDeltaMovement(dx, jump && m.onGround() ? 0.45 : v.y, dz);
        // Marks the new velocity to be sent to clients, since the server set it directly.
        m.hurtMarked = true;
        if (attack) {
            if (m instanceof Creeper c) {
                c.ignite();
            } else {
                Vec3 look = Vec3.directionFromRotation(pitch, yaw);
                LivingEntity best = null;
                for (LivingEntity o : m.level().getEntitiesOfClass(LivingEntity.class,
                        m.getBoundingBox().inflate(3.0), o -> o != m && o != p && o.isAlive())) {
                    Vec3 to = o.position().subtract(m.position());
                    // A dot product above 0.4 means within about 66 degrees of the look direction.
                    // The length check keeps an entity standing on the mob from being normalised
                    // as a zero vector. The first match in list order wins, not the nearest one.
                    if (to.lengthSqr() > 1e-4 && to.normalize().dot(look) > 0.4) {
                        best = o;
                        break;
                    }
                }
                m.swing(InteractionHand.MAIN_HAND);
                if (best != null) m.doHurtTarget(best);
            }
        }
    }

    // ---------- mind over matter ----------

    /** MIND OVER MATTER: shove every nearby entity away from the player. */
    private static void push(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 c = p.position().add(0, 1, 0);
        // Passing p as the excluded entity keeps the player out of the push.
        for (Entity e : level.getEntities(p, p.getBoundingBox().inflate(7.0), Entity::isAlive)) {
            Vec3 out = e.position().subtract(c);
            // An entity right at the centre is pushed along +x, since a zero vector has no
            // direction.
            out = out.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : out.normalize();
            // Projectiles are pushed a little less hard than other entities. Everything also gets
            // 0.35 of lift.
            e.setDeltaMovement(out.scale(e instanceof Projectile ? 1.2 : 1.6).add(0, 0.35, 0));
            e.hurtMarked = true;
        }
        strain(p, 0.10f);
        ActionFx.send(p, ActionFx.PSY_WAVE, 12, c, new Vec3(7, 0, 0), 1);
        ActionFx.send(p, ActionFx.PSY_PUSH, 12);
        level.playSound(null, p.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                SoundSource.PLAYERS, 0.4f, 1.8f);
    }

    // ---------- the CEREBRO ----------

    /**
     * The CEREBRO wheel choice. Option 0 locates every online player and the
     * nearest of several structures; any other option is the warcry, which
     * freezes every unshielded living thing nearby and maxes out rage.
     */
    public static void choose(ServerPlayer p, int option) {
        // The choice arrives on its own, so the power and the cooldown are checked again here.
        if (!PowerManager.hasPower(p, Power.TELEPATH) || cooling(p, SLOT_CEREBRO)) return;
        ServerLevel level = p.serverLevel();
        if (option == 0) {
            p.sendSystemMessage(Component.translatable("power.galriria.telepath.cerebro")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            for (ServerPlayer o : p.server.getPlayerList().getPlayers()) {
                p.sendSystemMessage(Component.literal(" " + o.getName().getString() + ": "
                        + o.getBlockX() + ", " + o.getBlockY() + ", " + o.getBlockZ()
                        + "  (" + o.level().dimension().location().getPath() + ")")
                        .withStyle(ChatFormatting.GRAY));
            }
            for (TagKey<Structure> tag : List.of(StructureTags.VILLAGE,
                    StructureTags.EYE_OF_ENDER_LOCATED, StructureTags.ON_OCEAN_EXPLORER_MAPS,
                    StructureTags.ON_WOODLAND_EXPLORER_MAPS, StructureTags.RUINED_PORTAL)) {
                // Passing false means structures already found are not skipped.
                BlockPos at = level.findNearestMapStructure(tag, p.blockPosition(), 64, false);
                if (at != null) {
                    // The tag path becomes a label. For example, "on_ocean_explorer_maps" becomes
                    // "ocean explorer", "eye_of_ender_located" becomes "stronghold", and
                    // "ruined_portal" becomes "ruined portal".
                    String name = tag.location().getPath()
                            .replace("on_", "").replace("_maps", "")
                            .replace("eye_of_ender_located", "stronghold").replace("_", " ");
                    p.sendSystemMessage(Component.literal(" Nearest " + name + ": "
                            + at.getX() + ", " + at.getZ()).withStyle(ChatFormatting.DARK_AQUA));
                }
            }
            strain(p, 0.15f);
            ActionFx.send(p, ActionFx.PSY_TEMPLE, 30);
            level.playSound(null, p.blockPosition(), SoundEvents.BEACON_AMBIENT,
                    SoundSource.PLAYERS, 1.4f, 1.4f);
            // 20 * 30 = 600 ticks.
            cool(p, SLOT_CEREBRO, 20 * 30);
            return;
        }
        // The warcry: freeze and sedate every unshielded living thing within 50 blocks.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(50), e -> e != p && e.isAlive() && !shielded(e))) {
            freeze(e, 400);
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 400, 3));
            e.addEffect(new MobEffectInstance(GalririaMobEffects.SEDATED, 400, 0, false, true, true));
        }
        // Rage is set straight to 1, so backlash begins on the next tick.
        data(p).setRage(1f);
        of(p).lastUse = p.tickCount;
        ActionFx.send(p, ActionFx.PSY_TEMPLE, 30);
        ActionFx.send(p, ActionFx.PSY_WAVE, 30, p.position().add(0, 1, 0),
                new Vec3(50, 0, 0), 1);
        level.playSound(null, p.blockPosition(), SoundEvents.ILLUSIONER_CAST_SPELL,
                SoundSource.PLAYERS, 2f, 0.6f);
        // 20 * 90 = 1800 ticks.
        cool(p, SLOT_CEREBRO, 20 * 90);
    }

    // ---------- tick ----------

    public static void tick(ServerPlayer p) {
        State s = of(p);
        ServerLevel level = p.serverLevel();
        PowerData d = data(p);

        // Once a second, enemies within 30 blocks glow for the telepath.
        if (p.tickCount % 20 == 0) {
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().inflate(30), e -> e instanceof Enemy && e.isAlive())) {
                // A 40-tick glow refreshed every 20 ticks stays on without a gap.
                e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, false, false, false));
            }
        }

        // A held shield counts down, builds rage and keeps the mind active.
        if (s.shield > 0) {
            s.shield--;
            // At 0.004 per tick, a shield held from rage 0 reaches 1 after 250 ticks. That is well
            // inside its 400-tick span, so holding a shield to the end always ends in backlash.
            d.setRage(Math.min(1f, d.getRage() + 0.004f));
            s.lastUse = p.tickCount;
            if (p.tickCount % 5 == 0) {
                ActionFx.send(p, ActionFx.TP_SHIELD, 8);
            }
        }

        // Astral projection slowly builds rage.
        if (s.body != null) d.setRage(Math.min(1f, d.getRage() + 0.0004f));

        // Rage tapers off after 40 quiet ticks.
        if (p.tickCount - s.lastUse > 40) d.setRage(Math.max(0f, d.getRage() - 0.003f));

        // This runs after the gain and taper of this tick, so a warcry or a full shield trips
        // backlash on the same tick. The shield is dropped, and execute refuses to toggle it back
        // on until backlash ends.
        if (d.getRage() >= 1f && !s.backlash) {
            s.backlash = true;
            s.shield = 0;
            say(p, "power.galriria.telepath.backlash");
            level.playSound(null, p.blockPosition(), SoundEvents.ELDER_GUARDIAN_CURSE,
                    SoundSource.PLAYERS, 1f, 0.8f);
        }
        if (s.backlash) {
            // Backlash has hysteresis. It starts at rage 1 and ends only below 0.35. Tapering
            // alone takes 0.65 / 0.003 ≈ 217 ticks, after the 40 quiet ticks, to get from 1 to
            // 0.35. An active projection slows this, because it adds 0.0004 each tick.
            if (d.getRage() < 0.35f) {
                s.backlash = false;
            } else if (p.tickCount % 20 == 0) {
                p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 60, 0));
                p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0));
                p.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 1));
            }
        }

        // Rage HUD, synced only when rage crosses one of 20 steps.
        int bucket = Math.round(d.getRage() * 20);
        if (bucket != d.getRageBucket()) {
            d.setRageBucket(bucket);
            GalririaNetwork.broadcastRage(p, new SyncRageS2C(p.getId(), d.getRage()));
        }

        // The projection stays within 50 blocks of the body.
        if (s.body != null) {
            if (!s.body.isAlive()) {
                // The body is gone: end the projection and restore the game mode.
                s.body = null;
                p.setGameMode(s.was == null ? GameType.SURVIVAL : s.was);
            } else {
                Vec3 from = s.body.position();
                Vec3 off = p.position().subtract(from);
                // The projection is pulled back to 49.5 blocks rather than 50, so it lands just
                // inside the limit. Here off is longer than 50, so it can be normalised safely.
                // For example, standing 60 blocks out puts the player back at 49.5 along the same
                // line.
                if (off.length() > 50) {
                    Vec3 to = from.add(off.normalize().scale(49.5));
                    p.teleportTo(to.x, to.y, to.z);
                }
                // Let go once the possessed mob is gone or dead.
                if (s.possessed >= 0
                        && !(level.getEntity(s.possessed) instanceof Mob m2 && m2.isAlive())) {
                    release(p, s);
                }
            }
        }
    }

    // ---------- incoming ----------

    public static void incoming(LivingIncomingDamageEvent event) {
        DamageSource src = event.getSource();

        // Hurting a mob that forgot the player makes it remember.
        if (src.getEntity() instanceof ServerPlayer p && event.getEntity() instanceof Mob m
                && forgot(m, p)) {
            // Any damage the player deals that mob clears the mark.
            m.getPersistentData().remove(FORGET);
        }

        // The mental shield cancels projectile and magic damage at a small rage cost.
        if (event.getEntity() instanceof ServerPlayer p) {
            State s = STATES.get(p.getUUID());
            // The shield cancels damage whose direct entity is a projectile, or whose type is in
            // the witch-resistant tag. Each cancelled hit adds 0.04 rage, so 25 such hits from 0
            // reach backlash.
            if (s != null && s.shield > 0
                    && (src.getDirectEntity() instanceof Projectile
                            || src.is(DamageTypeTags.WITCH_RESISTANT_TO))) {
                event.setCanceled(true);
                // strain also refreshes lastUse, so blocked hits delay the taper.
                strain(p, 0.04f);
            }
        }
    }

    /** Damage to the body left behind snaps the player back and passes the hit on. */
    public static void bodyHurt(ServerPlayer p, DamageSource src, float amount) {
        State s = STATES.get(p.getUUID());
        if (s != null && s.body != null) {
            returnToBody(p, s);
            // The player returns first, so the hit is applied with the saved game mode back in
            // place rather than in spectator.
            p.hurt(src, amount);
        }
    }

    /** Drops the player's state, returning from astral projection first. */
    public static void forget(ServerPlayer p) {
        // The entry is removed before returning. returnToBody works on the State passed in, so it
        // still finds the body.
        State s = STATES.remove(p.getUUID());
        if (s != null && s.body != null) returnToBody(p, s);
    }

    /** Returns from astral projection but keeps the player's state. */
    public static void forgetSilently(ServerPlayer p) {
        // Unlike forget, this leaves the State entry, and with it the backlash flag and shield, in
        // the map.
        State s = STATES.get(p.getUUID());
        if (s != null && s.body != null) returnToBody(p, s);
    }
}
