package com.galriria.supesmod.power;

import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.network.SyncRageS2C;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.registry.GalririaItems;
import com.galriria.supesmod.registry.GalririaMobEffects;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Sandman. Mass is the power: it grows on sand and other loose ground, drains in
 * water, in flight and as a giant, and is spent on every ability.
 *
 * <p>The blocks he places (spikes, walls, quicksand) are remembered and the
 * originals are put back once their time is up.</p>
 *
 * <p>Arrows and falls do not hurt him, and fire can condense him into glass,
 * which locks his powers for a while.</p>
 */
public final class Sandman {

    private Sandman() {}

    /** Sand particles used by every effect. */
    private static final DustSand SAND = new DustSand();

    private static final class DustSand {
        final net.minecraft.core.particles.BlockParticleOption particle =
                new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.BLOCK, Blocks.SAND.defaultBlockState());
        final net.minecraft.core.particles.BlockParticleOption dust =
                new net.minecraft.core.particles.BlockParticleOption(
                        net.minecraft.core.particles.ParticleTypes.FALLING_DUST, Blocks.SAND.defaultBlockState());
    }

    private static final class State {
        boolean mace;
        boolean flying;
        boolean giant;
        int choking;   // entity id he holds in a sand-grave
        int choked;    // ticks the grave lasts
        final java.util.List<Storm> storms = new java.util.ArrayList<>();
    }

    /** A living sandstorm he summoned from himself (Living Sandbox). */
    private record Storm(net.minecraft.resources.ResourceKey<Level> level, Vec3 at, long until) {}

    /** A block edit he made, to be remembered and given back. */
    private record Laid(net.minecraft.resources.ResourceKey<Level> level, BlockPos pos,
                        BlockState was, BlockState is, long until) {}

    /**
     * Stances are kept per player id. An entry is created on the first execute, tick or incoming
     * hit.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();
    /**
     * Edits from every player and level go in one list, which tickLaid works through and
     * restoreAll empties when the server stops.
     */
    private static final java.util.List<Laid> LAID = new java.util.ArrayList<>();

    private static State of(Player player) {
        return STATES.computeIfAbsent(player.getUUID(), k -> new State());
    }

    private static PowerData data(ServerPlayer player) {
        return player.getData(GalririaAttachments.POWER.get());
    }

    public static float mass(ServerPlayer player) {
        return data(player).getRage();
    }

    private static void addMass(ServerPlayer player, float by) {
        PowerData data = data(player);
        // Mass is always held within [0, 1].
        data.setRage(Math.max(0.0F, Math.min(1.0F, data.getRage() + by)));
    }

    /** Spend mass, telling him if there was not enough. */
    private static boolean spend(ServerPlayer player, float cost) {
        // When he cannot pay, nothing is deducted.
        if (mass(player) < cost) {
            player.displayClientMessage(Component.translatable("power.galriria.sandman.no_mass"), true);
            return false;
        }
        addMass(player, -cost);
        return true;
    }

    public static boolean glassed(Player player) {
        return player.hasEffect(GalririaMobEffects.GLASSED);
    }

    public static boolean flying(Player player) {
        State s = STATES.get(player.getUUID());
        return s != null && s.flying;
    }

    public static boolean mace(Player player) {
        State s = STATES.get(player.getUUID());
        return s != null && s.mace;
    }

    public static boolean owns(PowerAbility ability) {
        return ability == PowerAbility.SAND_CONSTRUCTS
                || ability == PowerAbility.PARTICLE_DISPLACEMENT
                || ability == PowerAbility.MASS_MANIPULATION
                || ability == PowerAbility.ENVIRONMENTAL_CONTROL
                || ability == PowerAbility.LIVING_SANDBOX;
    }

    public static boolean execute(ServerPlayer player, PowerAbility ability) {
        // Every ability is refused while he is glass, before any state is created or mass spent.
        if (glassed(player)) {
            // Glass does not move.
            player.displayClientMessage(Component.translatable("power.galriria.sandman.glassed"), true);
            return false;
        }
        State s = of(player);
        boolean crouch = player.isShiftKeyDown();
        switch (ability) {
            case SAND_CONSTRUCTS -> {
                if (crouch) {
                    // Sand Spike — a sandstone column erupts under the target.
                    if (spike(player)) {
                        PowerManager.startCooldown(player, ability, 40);
                    }
                    return false;
                }
                // Weapons: the mace stance — harder punches + extra reach.
                s.mace = !s.mace;
                refresh(player, s);
                burst(player, 30);
                Fantastic.sound(player, SoundEvents.SAND_PLACE, 1.2F, s.mace ? 0.6F : 1.2F);
                say(player, s.mace ? "power.galriria.sandman.mace_on" : "power.galriria.sandman.mace_off");
                return false;
            }
            case PARTICLE_DISPLACEMENT -> {
                if (crouch) {
                    // Sand Scatter — warp through the grains to where you look.
                    if (spend(player, 0.1F)) {
                        scatter(player);
                        PowerManager.startCooldown(player, ability, 40);
                    }
                    return false;
                }
                // Movement: fly as swirling sand.
                s.flying = !s.flying && mass(player) > 0.05F;
                say(player, s.flying ? "power.galriria.sandman.storm_on" : "power.galriria.sandman.storm_off");
                PowerManager.sync(player);
                return false;
            }
            case MASS_MANIPULATION -> {
                if (crouch) {
                    // Sand Suffocation — the grains around a head keep cutting in.
                    if (spend(player, 0.1F) && suffocate(player, s)) {
                        PowerManager.startCooldown(player, ability, 80);
                    }
                    return false;
                }
                // Growth: toggle the giant. It costs dearly and shrinks back when the mass runs out.
                if (s.giant) {
                    s.giant = false;
                    refresh(player, s);
                    burst(player, 80);
                    ActionFx.send(player, ActionFx.SAND_SWELL, 20);
                    Fantastic.sound(player, SoundEvents.SAND_BREAK, 1.6F, 1.3F);
                    return false;
                }
                if (spend(player, 0.5F)) {
                    s.giant = true;
                    refresh(player, s);
                    burst(player, 160);
                    ActionFx.send(player, ActionFx.SAND_SWELL, 20);
                    Fantastic.sound(player, SoundEvents.SAND_PLACE, 2.0F, 0.5F);
                    Fantastic.sound(player, SoundEvents.RAVAGER_ROAR, 0.6F, 0.6F);
                }
                return false;
            }
            case ENVIRONMENTAL_CONTROL -> {
                if (crouch) {
                    // Sand Shield — a wall of packed sand rises in front of him.
                    if (spend(player, 0.15F) && shield(player)) {
                        PowerManager.startCooldown(player, ability, 100);
                    }
                    return false;
                }
                // Sand Trap — the ground under their feet turns to quicksand.
                if (spend(player, 0.2F) && quicksand(player)) {
                    PowerManager.startCooldown(player, ability, 160);
                }
                return false;
            }
            case LIVING_SANDBOX -> {
                // Anything from 0.999 counts as full, and the whole bar is spent.
                if (mass(player) < 0.999F) {
                    say(player, "power.galriria.sandman.not_full");
                    return false;
                }
                addMass(player, -1.0F);
                // The wrath of nature — a swirling storm where he stands.
                s.storms.add(new Storm(player.level().dimension(), player.position(), player.level().getGameTime() + 300));
                Fantastic.sound(player, SoundEvents.ELYTRA_FLYING, 2.0F, 0.5F);
                Fantastic.sound(player, SoundEvents.WIND_CHARGE_BURST.value(), 2.0F, 0.4F);
                ActionFx.send(player, ActionFx.SAND_WRATH, 40);
                say(player, "power.galriria.sandman.wrath");
                PowerManager.startCooldown(player, ability, 600);
                return false;
            }
            default -> {
                return false;
            }
        }
    }

    private static void say(ServerPlayer player, String key) {
        player.displayClientMessage(Component.translatable(key), true);
    }

    /** A puff of sand around him. */
    private static void burst(ServerPlayer player, int count) {
        player.serverLevel().sendParticles(SAND.particle,
                player.getX(), player.getY() + player.getBbHeight() * 0.5, player.getZ(),
                count, 0.4, player.getBbHeight() * 0.4, 0.4, 0.15);
    }

    /**
     * Sand Spike — up to three blocks rise from the target's feet, tipped with
     * dripstone, and fling it upward. The blocks are given back after two seconds;
     * the damage grows with his mass.
     */
    private static boolean spike(ServerPlayer player) {
        LivingEntity target = Fantastic.target(player, 24.0);
        if (target == null) {
            return false;
        }
        // Mass is spent only once a target is found, so a miss costs nothing. Damage is read after
        // paying: mass 0.58 before the spike leaves 0.5, giving 10 + 3 = 13.
        if (!spend(player, 0.08F)) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        BlockPos base = target.blockPosition();
        long until = level.getGameTime() + 40;
        for (int up = 0; up < 3; up++) {
            BlockPos pos = base.above(up);
            BlockState was = level.getBlockState(pos);
            // Only replaceable, non-liquid spots are filled. The hit and fling still happen if
            // none are.
            if (was.canBeReplaced() && !was.liquid()) {
                // The top of the three blocks gets the dripstone tip.
                BlockState is = up == 2 ? Blocks.POINTED_DRIPSTONE.defaultBlockState()
                        : Blocks.SANDSTONE.defaultBlockState();
                level.setBlock(pos, is, 3);
                LAID.add(new Laid(level.dimension(), pos.immutable(), was, is, until));
            }
        }
        target.hurt(player.damageSources().playerAttack(player), 10.0F + mass(player) * 6.0F);
        Fantastic.fling(target, new Vec3(0, 1.4, 0));
        level.sendParticles(SAND.particle, target.getX(), target.getY(), target.getZ(),
                80, 0.4, 1.2, 0.4, 0.2);
        ActionFx.send(player, ActionFx.SAND_PLUNGE, 16);
        Fantastic.sound(player, SoundEvents.POINTED_DRIPSTONE_LAND, 1.4F, 0.6F);
        return true;
    }

    /**
     * Sand Scatter — through the grains he goes, up to twenty blocks to where
     * he looks, a swirl left in his wake. Bars, fences, walls and panes do not stop him.
     */
    private static void scatter(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();
        Vec3 from = player.position();
        Vec3 to = from;
        // The path is sampled every half block, 40 samples at most. Feet and head blocks are
        // checked at each sample. The first blocked sample ends the search, so he lands at the
        // last clear one. If the very first sample is blocked, he stays in place and the mass is
        // still spent.
        for (double d = 0.5; d <= 20.0; d += 0.5) {
            Vec3 at = from.add(look.scale(d));
            BlockPos feet = BlockPos.containing(at);
            boolean blocked = false;
            for (BlockPos pos : new BlockPos[] {feet, feet.above()}) {
                BlockState state = level.getBlockState(pos);
                if (!state.getCollisionShape(level, pos).isEmpty()
                        && !state.is(Blocks.IRON_BARS) && !state.is(BlockTags.FENCES)
                        && !state.is(BlockTags.FENCE_GATES) && !state.is(BlockTags.WALLS)
                        && !state.is(net.neoforged.neoforge.common.Tags.Blocks.GLASS_PANES)) {
                    blocked = true;
                }
            }
            if (blocked) {
                break;
            }
            to = at;
        }
        for (double f = 0.0; f <= 1.0; f += 0.05) {
            Vec3 p = from.lerp(to, f);
            level.sendParticles(SAND.particle, p.x, p.y + 1.0, p.z, 4, 0.3, 0.6, 0.3, 0.05);
        }
        player.teleportTo(to.x, to.y, to.z);
        // The warp resets fall distance so the jump is not counted as a fall.
        player.fallDistance = 0.0F;
        burst(player, 60);
        ActionFx.send(player, ActionFx.SAND_SCATTER, 14);
        Fantastic.sound(player, SoundEvents.SAND_BREAK, 1.6F, 0.8F);
    }

    /** Sand Suffocation — the target's head stays sanded for a while; they cannot see. */
    private static boolean suffocate(ServerPlayer player, State s) {
        LivingEntity target = Fantastic.target(player, 12.0);
        if (target == null) {
            addMass(player, 0.1F);
            return false;
        }
        s.choking = target.getId();
        // The grave lasts for this many of his ticks.
        s.choked = 100;
        ActionFx.send(player, ActionFx.SAND_THRUST, 18);
        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 120, 0));
        Fantastic.sound(player, SoundEvents.SAND_STEP, 1.6F, 0.6F);
        return true;
    }

    /**
     * Sand Trap — the ground under the target's feet goes to quicksand for twenty
     * seconds. Only ordinary solid blocks are taken (unbreakable blocks and block
     * entities are left), and every one is given back afterwards.
     */
    private static boolean quicksand(ServerPlayer player) {
        LivingEntity target = Fantastic.target(player, 24.0);
        BlockPos centre;
        if (target != null) {
            centre = target.blockPosition().below();
        } else {
            net.minecraft.world.phys.BlockHitResult hit = Fantastic.sight(player, 24.0);
            if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) {
                addMass(player, 0.2F);
                return false;
            }
            centre = hit.getBlockPos();
        }
        ServerLevel level = player.serverLevel();
        // That is 400 ticks, twenty seconds, before the blocks are given back.
        long until = level.getGameTime() + 400;
        BlockState sand = GalririaBlocks.QUICKSAND.get().defaultBlockState();
        int made = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Two layers are taken, the centre level and the one below, over a 5x5 square, so
                // at most 50 blocks. When there is a target, the centre is the block under its
                // feet.
                for (int dy = 0; dy >= -1; dy--) {
                    BlockPos pos = centre.offset(dx, dy, dz);
                    BlockState was = level.getBlockState(pos);
                    // Solid, ordinary, unowned blocks only.
                    if (was.isAir() || was.hasBlockEntity()
                            || was.getDestroySpeed(level, pos) < 0.0F
                            || !was.isSolidRender(level, pos)) {
                        continue;
                    }
                    level.setBlock(pos, sand, 3);
                    LAID.add(new Laid(level.dimension(), pos.immutable(), was, sand, until));
                    made++;
                }
            }
        }
        if (made == 0) {
            addMass(player, 0.2F);
            return false;
        }
        level.sendParticles(SAND.particle, centre.getX() + 0.5, centre.getY() + 1, centre.getZ() + 0.5,
                120, 2.0, 0.2, 2.0, 0.1);
        ActionFx.send(player, ActionFx.SAND_PLUNGE, 16);
        Fantastic.sound(player, SoundEvents.SAND_BREAK, 2.0F, 0.5F);
        return true;
    }

    /**
     * Sand Shield — a three-block-wide, three-block-high barrier of packed sand rises
     * two blocks in front of him.
     */
    private static boolean shield(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        net.minecraft.core.Direction facing = player.getDirection();
        net.minecraft.core.Direction across = facing.getClockWise();
        BlockPos centre = player.blockPosition().relative(facing, 2);
        long until = level.getGameTime() + 400;
        BlockState wall = GalririaBlocks.COMPACTED_SAND.get().defaultBlockState();
        int made = 0;
        // The wall runs across his facing, one block to each side, and three blocks up from the
        // level of his feet.
        for (int a = -1; a <= 1; a++) {
            for (int up = 0; up < 3; up++) {
                BlockPos pos = centre.relative(across, a).above(up);
                BlockState was = level.getBlockState(pos);
                if (was.canBeReplaced()) {
                    level.setBlock(pos, wall, 3);
                    LAID.add(new Laid(level.dimension(), pos.immutable(), was, wall, until));
                    made++;
                }
            }
        }
        if (made == 0) {
            addMass(player, 0.15F);
            return false;
        }
        ActionFx.send(player, ActionFx.SAND_PUSH, 14);
        level.sendParticles(SAND.particle, centre.getX() + 0.5, centre.getY() + 1.5,
                centre.getZ() + 0.5, 80, 1.2, 1.2, 1.2, 0.1);
        Fantastic.sound(player, SoundEvents.SAND_PLACE, 2.0F, 0.5F);
        return true;
    }

    // --- Attribute plumbing -------------------------------------------------

    private static final ResourceLocation M_REACH = id("sandman/reach");
    private static final ResourceLocation M_KB = id("sandman/knockback");
    private static final ResourceLocation M_ATK = id("sandman/attack");
    private static final ResourceLocation M_SCALE = id("sandman/scale");
    private static final ResourceLocation M_SPEED = id("sandman/speed");
    private static final ResourceLocation M_GIANT_REACH = id("sandman/giant_reach");

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("galriria", path);
    }

    private static void set(ServerPlayer player, net.minecraft.core.Holder<Attribute> attribute,
                            ResourceLocation id, double amount, AttributeModifier.Operation op) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier had = instance.getModifier(id);
        // A zero amount removes the modifier instead of adding a zero one. Otherwise the modifier
        // is replaced only when the value moved by more than 1.0E-4, so the refresh every ten
        // ticks does not re-add an unchanged one.
        if (Math.abs(amount) < 1.0E-4) {
            if (had != null) {
                instance.removeModifier(id);
            }
            return;
        }
        if (had == null || Math.abs(had.amount() - amount) > 1.0E-4) {
            instance.removeModifier(id);
            instance.addTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    private static void refresh(ServerPlayer player, State s) {
        float m = mass(player);
        // Reach: +2.5 with the mace.
        set(player, Attributes.ENTITY_INTERACTION_RANGE, M_REACH,
                s.mace ? 2.5 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.ATTACK_KNOCKBACK, M_KB,
                s.mace ? 3.0 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        // Giant form: +1.2 scale.
        set(player, Attributes.SCALE, M_SCALE,
                s.giant ? 1.2 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        // The giant reaches further too.
        set(player, Attributes.ENTITY_INTERACTION_RANGE, M_GIANT_REACH,
                s.giant ? 2.0 : 0.0, AttributeModifier.Operation.ADD_VALUE);
        // Mass always adds up to 4 damage. For example, mace and giant at mass 0.5 give 5 + 14 + 2
        // = 21. Bare at mass 0 gives 0, so the modifier is removed.
        double atk = (s.mace ? 5.0 : 0.0) + (s.giant ? 14.0 : 0.0) + 4.0 * m;
        set(player, Attributes.ATTACK_DAMAGE, M_ATK, atk, AttributeModifier.Operation.ADD_VALUE);
        // Flying quickens him.
        set(player, Attributes.MOVEMENT_SPEED, M_SPEED,
                s.flying ? 0.35 : 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    public static void clear(ServerPlayer player) {
        State s = STATES.remove(player.getUUID());
        // Reset his modifiers to the state of no stances.
        State empty = new State();
        // A fresh State clears the stance modifiers, but attack damage still follows his current
        // mass.
        refresh(player, empty);
        // A client sync is needed only when flight was on, since that is the flag clients show.
        if (s != null && s.flying) {
            PowerManager.sync(player);
        }
    }

    public static void tick(ServerPlayer player) {
        State s = of(player);
        ServerLevel level = player.serverLevel();
        PowerData data = data(player);

        // --- Feeding on ground -------------------------------------------
        BlockState under = level.getBlockState(
                BlockPos.containing(player.getX(), player.getY() - 0.2, player.getZ()));
        if (player.isInWater()) {
            // In water, full mass drains in about 84 ticks. On sand, dirt or gravel, 0.004 a tick
            // fills from 0 to 1 in 250 ticks. Other ground takes 2500.
            addMass(player, -0.012F);
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 3, false, true, true));
            if (player.tickCount % 4 == 0) {
                level.sendParticles(SAND.particle, player.getX(), player.getY() + 1.0, player.getZ(),
                        6, 0.3, 0.6, 0.3, 0.02);
            }
        } else if (under.is(BlockTags.SAND) || under.is(BlockTags.DIRT)
                || under.is(Blocks.GRAVEL) || under.is(Blocks.SUSPICIOUS_SAND)
                || under.is(Blocks.SUSPICIOUS_GRAVEL)) {
            addMass(player, 0.004F);
        } else {
            addMass(player, 0.0004F); // other ground feeds him only slowly
        }

        // Glass: he cannot lift off or fly.
        if (glassed(player)) {
            // Horizontal motion is zeroed and upward motion is cut, so he can fall but not rise.
            // hurtMarked pushes the velocity to his client.
            player.setDeltaMovement(0.0, Math.min(0.0, player.getDeltaMovement().y), 0.0);
            player.hurtMarked = true;
            if (s.flying) {
                s.flying = false;
                PowerManager.sync(player);
            }
        }

        // --- Sand storm flight -------------------------------------------
        if (s.flying) {
            // Over ordinary ground the net drain while flying is 0.0011 a tick.
            addMass(player, -0.0015F);
            if (mass(player) <= 0.0F) {
                s.flying = false;
                // Flight ended on the server, so clients are told.
                PowerManager.sync(player);
            }
            if (player.tickCount % 2 == 0) {
                // A small spiral of falling-sand dust around him.
                double a = player.tickCount * 0.5;
                for (int i = 0; i < 4; i++) {
                    double ang = a + i * Math.PI / 2.0;
                    double r = 0.25 + 0.15 * i;
                    level.sendParticles(SAND.dust,
                            player.getX() + Math.cos(ang) * r,
                            player.getY() + 0.15 * i,
                            player.getZ() + Math.sin(ang) * r,
                            1, 0.02, 0.02, 0.02, 0.0);
                }
            }
        }

        // --- Giant drains like everything else he is ---------------------
        if (s.giant) {
            // The giant shrinks back by himself when mass reaches zero. Nothing is refunded.
            addMass(player, -0.0008F);
            if (mass(player) <= 0.0F) {
                s.giant = false;
                burst(player, 80);
            }
        }

        // Attributes every half second (attack damage follows mass).
        if (player.tickCount % 10 == 0) {
            // Mass changes every tick, so attack damage is brought up to date here.
            refresh(player, s);
        }

        // Visible forms: grains drift off him while the mace or the giant is up.
        if ((s.mace || s.giant) && player.tickCount % 3 == 0) {
            double h = player.getBbHeight();
            level.sendParticles(SAND.dust,
                    player.getX() + (player.getRandom().nextDouble() - 0.5) * player.getBbWidth(),
                    player.getY() + h * (0.3 + 0.5 * player.getRandom().nextDouble()),
                    player.getZ() + (player.getRandom().nextDouble() - 0.5) * player.getBbWidth(),
                    1, 0.0, 0.0, 0.0, 0.0);
        }

        // --- Sand Suffocation --------------------------------------------
        if (s.choking != 0) {
            net.minecraft.world.entity.Entity e = level.getEntity(s.choking);
            // The decrement only runs once the victim is found alive, so the grave lasts 99 more
            // ticks after being set to 100. Damage lands at 90, 80, … 10, which is nine hits of
            // 1.5 for 13.5 in all. A dead or missing victim ends the grave at once.
            if (e instanceof LivingEntity victim && victim.isAlive() && --s.choked > 0) {
                if (s.choked % 10 == 0) {
                    // Clearing the hurt cooldown lets each 1.5 hit land even if something else
                    // struck the victim moments before.
                    victim.invulnerableTime = 0;
                    victim.hurt(player.damageSources().inWall(), 1.5F);
                }
                victim.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0));
                // Air drops 10 per tick and is held at -20 at the lowest.
                victim.setAirSupply(Math.max(-20, victim.getAirSupply() - 10));
                level.sendParticles(SAND.particle, victim.getX(), victim.getEyeY(), victim.getZ(),
                        4, 0.2, 0.2, 0.2, 0.02);
            } else {
                s.choking = 0;
            }
        }

        // --- Living Sandbox storms ---------------------------------------
        long now = level.getGameTime();
        java.util.Iterator<Storm> it = s.storms.iterator();
        while (it.hasNext()) {
            Storm storm = it.next();
            if (now > storm.until() || storm.level() != level.dimension()) {
                it.remove();
                continue;
            }
            Vec3 c = storm.at();
            // The column: scattered dust up to six blocks high, plus a cloud at its base.
            for (int i = 0; i < 30; i++) {
                double ang = player.getRandom().nextDouble() * Math.PI * 2;
                double r = player.getRandom().nextDouble() * 10.0;
                level.sendParticles(SAND.dust,
                        c.x + Math.cos(ang) * r, c.y + player.getRandom().nextDouble() * 6.0,
                        c.z + Math.sin(ang) * r, 1, 0.2, 0.0, 0.2, 0.0);
            }
            level.sendParticles(SAND.particle, c.x, c.y + 2.0, c.z, 10, 4.0, 2.0, 4.0, 0.2);
            // The pull — and the buffeting.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new net.minecraft.world.phys.AABB(c, c).inflate(10, 6, 10), e1 -> e1 != player
                            && e1.isAlive())) {
                Vec3 pull = c.subtract(e.position());
                // Within one block of the centre there is no pull, which keeps normalize away from
                // a near-zero vector. The pull itself is horizontal, 0.08 per tick.
                if (pull.lengthSqr() > 1.0) {
                    Vec3 v = pull.normalize().scale(0.08);
                    e.setDeltaMovement(e.getDeltaMovement().add(v.x, 0, v.z));
                    e.hurtMarked = true;
                }
                e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 30, 0));
                // Damage follows game time, so every storm hits at the same instant every 15
                // ticks. Clearing the hurt cooldown makes each 2.5 land.
                if (now % 15 == 0) {
                    e.invulnerableTime = 0;
                    e.hurt(player.damageSources().playerAttack(player), 2.5F);
                }
            }
        }

        // --- Sync the mass to clients in twentieths ----------------------
        int bucket = Math.round(data.getRage() * 20.0F);
        if (bucket != data.getRageBucket()) {
            data.setRageBucket(bucket);
            GalririaNetwork.broadcastRage(player, new SyncRageS2C(player.getId(), data.getRage()));
        }

        // Ambient form state (mace, flying, giant, glassed) for client visuals.
        if (player.tickCount % 5 == 0) {
            ActionFx.send(player, ActionFx.SAND_STATE, 12,
                    new Vec3(s.mace ? 1 : 0, s.flying ? 1 : 0, s.giant ? 1 : 0), Vec3.ZERO,
                    glassed(player) ? 1 : 0);
        }
    }

    /** Give back the blocks he displaced, once their time is up. */
    public static void tickLaid(MinecraftServer server) {
        if (LAID.isEmpty()) {
            return;
        }
        java.util.Iterator<Laid> it = LAID.iterator();
        while (it.hasNext()) {
            Laid l = it.next();
            ServerLevel level = server.getLevel(l.level());
            // A record whose level is no longer loaded is discarded and never restored.
            if (level == null) {
                it.remove();
                continue;
            }
            if (level.getGameTime() < l.until()) {
                continue;
            }
            // Only put things back where his are still standing.
            if (level.getBlockState(l.pos()) == l.is()) {
                level.setBlock(l.pos(), l.was(), 3);
            }
            it.remove();
        }
    }

    /**
     * Gives back every block he displaced, whatever its time, and forgets them all. The last laid
     * goes back first, so a spot laid twice ends with its first original.
     */
    public static void restoreAll(MinecraftServer server) {
        for (int i = LAID.size() - 1; i >= 0; i--) {
            Laid l = LAID.get(i);
            ServerLevel level = server.getLevel(l.level());
            if (level != null && level.getBlockState(l.pos()) == l.is()) {
                level.setBlock(l.pos(), l.was(), 3);
            }
        }
        LAID.clear();
    }

    /** Eating sand or red sand restores a little mass. */
    public static boolean eat(ServerPlayer player, InteractionHand hand) {
        net.minecraft.world.item.ItemStack stack = player.getItemInHand(hand);
        // At full mass no sand is taken. Creative players keep the stack, and twenty sand fill an
        // empty bar.
        if ((!stack.is(Items.SAND) && !stack.is(Items.RED_SAND)) || mass(player) >= 0.999F) {
            return false;
        }
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        addMass(player, 0.05F);
        burst(player, 12);
        Fantastic.sound(player, SoundEvents.SAND_PLACE, 0.8F, 1.2F);
        return true;
    }

    // --- Defence ------------------------------------------------------------

    /**
     * Arrows and falls do not hurt him — there is nothing solid in him.
     * Fire can glass him; as a giant he takes extra fire and drowning damage.
     */
    public static void incoming(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim instanceof ServerPlayer)
                || !PowerManager.hasPower((ServerPlayer) victim, Power.SANDMAN)) {
            return;
        }
        ServerPlayer player = (ServerPlayer) victim;
        DamageSource source = event.getSource();
        // The arrow check is on the direct entity, so an arrow always counts whoever shot it.
        // Cancelled hits return before the glass roll.
        if (source.getDirectEntity() instanceof net.minecraft.world.entity.projectile.AbstractArrow
                || source.is(DamageTypeTags.IS_FALL)) {
            event.setCanceled(true);
            return;
        }
        State s = of(player);
        // Each fire hit has a 35% chance to glass him for 60 ticks, unless he is already glass.
        if (source.is(DamageTypeTags.IS_FIRE) && !glassed(player)
                && player.getRandom().nextFloat() < 0.35F) {
            player.addEffect(new MobEffectInstance(GalririaMobEffects.GLASSED, 60, 0, false, true, true));
            player.serverLevel().sendParticles(
                    net.minecraft.core.particles.ParticleTypes.WHITE_ASH,
                    player.getX(), player.getY() + 1.0, player.getZ(), 30, 0.3, 0.8, 0.3, 0.02);
            Fantastic.sound(player, SoundEvents.GLASS_PLACE, 1.4F, 0.6F);
            player.displayClientMessage(Component.translatable("power.galriria.sandman.glassed"), true);
        }
        if (s.giant && (source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypeTags.IS_DROWNING))) {
            // This applies whether or not he was glassed just above.
            event.setAmount(event.getAmount() * 1.5F);
        }
    }

    /**
     * A lethal explosion with an unstable isotope in the offhand, standing on sand,
     * makes a player without a primary power into Sandman instead: full health,
     * full mass. Returning true swallows the death.
     */
    public static boolean emergeOnLethal(ServerPlayer player, DamageSource source, float amount) {
        // A hit is lethal when its amount reaches current health. Explosions only, and only
        // without a primary power and with the isotope in the offhand.
        if (amount < player.getHealth() || !source.is(DamageTypeTags.IS_EXPLOSION)
                || PowerManager.hasPrimary(player)
                || !player.getOffhandItem().is(GalririaItems.UNSTABLE_ISOTOPE.get())) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        BlockPos centre = BlockPos.containing(player.getX(), player.getY() - 0.2, player.getZ());
        // He must be standing on a 3x3 of sand.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!level.getBlockState(centre.offset(dx, 0, dz)).is(BlockTags.SAND)) {
                    return false;
                }
            }
        }
        // The sand under him is consumed.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                level.setBlock(centre.offset(dx, 0, dz), Blocks.AIR.defaultBlockState(), 3);
            }
        }
        player.getOffhandItem().shrink(1);
        PowerManager.grant(player, Power.SANDMAN);
        player.setHealth(player.getMaxHealth());
        player.clearFire();
        // Mass is set to exactly 1.0, so Living Sandbox is ready at once.
        data(player).setRage(1.0F);
        level.sendParticles(SAND.particle, player.getX(), player.getY() + 1.0, player.getZ(),
                300, 1.2, 1.2, 1.2, 0.3);
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH,
                player.getX(), player.getY() + 1.0, player.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        Fantastic.sound(player, SoundEvents.SAND_BREAK, 2.0F, 0.4F);
        Fantastic.sound(player, SoundEvents.BEACON_ACTIVATE, 1.2F, 0.6F);
        player.displayClientMessage(Component.translatable("power.galriria.sandman.awakened"), false);
        return true;
    }

    public static void forget(ServerPlayer player) {
        // Only the stance state is dropped. His attribute modifiers are left as they are.
        STATES.remove(player.getUUID());
    }
}
