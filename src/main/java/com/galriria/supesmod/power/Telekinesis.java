package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Telekinesis abilities.
 *
 * <ul>
 * <li><b>Grip</b> — grab the item or mob you're looking at and hold it in front of you, then hurl it.
 * Crouch on a living target to crush it instead.</li>
 * <li><b>Projection</b> — a force blast along your gaze; crouch to probe a target instead.</li>
 * <li><b>Environmental</b> — pull apart a 3x3 patch of blocks into your inventory; crouch to toggle
 * the auto-bridge.</li>
 * <li><b>Shields</b> — a five-charge ward, or crouch for a dome of fifteen seconds.</li>
 * <li><b>Network</b> — a scream that hurts and freezes hostile mobs around you.</li>
 * </ul>
 *
 * Cooldowns are kept in the synced power data. State is in-memory only.
 */
public final class Telekinesis {

    private Telekinesis() {}

    /**
     * These index the synced cooldowns in PowerData. Both shield forms share SLOT_SHIELD.
     */
    private static final int SLOT_GRAB = 0;
    private static final int SLOT_PROJECT = 1;
    private static final int SLOT_ENV = 2;
    private static final int SLOT_SHIELD = 3;
    private static final int SLOT_SCREAM = 4;

    /** Per-player state. */
    private static final class State {
        /** The entity we are holding, or {@code -1}. */
        int held = -1;
        /** Blocks out in front of the player to hold it at. */
        double holdAt = 4.0;
        /** Crushing instead of hovering — a deliberate grip on a living thing. */
        boolean crush;
        int crushTicks;
        /** Auto-bridge: lays psi platforms under the player while airborne. */
        boolean bridge;
        /** Ward charges left. */
        int aegis;
        /** Ticks left on the dome. */
        int dome;
        /** Things we have hurled: id → tick it left the hand. */
        final Map<Integer, Long> thrown = new ConcurrentHashMap<>();
    }

    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /** Bridge blocks we have laid and have not yet taken back: pos + the tick to take it back. */
    private record Laid(ResourceKey<Level> level, BlockPos pos, long until) {}
    private static final List<Laid> BRIDGE = new ArrayList<>();

    private static State of(Player p) {
        return STATES.computeIfAbsent(p.getUUID(), k -> new State());
    }

    private static PowerData data(ServerPlayer p) {
        return p.getData(GalririaAttachments.POWER.get());
    }

    private static void say(ServerPlayer p, String key) {
        p.displayClientMessage(Component.translatable(key), true);
    }

    private static boolean cooling(ServerPlayer p, int slot) {
        return data(p).getCooldown(slot) > 0;
    }

    /**
     * Every cooldown change is synced to the client at once.
     */
    private static void cool(ServerPlayer p, int slot, int ticks) {
        data(p).setCooldown(slot, ticks);
        PowerManager.sync(p);
    }

    /** Whether the player is holding something (and not crushing it). */
    public static boolean holding(Player p) {
        // Uses get rather than of, so the query never creates state.
        State s = STATES.get(p.getUUID());
        return s != null && s.held >= 0 && !s.crush;
    }

    /* ---- Abilities --------------------------------------------------------------------- */

    public static boolean owns(PowerAbility a) {
        return a == PowerAbility.TK_GRIP || a == PowerAbility.PSIONIC_PROJECTION
                || a == PowerAbility.ENVIRONMENTAL_TK || a == PowerAbility.PSIONIC_SHIELDS
                || a == PowerAbility.TELEPATHIC_NETWORK;
    }

    public static void execute(ServerPlayer p, PowerAbility a) {
        State s = of(p);
        boolean crouch = p.isShiftKeyDown();

        switch (a) {
            case TK_GRIP -> {
                // Using grip while holding or crushing lets go. This path ignores the cooldown,
                // and let then starts a 20-tick one.
                if (s.held >= 0) { let(p, s); return; }
                if (cooling(p, SLOT_GRAB)) return;
                Entity t = aimed(p, 24.0);
                if (t == null) { say(p, "power.galriria.telekinesis.no_target"); return; }
                s.held = t.getId();
                // Only living things can be crushed; a crouch-grab on an item just holds it.
                s.crush = crouch && t instanceof LivingEntity;
                // A crush lasts 100 ticks. It deals 3 damage whenever the counter is a multiple of
                // ten before the decrement: at 100, 90 and so on down to 10. That is ten hits and
                // 30 damage, after which the grip lets go.
                s.crushTicks = 100;
                // Hold distance is the grab distance clamped to 3–10 blocks. A target 1.5 blocks
                // away is held at 3, and one 18 blocks away at 10.
                s.holdAt = Math.max(3.0, Math.min(10.0, t.distanceTo(p)));
                ActionFx.send(p, ActionFx.PSY_REACH, 14);
                p.level().playSound(null, t.blockPosition(), SoundEvents.BEACON_POWER_SELECT,
                        SoundSource.PLAYERS, 0.8F, 1.8F);
            }
            case PSIONIC_PROJECTION -> {
                if (cooling(p, SLOT_PROJECT)) return;
                if (crouch) {
                    // The cooldown starts only when a target was found, so a miss can be retried
                    // at once.
                    if (probe(p)) cool(p, SLOT_PROJECT, 40);
                    return;
                }
                forceBlast(p);
                cool(p, SLOT_PROJECT, 30);
            }
            case ENVIRONMENTAL_TK -> {
                // The bridge toggle comes before the cooldown check, so it works even while
                // cooling.
                if (crouch) {
                    s.bridge = !s.bridge;
                    say(p, s.bridge
                            ? "power.galriria.telekinesis.bridge_on"
                            : "power.galriria.telekinesis.bridge_off");
                    return;
                }
                if (cooling(p, SLOT_ENV)) return;
                // The cooldown starts only if at least one block was taken.
                if (deconstruct(p)) cool(p, SLOT_ENV, 10);
            }
            case PSIONIC_SHIELDS -> {
                if (cooling(p, SLOT_SHIELD)) return;
                if (crouch) {
                    // 300 ticks is fifteen seconds at twenty ticks a second. Dome and ward share
                    // one slot, so either blocks the other while cooling.
                    s.dome = 300;
                    ActionFx.send(p, ActionFx.PSY_REACH, 16);
                    p.level().playSound(null, p.blockPosition(), SoundEvents.BEACON_ACTIVATE,
                            SoundSource.PLAYERS, 1.2F, 1.5F);
                    cool(p, SLOT_SHIELD, 600);
                    return;
                }
                // Charges are set, not added: recasting tops the ward up to five.
                s.aegis = 5;
                ActionFx.send(p, ActionFx.PSY_REACH, 10);
                p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.PLAYERS, 1.4F, 0.8F);
                cool(p, SLOT_SHIELD, 300);
            }
            case TELEPATHIC_NETWORK -> {
                if (cooling(p, SLOT_SCREAM)) return;
                scream(p);
                cool(p, SLOT_SCREAM, 400);
            }
            default -> {}
        }
    }

    /** The nearest item or living thing on the aiming line. */
    private static Entity aimed(ServerPlayer p, double reach) {
        Vec3 eye = p.getEyePosition();
        Vec3 far = eye.add(p.getLookAngle().scale(reach));
        Entity best = null;
        double near = Double.MAX_VALUE;
        // Passing p as the excluded entity leaves the caster out. The search box is padded by 1.5
        // and each candidate's own box by 0.5, so a line that misses by half a block still counts.
        for (Entity e : p.level().getEntities(p, new AABB(eye, far).inflate(1.5),
                e1 -> e1.isAlive() && (e1 instanceof LivingEntity || e1 instanceof ItemEntity))) {
            AABB box = e.getBoundingBox().inflate(0.5);
            Optional<Vec3> clip = box.clip(eye, far);
            // The entity whose padded box the line enters closest to the eye wins.
            if (clip.isPresent() && clip.get().distanceTo(eye) < near) {
                near = clip.get().distanceTo(eye);
                best = e;
            }
        }
        return best;
    }

    private static void let(ServerPlayer p, State s) {
        Entity e = p.serverLevel().getEntity(s.held);
        if (e != null) e.setNoGravity(false);
        s.held = -1;
        s.crush = false;
        cool(p, SLOT_GRAB, 20);
    }

    /** Throw whatever is held along the player's gaze. */
    public static void hurl(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        // Only a hovering hold can be hurled, never a crush.
        if (s == null || s.held < 0 || s.crush) return;
        Entity e = p.serverLevel().getEntity(s.held);
        if (e != null) {
            e.setNoGravity(false);
            e.setDeltaMovement(p.getLookAngle().scale(2.6).add(0.0, 0.2, 0.0));
            // hurtMarked makes the server send the new velocity to clients.
            e.hurtMarked = true;
            // Keyed by entity id, with the game time of the throw. The tick uses this to time out
            // after 40 ticks and to ignore floor contact for the first three.
            s.thrown.put(e.getId(), p.level().getGameTime());
            ActionFx.send(p, ActionFx.PSY_PUSH, 10);
            p.level().playSound(null, p.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM,
                    SoundSource.PLAYERS, 0.4F, 2.0F);
        }
        // The hold ends even if the entity has vanished, and the 20-tick cooldown still applies.
        s.held = -1;
        cool(p, SLOT_GRAB, 20);
    }

    /**
     * Push. A force ray along the gaze: {@link #fragile} blocks on the way are broken, any other
     * solid block stops it, and the first mob on the line is hurt and flung along the gaze.
     */
    private static void forceBlast(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getLookAngle();
        Vec3 far = eye.add(look.scale(36.0));
        // Walk the ray, breaking fragile blocks; the first solid block stops it.
        Vec3 stop = far;
        // The ray goes in half-block steps out to 35.5 blocks. A fragile block is broken and the
        // ray continues through it.
        for (double d = 0.5; d < 36.0; d += 0.5) {
            Vec3 at = eye.add(look.scale(d));
            BlockPos bp = BlockPos.containing(at);
            var st = level.getBlockState(bp);
            if (fragile(st)) {
                level.destroyBlock(bp, false, p);
            } else if (!st.getCollisionShape(level, bp).isEmpty()) {
                stop = at;
                break;
            }
        }
        // First mob on the line takes the hit.
        LivingEntity hit = null;
        double best = Double.MAX_VALUE;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, stop).inflate(1.0), e1 -> e1 != p && e1.isAlive())) {
            var clip = e.getBoundingBox().inflate(0.4).clip(eye, stop);
            if (clip.isPresent() && clip.get().distanceTo(eye) < best) {
                best = clip.get().distanceTo(eye);
                hit = e;
            }
        }
        if (hit != null) {
            // The end point moves to where the mob was struck, so the impact below centres there.
            stop = eye.add(look.scale(best));
            // Resetting invulnerableTime lets the hit land even if the target was hurt moments
            // ago.
            hit.invulnerableTime = 0;
            hit.hurt(p.damageSources().playerAttack(p), 9.0F);
            Fantastic.fling(hit, look.scale(2.2).add(0.0, 0.5, 0.0));
        }
        // Impact: fragile blocks around the end point give way too.
        BlockPos c = BlockPos.containing(stop);
        // Impact clears fragile blocks in the 3x3x3 cube around the end point, without drops.
        for (BlockPos bp : BlockPos.betweenClosed(c.offset(-1, -1, -1), c.offset(1, 1, 1))) {
            if (fragile(level.getBlockState(bp))) level.destroyBlock(bp, false, p);
        }
        ActionFx.send(p, ActionFx.PSY_BEAM, 8, eye.add(look.scale(0.6)).add(0.0, -0.25, 0.0), stop, 0);
        ActionFx.send(p, ActionFx.PSY_PUSH, 10);
        level.sendParticles(ParticleTypes.END_ROD, stop.x, stop.y, stop.z, 20, 0.3, 0.3, 0.3, 0.15);
        level.playSound(null, p.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 0.5F, 1.6F);
    }

    /** Blocks a psionic shove breaks through: leaves, glass and impermeable blocks. */
    private static boolean fragile(net.minecraft.world.level.block.state.BlockState st) {
        return st.is(net.minecraft.tags.BlockTags.LEAVES)
                || st.is(net.neoforged.neoforge.common.Tags.Blocks.GLASS_BLOCKS)
                || st.is(net.neoforged.neoforge.common.Tags.Blocks.GLASS_PANES)
                || st.is(net.minecraft.tags.BlockTags.IMPERMEABLE);
    }

    /**
     * Read a mind like a book. Name, health, armour, equipment, and for players the hotbar.
     * Returns whether there was something to read.
     */
    private static boolean probe(ServerPlayer p) {
        LivingEntity t = Fantastic.target(p, 32.0);
        if (t == null) { say(p, "power.galriria.telekinesis.no_target"); return false; }
        var out = net.minecraft.ChatFormatting.LIGHT_PURPLE;
        p.sendSystemMessage(Component.translatable("power.galriria.telekinesis.probe", t.getDisplayName()).withStyle(out));
        p.sendSystemMessage(Component.literal(String.format(" Health: %.1f / %.1f   Armor: %d",
                t.getHealth(), t.getMaxHealth(), t.getArmorValue())).withStyle(net.minecraft.ChatFormatting.GRAY));
        for (var slot : net.minecraft.world.entity.EquipmentSlot.values()) {
            var st = t.getItemBySlot(slot);
            if (!st.isEmpty()) p.sendSystemMessage(Component.literal(
                    " " + slot.getName() + ": ").append(st.getHoverName()).withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        if (t instanceof Player victim) {
            int shown = 0;
            // Inventory slots 0 to 8 are the hotbar.
            for (int i = 0; i < 9; i++) {
                var st = victim.getInventory().getItem(i);
                if (st.isEmpty()) continue;
                p.sendSystemMessage(Component.literal(
                        " Hotbar " + (i + 1) + ": " + st.getCount() + "x ").append(st.getHoverName())
                        .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
                shown++;
            }
            if (shown == 0) p.sendSystemMessage(Component.literal(" Hotbar empty").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        }
        ActionFx.send(p, ActionFx.PSY_TEMPLE, 14);
        return true;
    }

    /** Breaks up to nine blocks against the face you're looking at, and lifts them to you. */
    private static boolean deconstruct(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 eye = p.getEyePosition();
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(p.getLookAngle().scale(24.0)),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        if (hit.getType() != HitResult.Type.BLOCK) return false;
        Direction face = hit.getDirection();
        BlockPos c = hit.getBlockPos();
        int taken = 0;
        for (int a = -1; a <= 1; a++) {
            for (int b = -1; b <= 1; b++) {
                // The 3x3 lies in the plane of the hit face. For example, hitting a floor (Y axis)
                // takes blocks spread in X and Z.
                BlockPos bp = switch (face.getAxis()) {
                    case X -> c.offset(0, a, b);
                    case Y -> c.offset(a, 0, b);
                    case Z -> c.offset(a, b, 0);
                };
                BlockState st = level.getBlockState(bp);
                // A negative destroy speed marks an unbreakable block. It is skipped, as are air,
                // blocks the player may not change, and psi platforms, so bridges cannot be
                // harvested.
                if (st.isAir() || st.getDestroySpeed(level, bp) < 0.0F) continue;
                if (!level.mayInteract(p, bp)) continue;
                if (st.is(GalririaBlocks.PSI_PLATFORM.get())) continue;

                // Drops as the held tool would get them, into the inventory; overflow is dropped at the player.
                for (ItemStack drop : Block.getDrops(st, level, bp, level.getBlockEntity(bp), p, p.getMainHandItem())) {
                    if (!p.getInventory().add(drop)) p.drop(drop, false);
                }
                // Removal passes false, so the only drops are those handed out above.
                level.removeBlock(bp, false);
                level.sendParticles(ParticleTypes.END_ROD, bp.getX() + 0.5, bp.getY() + 0.5,
                        bp.getZ() + 0.5, 2, 0.2, 0.2, 0.2, 0.02);
                taken++;
            }
        }
        if (taken > 0) {
            ActionFx.send(p, ActionFx.PSY_REACH, 8);
            level.playSound(null, c, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.6F, 1.6F);
        }
        return taken > 0;
    }

    /**
     * Hurts and freezes every hostile mob, or mob targeting the player, within twenty blocks.
     */
    private static void scream(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        // The area is a box reaching twenty blocks out from the player's box, not a sphere.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(20),
                e1 -> e1 != p && e1.isAlive()
                        && (e1 instanceof Enemy || (e1 instanceof Mob m && m.getTarget() == p)))) {
            e.invulnerableTime = 0;
            e.hurt(p.damageSources().indirectMagic(p, p), 10.0F);
            Telepath.freeze(e, 60);
        }
        ActionFx.send(p, ActionFx.PSY_WAVE, 20, p.position().add(0, 1.0, 0), new Vec3(20, 0, 0), 0);
        ActionFx.send(p, ActionFx.PSY_TEMPLE, 20);
        level.playSound(null, p.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.4F, 0.8F);
        level.playSound(null, p.blockPosition(), SoundEvents.GHAST_SCREAM, SoundSource.PLAYERS, 1.0F, 1.6F);
    }

    /* ---- Per-tick --------------------------------------------------------------------- */

    public static void tick(ServerPlayer p) {
        State s = of(p);
        ServerLevel level = p.serverLevel();
        long now = level.getGameTime();

        // Held thing: float it in front of the eye, or hold someone still.
        if (s.held >= 0) {
            Entity e = level.getEntity(s.held);
            if (e == null || !e.isAlive() || e.distanceTo(p) > 40.0) {
                if (e != null) e.setNoGravity(false);
                else for (ServerLevel other : p.getServer().getAllLevels()) {
                    Entity o = other.getEntity(s.held);
                    if (o != null) o.setNoGravity(false);
                }
                s.held = -1;
            } else if (s.crush) {
                // Pin the target in place.
                e.setDeltaMovement(Vec3.ZERO);
                e.hurtMarked = true;
                if (e instanceof LivingEntity l) {
                    l.setData(GalririaAttachments.PENANCE_TICKS.get(), 4);
                    if (s.crushTicks % 10 == 0) {
                        l.invulnerableTime = 0;
                        // Crush damage is MAGIC, so a target with telekinesis loses all of it to
                        // incoming, which cancels magic damage for them.
                        l.hurt(p.damageSources().source(net.minecraft.world.damagesource.DamageTypes.MAGIC, p), 3.0F);
                        level.sendParticles(ParticleTypes.END_ROD, l.getX(), l.getY() + l.getBbHeight() * 0.5,
                                l.getZ(), 6, 0.3, 0.3, 0.3, 0.02);
                    }
                }
                if (--s.crushTicks <= 0) {
                    let(p, s); // Crush is over; let go
                } else if (p.tickCount % 4 == 0) {
                    ActionFx.send(p, ActionFx.PSY_REACH, 8);
                    ActionFx.send(p, ActionFx.PSY_HOLD, 8, e.getId());
                }
            } else {
                // Half the entity's height is taken off so that its middle, not its feet, sits on
                // the gaze line.
                Vec3 want = p.getEyePosition().add(p.getLookAngle().scale(s.holdAt))
                        .subtract(0.0, e.getBbHeight() * 0.5, 0.0);
                Vec3 to = want.subtract(e.position());
                e.setNoGravity(true);
                // Velocity is 45% of the gap each tick, so 2 blocks off gives 0.9 blocks per tick.
                // Gravity is off so the entity does not sag below the line.
                e.setDeltaMovement(to.scale(0.45));
                // Resetting fall distance every tick means a dropped entity takes no fall damage
                // for the time it was held.
                e.fallDistance = 0.0F;
                e.hurtMarked = true;
                if (e instanceof Mob m) {
                    // Clearing the target and stopping navigation keeps a held mob from pathing or
                    // attacking while gripped.
                    m.setTarget(null);
                    m.getNavigation().stop();
                }
                if (p.tickCount % 4 == 0) {
                    ActionFx.send(p, ActionFx.PSY_REACH, 8);
                    ActionFx.send(p, ActionFx.PSY_HOLD, 8, e.getId());
                }
            }
        }

        // Things we threw: deal the hit once, then forget about them; give up after 40 ticks.
        java.util.Iterator<Map.Entry<Integer, Long>> it = s.thrown.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Long> en = it.next();
            Entity e = level.getEntity(en.getKey());
            // An entry is dropped once its entity is gone or 40 ticks have passed since the throw,
            // whether or not it hit.
            if (e == null || now - en.getValue() > 40) { it.remove(); continue; }
            // Vertical collisions only count after a few ticks, so the launch itself doesn't register.
            boolean struck = e.horizontalCollision || (e.verticalCollision && now - en.getValue() > 3);
            // Everything living that touches the projectile's box, widened by 0.4, takes 8. The
            // entry is removed on the same tick, so each is hit at most once per throw.
            for (LivingEntity o : level.getEntitiesOfClass(LivingEntity.class, e.getBoundingBox().inflate(0.4),
                    o -> o != e && o != p && o.isAlive())) {
                o.hurt(p.damageSources().playerAttack(p), 8.0F);
                struck = true;
            }
            if (struck) {
                // A living projectile takes impact damage too.
                if (e instanceof LivingEntity l) {
                    l.invulnerableTime = 0;
                    l.hurt(p.damageSources().flyIntoWall(), 8.0F);
                }
                level.sendParticles(ParticleTypes.CLOUD, e.getX(), e.getY(), e.getZ(),
                        10, 0.3, 0.3, 0.3, 0.05);
                it.remove();
            }
        }

        // Auto-bridge: while airborne over a replaceable block, lay a 3x3 platform that expires after 300 ticks.
        if (s.bridge) {
            BlockPos under = p.blockPosition().below();
            // Platforms are laid only while the player is airborne over a replaceable block. Every
            // such tick, each replaceable, fluid-free block of the 3x3 becomes a platform.
            if (level.getBlockState(under).canBeReplaced() && !p.onGround()) {
                for (BlockPos bp : BlockPos.betweenClosed(under.offset(-1, 0, -1), under.offset(1, 0, 1))) {
                    if (level.getBlockState(bp).canBeReplaced() && level.getFluidState(bp).isEmpty()) {
                        level.setBlock(bp, GalririaBlocks.PSI_PLATFORM.get().defaultBlockState(), 3);
                        // betweenClosed hands back one reused mutable position, so it must be
                        // copied with immutable() before being stored. Each laid block gets its
                        // own entry, due back 300 ticks later.
                        BRIDGE.add(new Laid(level.dimension(), bp.immutable(), now + 300));
                    }
                }
            }
        }

        if (s.aegis > 0 && p.tickCount % 5 == 0) ActionFx.send(p, ActionFx.TK_AEGIS, 8, s.aegis);
        // While the dome lasts, non-player projectiles inside it are removed and hostile mobs
        // are teleported back out to its rim.
        if (s.dome > 0) {
            s.dome--;
            if (p.tickCount % 5 == 0) ActionFx.send(p, ActionFx.TK_DOME, 8);
            Vec3 c = p.position();
            for (Entity e : level.getEntities(p, p.getBoundingBox().inflate(11.0),
                    e1 -> e1.isAlive())) {
                double d = e.position().distanceTo(c);
                // The box is padded to 11, but only entities whose position is within 10.5 of the
                // player's position count.
                if (d > 10.5) continue;
                // Only projectiles owned by a player pass; unowned ones are removed too.
                if (e instanceof net.minecraft.world.entity.projectile.Projectile pr
                        && !(pr.getOwner() instanceof Player)) {
                    pr.setDeltaMovement(Vec3.ZERO);
                    pr.discard();
                } else if (e instanceof Mob m && e instanceof Enemy) {
                    Vec3 out = e.position().subtract(c).multiply(1, 0, 1);
                    // A mob standing exactly on the player's position has no horizontal direction
                    // to normalise, so it is sent out along +X.
                    out = out.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : out.normalize();
                    // The rim sits at 10.8, just past the dome's 10.5 reach, so a mob sent there
                    // is not caught again on the next tick. The mob keeps its own height.
                    Vec3 to = c.add(out.scale(10.8));
                    m.teleportTo(to.x, e.getY(), to.z);
                    m.getNavigation().stop();
                }
            }
        }
    }

    /** Removes bridge blocks whose time is up. */
    public static void tickBridge(MinecraftServer server) {
        if (BRIDGE.isEmpty()) return;
        java.util.Iterator<Laid> it = BRIDGE.iterator();
        while (it.hasNext()) {
            Laid l = it.next();
            ServerLevel level = server.getLevel(l.level);
            // Entries for a dimension the server no longer has are dropped.
            if (level == null) { it.remove(); continue; }
            // until was taken from this level's game time, so it is compared against the same
            // level's clock.
            if (level.getGameTime() < l.until) continue;
            // The block is removed only if it is still a platform, so anything placed there since
            // stays.
            if (level.getBlockState(l.pos).is(GalririaBlocks.PSI_PLATFORM.get())) {
                level.removeBlock(l.pos, false);
            }
            it.remove();
        }
    }

    /** Removes every bridge block still standing and forgets them all. */
    public static void restoreAll(MinecraftServer server) {
        for (Laid l : BRIDGE) {
            ServerLevel level = server.getLevel(l.level);
            if (level != null && level.getBlockState(l.pos).is(GalririaBlocks.PSI_PLATFORM.get())) {
                level.removeBlock(l.pos, false);
            }
        }
        BRIDGE.clear();
    }

    /* ---- Damage ----------------------------------------------------------------------- */

    /** Magic damage never lands on a telekinetic; other damage is absorbed while the ward has charges. */
    public static void incoming(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !PowerManager.hasPower(p, Power.TELEKINESIS)) return;
        var src = event.getSource();
        // Magic is cancelled before the ward is checked, so it never costs a charge.
        if (src.is(DamageTypes.MAGIC) || src.is(DamageTypes.INDIRECT_MAGIC)
                || src.is(DamageTypeTags.WITCH_RESISTANT_TO)) {
            event.setCanceled(true);
            return;
        }

        State s = STATES.get(p.getUUID());
        if (s == null || s.aegis <= 0) return;
        // Each cancelled hit costs one charge whatever its amount, so five charges stop five hits.
        s.aegis--;
        event.setCanceled(true);
        p.serverLevel().sendParticles(ParticleTypes.END_ROD, p.getX(), p.getY() + 1.0, p.getZ(),
                15, 0.4, 0.6, 0.4, 0.1);
        p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_HIT,
                SoundSource.PLAYERS, 1.2F, 1.4F);
        if (s.aegis == 0) p.level().playSound(null, p.blockPosition(), SoundEvents.GLASS_BREAK,
                SoundSource.PLAYERS, 1.0F, 1.2F);
    }

    /** Drops the player's state and lets go of anything held. */
    public static void forget(ServerPlayer p) {
        State s = STATES.remove(p.getUUID());
        if (s != null && s.held >= 0) {
            Entity e = p.serverLevel().getEntity(s.held);
            // Restores gravity so that a hovering entity does not stay afloat after its holder is
            // forgotten.
            if (e != null) e.setNoGravity(false);
        }
    }
}
