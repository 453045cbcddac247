package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaItems;
import com.galriria.supesmod.registry.GalririaMobEffects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Ghost Rider — two hellfire moves (Hellfire Projection and Demonic Infusion), plus the Penance
 * Stare and the sin ledger it reads.
 */
public final class GhostRiderMoves {

    /** Per-player state: pending barrage shots, balls in flight and active rings. */
    private static final class State {
        int barrage;
        final List<Ball> balls = new ArrayList<>();
        final List<Ring> rings = new ArrayList<>();
    }

    /**
     * One fire ball, moved one step per server tick so it can be stopped by whatever it meets
     * along the way.
     */
    private static final class Ball {

        Vec3 pos;
        final Vec3 vel;
        int life = 60; // 3s of flight

        Ball(Vec3 pos, Vec3 vel) {
            this.pos = pos;
            this.vel = vel;
        }
    }

    /**
     * A ring of fire left on the ground.
     *
     * @param centre where the player stood when it was cast
     * @param until  game time at which the ring goes out
     */
    private record Ring(Vec3 centre, long until) {}

    /** Persistent-data key of the sin ledger (a list of game times). */
    private static final String SINS = "GalririaSins";
    /** How long a sin stays on the ledger, in ticks (5 minutes). */
    private static final long SIN_WINDOW = 6000L;

    /** Custom-data key holding the game time at which an infusion lapses. */
    private static final String INFUSED = "GalririaInfusedUntil";

    /**
     * Keyed by player UUID; an entry lives from the first cast until forget removes it.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private GhostRiderMoves() {
    }

    private static State of(Player player) {
        return STATES.computeIfAbsent(player.getUUID(), id -> new State());
    }

    private static void say(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key), true);
    }

    // --- hub --------------------------------------------------------------------------------

    public static boolean owns(PowerAbility ability) {
        return ability == PowerAbility.HELLFIRE_PROJECTION
                || ability == PowerAbility.DEMONIC_INFUSION;
    }

    public static boolean awake(ServerPlayer player) {
        return player.getData(GalririaAttachments.GHOST_RIDER_ACTIVE.get());
    }

    public static boolean execute(ServerPlayer player, PowerAbility ability) {
        if (!awake(player)) {
            say(player, "power.galriria.ghost_rider.dormant");
            return false;
        }
        State s = of(player);
        boolean crouch = player.isShiftKeyDown();
        switch (ability) {
            case HELLFIRE_PROJECTION -> {
                if (crouch) {
                    ringOfFire(player, s);
                    // 300 ticks = 15 s, 80 ticks = 4 s for the barrage and 40 ticks = 2 s for the
                    // whip.
                    PowerManager.startCooldown(player, ability, 300); // 15s
                } else {
                    // This sets the count rather than adding to it, so a new barrage replaces any
                    // shots still pending.
                    s.barrage = 6; // six balls, one every three ticks
                    PowerManager.startCooldown(player, ability, 80);
                }
            }
            case DEMONIC_INFUSION -> {
                if (crouch) {
                    whip(player);
                    PowerManager.startCooldown(player, ability, 40);
                } else if (infuse(player)) {
                    PowerManager.startCooldown(player, ability, 200); // 10s
                }
            }
            default -> {
            }
        }
        return false;
    }

    // --- Hellfire Whip: a reach sweep of souls ----------------------------------------------

    private static void whip(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(15), other -> other != player && other.isAlive())) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double far = to.length();
            // The box search is square; this cuts it to a 15.5-block reach measured from the eye.
            if (far > 15.5) {
                continue;
            }
            // A cone, not a sphere: only what lies in front of the player is hit.
            Vec3 flat = new Vec3(to.x, 0, to.z).normalize();
            Vec3 lookFlat = new Vec3(look.x, 0, look.z).normalize();
            // The cone keeps targets within about 57 degrees either side of the flat look
            // direction (cos⁻¹ 0.55). It also keeps them within 4 blocks above or below the height
            // the look ray reaches at that distance. A target straight above or below, or a player
            // looking straight up or down, gives a zero flat vector and fails the cone.
            if (flat.dot(lookFlat) < 0.55 || Math.abs(to.y - look.y * far) > 4) {
                continue;
            }
            if (!player.hasLineOfSight(e)) {
                continue;
            }
            e.invulnerableTime = 0; // a second lash is not blocked by the first
            e.hurt(player.damageSources().playerAttack(player), 16f);
            soulFire(e, 160); // 8s
            Fantastic.shove(e, player.position(), 0.6, 0.25);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, e.getX(),
                    e.getY() + e.getBbHeight() * 0.5, e.getZ(), 20, 0.3, 0.4, 0.3, 0.04);
        }
        ActionFx.send(player, ActionFx.GR_CHAIN, 10, -2);
        ActionFx.send(player, ActionFx.GR_LASH, 10);
        Fantastic.sound(player, SoundEvents.CHAIN_BREAK, 1.6f, 0.6f);
        Fantastic.sound(player, SoundEvents.BLAZE_SHOOT, 1.0f, 0.6f);
    }

    /** Applies the soul fire effect and sets the entity alight for at least a second. */
    public static void soulFire(LivingEntity e, int ticks) {
        e.addEffect(new MobEffectInstance(GalririaMobEffects.SOUL_FIRE, ticks, 0));
        // Ticks become whole seconds of fire: 160 ticks give 8 s, and 10 ticks would give 0.5,
        // raised to 1.
        e.igniteForSeconds(Math.max(1, ticks / 20.0f));
    }

    // --- Hellfire Projection: a barrage of fire balls ---------------------------------------

    private static void throwBall(ServerPlayer player, State s) {
        Vec3 look = player.getLookAngle();
        // Two lanes: alternate shots leave from either side of the eye line.
        Vec3 side = new Vec3(-look.z, 0, look.x).normalize()
                .scale(s.barrage % 2 == 0 ? 0.35 : -0.35);
        // Shots leave 0.8 ahead of the eye, 0.35 to the lane side and 0.3 down.
        Vec3 from = player.getEyePosition().add(look.scale(0.8)).add(side).add(0, -0.3, 0);
        // A touch of scatter so a barrage is not one bead.
        double jitter = 0.04;
        // Each axis moves by at most ±0.02 before renormalising. The ball then travels 1.6 blocks
        // per tick.
        Vec3 vel = look.add((player.getRandom().nextDouble() - 0.5) * jitter,
                (player.getRandom().nextDouble() - 0.5) * jitter,
                (player.getRandom().nextDouble() - 0.5) * jitter).normalize().scale(1.6);
        s.balls.add(new Ball(from, vel));
        ActionFx.send(player, ActionFx.GR_HURL, 6, s.barrage % 2);
        Fantastic.sound(player, SoundEvents.GHAST_SHOOT, 0.8f, 1.3f);
    }

    private static void burst(ServerPlayer player, Vec3 at) {
        ServerLevel level = player.serverLevel();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(3), other -> other != player && other.isAlive())) {
            double far = e.getBoundingBox().getCenter().distanceTo(at);
            if (far > 3.5) {
                continue;
            }
            e.invulnerableTime = 0; // every ball of the volley lands in full
            e.hurt(player.damageSources().explosion(player, player),
                    (float) (12 * (1.0 - far / 4.5)));
            soulFire(e, 100);
            Fantastic.shove(e, at, 0.8, 0.3);
        }
        // Glass, wood, leaves and wool around the impact are destroyed; some spots catch fire.
        BlockPos c = BlockPos.containing(at);
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-2, -2, -2), c.offset(2, 2, 2))) {
            // Offsets up to a squared distance of 5 are kept: (2,1,0) is in, while (2,1,1) and
            // (2,2,0) are out.
            if (p.distSqr(c) > 5.0) {
                continue; // round-ish, not a cube: the corners are skipped
            }
            BlockState st = level.getBlockState(p);
            if (meltable(st)) {
                level.levelEvent(2001, p, Block.getId(st)); // block break effect
                level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                // Only about a third of the cleared spots are tried for fire, and only where fire
                // could stand.
                if (player.getRandom().nextInt(3) == 0
                        && Blocks.FIRE.defaultBlockState().canSurvive(level, p)) {
                    level.setBlock(p, Blocks.FIRE.defaultBlockState(), 3);
                }
            }
        }
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 2, 0.4, 0.4, 0.4, 0.0);
        level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 40, 0.8, 0.8, 0.8, 0.12);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y, at.z, 20, 0.6, 0.6, 0.6, 0.08);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.2f, 1.1f);
    }

    /** Blocks a fire ball burst destroys: glass, wooden blocks, leaves and wool. */
    private static boolean meltable(BlockState st) {
        return st.is(Tags.Blocks.GLASS_BLOCKS) || st.is(Tags.Blocks.GLASS_PANES)
                || st.is(BlockTags.LOGS) || st.is(BlockTags.PLANKS)
                || st.is(BlockTags.WOODEN_SLABS) || st.is(BlockTags.WOODEN_STAIRS)
                || st.is(BlockTags.WOODEN_FENCES) || st.is(BlockTags.FENCE_GATES)
                || st.is(BlockTags.WOODEN_DOORS) || st.is(BlockTags.WOODEN_TRAPDOORS)
                || st.is(BlockTags.LEAVES) || st.is(BlockTags.WOOL);
    }

    // --- Ring of Fire -----------------------------------------------------------------------

    /**
     * Burns everything within five blocks now and leaves a ring of fire, five blocks out, at the
     * spot for ten seconds.
     */
    private static void ringOfFire(ServerPlayer player, State s) {
        ServerLevel level = player.serverLevel();
        Vec3 c = player.position();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(5), other -> other != player && other.isAlive())) {
            // This measures from the feet position to the cast point; the box above only narrows
            // the search.
            if (e.position().distanceTo(c) <= 5.5) {
                e.hurt(player.damageSources().playerAttack(player), 8f);
                soulFire(e, 80);
            }
        }
        // 72 spokes × 5 radii from 1 to 5 blocks gives 360 flame particles at once.
        for (int i = 0; i < 72; i++) {
            double a = i * Math.PI * 2 / 72;
            for (double r = 1.0; r <= 5.0; r += 1.0) {
                level.sendParticles(ParticleTypes.FLAME, c.x + Math.cos(a) * r, c.y + 0.2,
                        c.z + Math.sin(a) * r, 1, 0, 0.05, 0, 0.02);
            }
        }
        // Debris of the block underfoot.
        level.sendParticles(new BlockParticleOption(
                ParticleTypes.BLOCK, level.getBlockState(player.blockPosition().below())),
                c.x, c.y + 0.1, c.z, 80, 2.0, 0.1, 2.0, 0.2);
        // Rings are anchored to the cast spot, not the player. They keep running with the caster's
        // state until forget drops it.
        s.rings.add(new Ring(c, level.getGameTime() + 200)); // 10s
        ActionFx.send(player, ActionFx.GR_SLAM, 14);
        Fantastic.sound(player, SoundEvents.GENERIC_EXPLODE.value(), 1.4f, 0.6f);
        Fantastic.sound(player, SoundEvents.FIRECHARGE_USE, 1.6f, 0.5f);
    }

    // --- Demonic Infusion: hellfire in the held item ----------------------------------------

    /**
     * Infuses the held item for 30 seconds; any tiered or damageable item qualifies.
     */
    private static boolean infuse(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        // The && binds tighter than ||. This rejects an empty hand, or an item that is neither
        // tiered nor damageable.
        if (held.isEmpty() || !(held.getItem() instanceof TieredItem) && !held.isDamageableItem()) {
            say(player, "power.galriria.ghost_rider.infuse_invalid");
            return false;
        }
        // 30 s × 20 ticks = 600 ticks from now.
        long until = player.level().getGameTime() + 30L * 20L;
        // The lapse is stored as an absolute game time. Infusing the same stack again overwrites
        // it rather than adding to it.
        CustomData.update(DataComponents.CUSTOM_DATA, held, tag -> tag.putLong(INFUSED, until));
        held.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true); // glint marks the infusion
        ServerLevel level = player.serverLevel();
        Vec3 at = player.position().add(0, 1, 0);
        level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 50, 0.4, 0.5, 0.4, 0.06);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y, at.z, 30, 0.3, 0.4, 0.3, 0.04);
        level.sendParticles(ParticleTypes.LAVA, at.x, at.y, at.z, 10, 0.3, 0.3, 0.3, 0.0);
        ActionFx.send(player, ActionFx.GR_FORGE, 20);
        Fantastic.sound(player, SoundEvents.FIRECHARGE_USE, 1.2f, 0.6f);
        Fantastic.sound(player, SoundEvents.ANVIL_USE, 0.6f, 1.4f);
        say(player, "power.galriria.ghost_rider.infused");
        return true;
    }

    private static long infusedUntil(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Absent custom data and an absent key both read 0, which callers treat as not infused.
        return data == null ? 0L : data.copyTag().getLong(INFUSED);
    }

    /** True while this stack's infusion is still running — the check the combat damage reads. */
    public static boolean infused(ItemStack stack, Level level) {
        return infusedUntil(stack) > level.getGameTime();
    }

    /** The Hellfire twin of each tool kind, or the item itself when there is none. */
    private static Item hellfireOf(Item item) {
        if (item instanceof SwordItem) {
            return GalririaItems.HELLFIRE_SWORD.get();
        }
        if (item instanceof PickaxeItem) {
            return GalririaItems.HELLFIRE_PICKAXE.get();
        }
        if (item instanceof AxeItem) {
            return GalririaItems.HELLFIRE_AXE.get();
        }
        if (item instanceof ShovelItem) {
            return GalririaItems.HELLFIRE_SHOVEL.get();
        }
        if (item instanceof HoeItem) {
            return GalririaItems.HELLFIRE_HOE.get();
        }
        return item;
    }

    /**
     * Lapsed infusions forge: a tool with a Hellfire twin is replaced by it, carrying its wear
     * over proportionally; anything else just loses the infusion mark and glint.
     */
    private static void tickInfusions(ServerPlayer player) {
        Inventory inv = player.getInventory();
        long now = player.level().getGameTime();
        // Every slot the inventory reports is checked, so infused items in the armour and off-hand
        // slots forge too.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            long until = infusedUntil(st);
            // An infusedUntil of 0 means the stack never carried the key. until <= now is the
            // exact complement of infused(), so a stack forges on the first check after its bonus
            // ends.
            if (until == 0L || until > now) {
                continue; // not infused, or still running
            }
            Item to = hellfireOf(st.getItem());
            if (to == st.getItem()) {
                // Nothing to forge: strip the infusion mark.
                CustomData.update(DataComponents.CUSTOM_DATA, st, tag -> tag.remove(INFUSED));
                st.remove(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
                continue;
            }
            // The forged stack is built fresh from the twin item with a count of one. Of the old
            // stack, only its wear is carried across.
            ItemStack forged = new ItemStack(to);
            if (st.isDamageableItem() && forged.isDamageableItem()) {
                // Carry the wear across the two items' own durabilities.
                forged.setDamageValue(Math.min(forged.getMaxDamage() - 1,
                        (int) ((double) st.getDamageValue() / st.getMaxDamage() * forged.getMaxDamage())));
            }
            inv.setItem(i, forged);
            player.serverLevel().sendParticles(ParticleTypes.LARGE_SMOKE, player.getX(),
                    player.getY() + 1, player.getZ(), 20, 0.3, 0.4, 0.3, 0.02);
            Fantastic.sound(player, SoundEvents.FIRE_EXTINGUISH, 1.0f, 0.8f);
            say(player, "power.galriria.ghost_rider.forged");
        }
    }

    // --- Penance Stare ----------------------------------------------------------------------

    /** Number of sins on the player's ledger no older than {@link #SIN_WINDOW}. */
    public static int sins(Player player) {
        // A missing or differently typed entry reads as an empty list, so an absent ledger counts
        // zero sins. The filter by long type is what lets the casts below go to LongTag.
        ListTag list = player.getPersistentData().getList(SINS, Tag.TAG_LONG);
        long now = player.level().getGameTime();
        int n = 0;
        for (int i = 0; i < list.size(); i++) {
            if (now - ((LongTag) list.get(i)).getAsLong() <= SIN_WINDOW) {
                n++;
            }
        }
        return n;
    }

    /** Records a sin now, dropping expired entries from the ledger. */
    public static void sinned(Player player) {
        CompoundTag pd = player.getPersistentData();
        ListTag list = pd.getList(SINS, Tag.TAG_LONG);
        long now = player.level().getGameTime();
        ListTag kept = new ListTag();
        for (int i = 0; i < list.size(); i++) {
            long t = ((LongTag) list.get(i)).getAsLong();
            // Entries stamped after now are dropped as well as those older than the window.
            if (now - t <= SIN_WINDOW && now >= t) {
                kept.add(LongTag.valueOf(t)); // expired sins leave the ledger here
            }
        }
        // Every call adds one entry, so two sins in the same tick count twice.
        kept.add(LongTag.valueOf(now));
        pd.put(SINS, kept);
    }

    /**
     * The Penance Stare on the target within four blocks: a player takes true damage growing with
     * their recent sins and is blinded and burned; anything else is reduced to ash and killed.
     *
     * @return whether the stare landed
     */
    public static boolean penance(ServerPlayer player) {
        if (!awake(player)) {
            say(player, "power.galriria.ghost_rider.dormant");
            return false;
        }
        LivingEntity target = Fantastic.target(player, 4.0);
        if (target == null) {
            player.displayClientMessage(Component.translatable("message.galriria.penance_no_target"), true);
            return false;
        }
        ServerLevel level = player.serverLevel();
        DamageSource trueDamage = player.damageSources().source(DamageTypes.GENERIC_KILL, player);
        Vec3 at = target.getBoundingBox().getCenter();
        // The caster is marked for 20 ticks. Only a player target is marked, for 40.
        player.setData(GalririaAttachments.PENANCE_TICKS.get(), 20);
        ActionFx.send(player, ActionFx.GR_STARE, 24, target.getId());
        if (target instanceof Player victim) {
            int sins = sins(victim);
            // Damage is 4 plus 5 per recent sin: no sins give 4, three give 19.
            float damage = 4f + 5f * sins;
            target.setData(GalririaAttachments.PENANCE_TICKS.get(), 40);
            // Blindness lasts 3 s, with no particles and no icon.
            victim.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, false, false));
            victim.hurt(trueDamage, damage);
            soulFire(victim, 100);
            victim.displayClientMessage(Component.translatable("power.galriria.ghost_rider.judged", sins), true);
        } else {
            level.sendParticles(ParticleTypes.ASH, at.x, at.y, at.z, 120,
                    target.getBbWidth() * 0.5, target.getBbHeight() * 0.5, target.getBbWidth() * 0.5, 0.02);
            level.sendParticles(ParticleTypes.WHITE_ASH, at.x, at.y, at.z, 120,
                    target.getBbWidth() * 0.5, target.getBbHeight() * 0.5, target.getBbWidth() * 0.5, 0.02);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 30,
                    0.3, 0.5, 0.3, 0.03);
            level.sendParticles(ParticleTypes.SOUL, at.x, at.y + 0.5, at.z, 6,
                    0.2, 0.3, 0.2, 0.05);
            target.hurt(trueDamage, Float.MAX_VALUE);
            if (target.isAlive()) {
                target.kill(); // whatever survived the damage dies anyway
            }
        }
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y, at.z, 60,
                0.4, 0.7, 0.4, 0.03);
        Fantastic.sound(player, SoundEvents.SOUL_ESCAPE.value(), 1.4f, 0.5f);
        Fantastic.sound(player, SoundEvents.BLAZE_DEATH, 0.8f, 0.5f);
        return true;
    }

    // --- per-tick ---------------------------------------------------------------------------

    /**
     * Forges lapsed infusions once a second, then fires pending barrage shots, moves the balls in
     * flight and runs the active rings of fire.
     */
    public static void tick(ServerPlayer player) {
        // This uses get, not of, so ticking never creates state. State appears on the first cast
        // and goes when forget removes it.
        State s = STATES.get(player.getUUID());
        // Infusions are checked before the state lookup, so they still lapse and forge for a
        // player who has never cast a move. A lapse is handled up to 19 ticks after it falls due,
        // while infused() already drops the bonus at the due tick.
        if (player.tickCount % 20 == 0) {
            tickInfusions(player);
        }
        if (s == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();

        // One ball leaves every three ticks.
        if (s.barrage > 0 && player.tickCount % 3 == 0) {
            // throwBall reads the count before this decrement, so the lanes alternate as it runs
            // from 6 down to 1.
            throwBall(player, s);
            s.barrage--;
        }

        Iterator<Ball> it = s.balls.iterator();
        while (it.hasNext()) {
            Ball b = it.next();
            Vec3 next = b.pos.add(b.vel);
            BlockHitResult hit = level.clip(new ClipContext(b.pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            Vec3 stop = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : null;
            LivingEntity struck = null;
            // When an entity and a block are both met in one step, the entity takes precedence
            // over the block stop.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(b.pos, next).inflate(0.6),
                    other -> other != player && other.isAlive())) {
                // A slightly enlarged box, so near misses still count as hits.
                if (e.getBoundingBox().inflate(0.4).clip(b.pos, next).isPresent()) {
                    struck = e;
                    break;
                }
            }
            // The trail along this tick's step.
            for (double f = 0.0; f < 1.0; f += 0.34) {
                Vec3 p = b.pos.lerp(next, f);
                level.sendParticles(ParticleTypes.FLAME, p.x, p.y, p.z, 4, 0.12, 0.12, 0.12, 0.01);
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.x, p.y, p.z, 1, 0.08, 0.08, 0.08, 0.0);
            }
            level.sendParticles(ParticleTypes.SMOKE, b.pos.x, b.pos.y, b.pos.z, 1, 0.05, 0.05, 0.05, 0.0);
            // The life counter only drops on a tick with no hit. A ball therefore flies at most 60
            // steps of 1.6 blocks, about 96 blocks, before it bursts where it burned out.
            if (struck != null || stop != null || --b.life <= 0) {
                // Burst in the body, against the surface, or where it burned out.
                burst(player, struck != null ? struck.getBoundingBox().getCenter()
                        : (stop != null ? stop : next));
                it.remove();
            } else {
                b.pos = next;
            }
        }
        // The rings: a slowly turning wall of flame that throws inward and burns whoever stands in it.
        Iterator<Ring> ringIt = s.rings.iterator();
        while (ringIt.hasNext()) {
            Ring r = ringIt.next();
            // A ring is removed only once now passes until, so it burns through the until tick
            // itself: 201 ticks from the cast.
            if (now > r.until()) {
                ringIt.remove();
                continue;
            }
            Vec3 c = r.centre();
            for (int i = 0; i < 18; i++) {
                // At 0.07 rad per tick the ring turns once in about 90 ticks.
                double a = now * 0.07 + i * Math.PI * 2 / 18;
                double x = c.x + Math.cos(a) * 5;
                double z = c.z + Math.sin(a) * 5;
                level.sendParticles(ParticleTypes.FLAME, x, c.y + 0.1, z, 2, 0.08, 0.4, 0.08, 0.02);
                if (i % 3 == 0) {
                    level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, c.y + 0.5, z, 1, 0.05, 0.4, 0.05, 0.02);
                }
            }
            // The sound is keyed to game time, so every ring sounds in step every 8 ticks.
            if (now % 8 == 0) {
                level.playSound(null, c.x, c.y, c.z, SoundEvents.FIRE_AMBIENT,
                        SoundSource.PLAYERS, 1.2f, 0.7f);
            }
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(c, c).inflate(6.5, 3, 6.5),
                    other -> other != player && other.isAlive())) {
                Vec3 off = e.position().subtract(c);
                double d = Math.sqrt(off.x * off.x + off.z * off.z);
                // The search box reaches 6.5 blocks across and 3 up or down. Only this flat band
                // counts as the wall.
                if (d > 4.3 && d < 5.8) { // the wall band around radius 5
                    Vec3 in = new Vec3(-off.x, 0, -off.z).normalize();
                    // This replaces the target's motion rather than adding to it. Each tick it
                    // stays in the band, it is thrown inward at 0.7 horizontally.
                    e.setDeltaMovement(in.scale(0.7).add(0, 0.25, 0));
                    e.hurtMarked = true; // send the shove to the client
                    if (e.invulnerableTime <= 0) { // only when not already in hurt invulnerability
                        e.hurt(player.damageSources().inFire(), 14f);
                        soulFire(e, 100);
                    }
                }
            }
        }
    }

    /**
     * Melee hits with an infused main-hand item deal double damage and apply Wither II for 5s.
     */
    public static void incoming(LivingIncomingDamageEvent event) {
        // Any damage whose direct entity is the player passes here. That covers plain swings, but
        // also the whip, the ring blast, fire ball bursts and the stare from this class. Arrows
        // and other projectiles are their own direct entity and are left out. The ring wall's fire
        // damage names no entity, so it is never doubled.
        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)
                || event.getSource().getDirectEntity() != attacker
                || !infused(attacker.getMainHandItem(), attacker.level())) {
            return;
        }
        event.setAmount(event.getAmount() * 2);
        event.getEntity().addEffect(
                new MobEffectInstance(MobEffects.WITHER, 100, 1));
        attacker.serverLevel().sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                event.getEntity().getX(), event.getEntity().getY() + event.getEntity().getBbHeight() * 0.5,
                event.getEntity().getZ(), 12, 0.3, 0.3, 0.3, 0.03);
    }

    public static void forget(ServerPlayer player) {
        STATES.remove(player.getUUID());
    }
}
