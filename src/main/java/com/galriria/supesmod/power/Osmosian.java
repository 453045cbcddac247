package com.galriria.supesmod.power;

import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaBlocks;
import com.galriria.supesmod.registry.GalririaMobEffects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Osmosian: absorbs a block as a coat, shapes the coat into weapons and
 * projects it as spikes or walls. Look-raycasts, flings and sounds go through
 * {@link Fantastic}.
 */
public final class Osmosian {

    private Osmosian() {}

    // === THE STORED BLOCK =========================================================

    /** The kind of block Osmosian has absorbed (null if he hasn't). */
    public static Block coat(Player player) {
        // getCompound gives an empty tag when the key is missing, so a player with no data reads
        // as having no coat.
        CompoundTag tag = player.getPersistentData().getCompound("GalririaOsmosian");
        if (!tag.contains("Block")) return null;
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Block"));
        // An id that is well-formed but not registered comes back from the block registry as air.
        // That is treated as no coat, like a missing entry.
        Block block = id == null ? null : BuiltInRegistries.BLOCK.get(id);
        return block == null || block == Blocks.AIR ? null : block;
    }

    /** @return the shape he is holding: 0 none, 1 blade, 2 hammer */
    public static int weapon(Player player) {
        return player.getPersistentData().getCompound("GalririaOsmosian").getInt("Weapon");
    }

    private static void store(Player player, Block block, int weapon) {
        CompoundTag tag = new CompoundTag();
        if (block != null) tag.putString("Block", BuiltInRegistries.BLOCK.getKey(block).toString());
        // The weapon is forced to 0 whenever there is no block, so a shape never outlives its
        // coat.
        tag.putInt("Weapon", block == null ? 0 : weapon);
        player.getPersistentData().put("GalririaOsmosian", tag);
    }

    // === THE RECIPE ===============================================================

    /**
     * Tier comes from the block's {@code needs_*_tool} tags; diamond-tier blocks
     * with an explosion resistance of at least 1000 count as tier 4.
     *
     * @return 0 hand, 1 stone, 2 iron, 3 diamond, 4 diamond and blast-proof
     */
    public static int tier(BlockState state) {
        if (state.is(BlockTags.NEEDS_DIAMOND_TOOL)) {
            // needs_diamond_tool is tested first so that a block carrying several tool tags gets
            // its highest tier.
            return state.getBlock().getExplosionResistance() >= 1000f ? 4 : 3;
        }
        if (state.is(BlockTags.NEEDS_IRON_TOOL)) return 2;
        if (state.is(BlockTags.NEEDS_STONE_TOOL)) return 1;
        return 0;
    }

    private static float hardness(BlockState state) {
        // Unbreakable blocks report a negative destroy time, and this clamps it to 0. The cap of
        // 50 keeps very hard blocks from dominating hearts() and the damage formulas.
        return Math.max(0f, Math.min(50f, state.getBlock().defaultDestroyTime()));
    }

    /** Hearts from hardness, blast resistance (log-scaled) and tier, clamped to 1..20. */
    public static float hearts(BlockState state) {
        float blast = state.getBlock().getExplosionResistance();
        // Worked example: hardness 3, blast resistance 9 and tier 2 give 1 + 0.75 + log10(10) *
        // 2.5 + 2 = 6.25 hearts. That is stored as 12.5 absorption points.
        float h = 1f + hardness(state) * 0.25f + (float) Math.log10(1.0 + blast) * 2.5f + tier(state);
        return Math.max(1f, Math.min(20f, h));
    }

    // === THE POWER ================================================================

    public static final int WEAPON_NONE = 0;
    public static final int WEAPON_BLADE = 1;
    public static final int WEAPON_HAMMER = 2;
    private static final String TAG = "GalririaOsmosian";

    public static boolean owns(PowerAbility ability) {
        return ability == PowerAbility.MATTER_ABSORPTION
                || ability == PowerAbility.BIOMELD_WEAPONRY
                || ability == PowerAbility.MATTER_PROJECTION;
    }

    public static boolean execute(ServerPlayer player, PowerAbility ability) {
        boolean crouch = player.isShiftKeyDown();
        switch (ability) {
            case MATTER_ABSORPTION -> {
                if (crouch ? purge(player) : assimilate(player)) {
                    // Cooldowns are 60 ticks for a purge and 20 for an absorb, and they start only
                    // when the action succeeded.
                    PowerManager.startCooldown(player, ability, crouch ? 60 : 20);
                }
            }

            // No cooldown: switching shape is free.
            case BIOMELD_WEAPONRY -> morph(player, crouch ? WEAPON_HAMMER : WEAPON_BLADE);

            case MATTER_PROJECTION -> {
                if (crouch ? wall(player) : spike(player)) {
                    // Cooldowns are 60 ticks for a wall and 8 for a spike, and they likewise start
                    // only on success.
                    PowerManager.startCooldown(player, ability, crouch ? 60 : 8);
                }
            }
            default -> {}
        }
        return false;
    }

    private static void say(ServerPlayer player, String key, Object... args) {
        player.displayClientMessage(Component.translatable(key, args), true);
    }

    // === MATTER ABSORPTION ========================================================

    /** Absorb the block you are looking at, within 4 blocks. */
    private static boolean assimilate(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockHitResult hit = Fantastic.sight(player, 4.0);
        if (hit.getType() != HitResult.Type.BLOCK) {
            say(player, "power.galriria.osmosian.no_block");
            return false;
        }
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);

        // Only solid, breakable blocks without a block entity, and never plasm.
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0f
                || state.hasBlockEntity() || !state.isSolidRender(level, pos)
                || state.is(GalririaBlocks.UNSTABLE_PLASM.get())
        ) {
            say(player, "power.galriria.osmosian.cant_absorb");
            return false;
        }
        Block block = state.getBlock();
        // Hearts come from the block's default state, not from the exact state looked at. The
        // particles below use the exact state.
        float hearts = hearts(block.defaultBlockState());

        // A new coat starts without a weapon shape.
        store(player, block, WEAPON_NONE);
        // refresh() raises MAX_ABSORPTION first so that the absorption set on the next line fits
        // under the new maximum. Swapping the two steps would cap the coat at whatever the
        // previous maximum allowed.
        refresh(player);
        player.setAbsorptionAmount(hearts * 2f);

        // It travels from the block to him.
        Vec3 from = hit.getLocation();
        for (double t = 0; t <= 1.0; t += 0.1) {
            Vec3 point = from.lerp(player.position().add(0, 1, 0), t);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    point.x, point.y, point.z, 3, 0.1, 0.1, 0.1, 0.0);
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                player.getX(), player.getY() + 1, player.getZ(), 60, 0.3, 0.8, 0.3, 0.1);
        level.playSound(null, player.blockPosition(), state.getSoundType().getPlaceSound(),
                SoundSource.PLAYERS, 1.2f, 0.6f);
        Fantastic.sound(player, SoundEvents.ARMOR_EQUIP_NETHERITE.value(), 0.8f, 0.8f);
        ActionFx.send(player, ActionFx.OSMO_ABSORB, 14);
        refresh(player);
        say(player, "power.galriria.osmosian.absorbed", block.getName(), Math.round(hearts));
        return true;
    }

    /**
     * The coat bursts off him, hurting and shoving everything within 6 blocks
     * with a force set by how hard the block was.
     */
    private static boolean purge(ServerPlayer player) {
        Block block = coat(player);
        if (block == null) { say(player, "power.galriria.osmosian.bare"); return false; }
        ServerLevel level = player.serverLevel();
        BlockState state = block.defaultBlockState();
        // Worked example: hardness 3 at tier 2 gives 4 + 1.8 + 8 = 13.8. A target 6 blocks away
        // takes half of that, 6.9.
        float damage = 4f + hardness(state) * 0.6f + tier(state) * 4f;

        Vec3 at = player.position().add(0, 1, 0);
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(6.0), e -> e != player && e.isAlive())) {
            double far = living.position().distanceTo(at);
            // The inflated box is a cube, and this trims it to a 6-block sphere. The distance is
            // measured from chest height to the target's feet.
            if (far > 6.0) continue;
            living.hurt(player.damageSources().playerAttack(player), (float) (damage * (1.0 - far / 12.0)));
            // Pushed away from the centre of the blast.
            Fantastic.shove(living, at, 1.2, 0.35);
        }
        shatter(player, state, 220);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 2, 0.3, 0.3, 0.3, 0.0);
        Fantastic.sound(player, SoundEvents.GENERIC_EXPLODE.value(), 1.0f, 1.4f);
        // The coat is cleared last, since shatter() above still needs the block's state for
        // particles and sound.
        clearCoat(player);
        return true;
    }

    /** The coat breaking apart: a burst of block particles and the block's break sound. */
    private static void shatter(ServerPlayer player, BlockState state, int pieces) {
        ServerLevel level = player.serverLevel();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                player.getX(), player.getY() + 1, player.getZ(), pieces, 0.4, 0.8, 0.4, 0.45);
        level.playSound(null, player.blockPosition(), state.getSoundType().getBreakSound(),
                SoundSource.PLAYERS, 1.4f, 0.7f);
    }

    private static void clearCoat(ServerPlayer player) {
        store(player, null, WEAPON_NONE);
        player.setAbsorptionAmount(0f);
        ActionFx.stop(player, ActionFx.OSMO_COAT);
        refresh(player);
    }

    // === BIOMELD WEAPONRY =========================================================

    private static void morph(ServerPlayer player, int shape) {
        Block block = coat(player);
        if (block == null) { say(player, "power.galriria.osmosian.bare"); return; }
        int now = weapon(player);
        // Asking again for the shape already held drops back to bare hands.
        int next = now == shape ? WEAPON_NONE : shape;
        store(player, block, next);
        refresh(player);
        Fantastic.sound(player, block.defaultBlockState().getSoundType().getPlaceSound(),
                1.0f, next == WEAPON_HAMMER ? 0.6f : 1.4f);
        say(player, next == WEAPON_BLADE ? "power.galriria.osmosian.blade"
                : next == WEAPON_HAMMER ? "power.galriria.osmosian.hammer" : "power.galriria.osmosian.hand");
    }

    private static boolean pay(ServerPlayer player, float absorption) {
        if (coat(player) == null) { say(player, "power.galriria.osmosian.bare"); return false; }
        if (player.getAbsorptionAmount() < absorption) {
            say(player, "power.galriria.osmosian.too_thin"); return false;
        }
        // Callers may only use coat(player) without a null check after this returns true.
        player.setAbsorptionAmount(player.getAbsorptionAmount() - absorption);
        return true;
    }

    /**
     * A spike of the coat's block, driven along the look direction up to 40
     * blocks; it strikes the nearest living thing on that line.
     */
    private static boolean spike(ServerPlayer player) {
        // pay() has confirmed a coat, so coat(player) on the next lines is not null.
        if (!pay(player, 1.0f)) return false;
        ServerLevel level = player.serverLevel();
        BlockState state = coat(player).defaultBlockState();
        int tier = tier(state);

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();

        // Where the spike reaches: to the first wall, or 40 blocks if there isn't one.
        BlockHitResult wall = level.clip(new ClipContext(eye, eye.add(look.scale(40.0)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 end = wall.getType() == HitResult.Type.BLOCK ? wall.getLocation() : eye.add(look.scale(40.0));

        // The nearest living thing on the line is the one struck.
        LivingEntity struck = null;
        double nearest = Double.MAX_VALUE;
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, end).inflate(1.0),
                e -> e != player && e.isAlive())) {
            Optional<Vec3> clip = living.getBoundingBox().inflate(0.3).clip(eye, end);
            // nearest holds a squared distance so the comparison can skip a square root. Take its
            // root before using it as a length, as the code below does.
            if (clip.isPresent() && clip.get().distanceToSqr(eye) < nearest) {
                nearest = clip.get().distanceToSqr(eye);
                struck = living;
            }
        }
        if (struck != null) {
            // This shortens the spike to the struck point, so the particle trail and the end burst
            // stop at the victim instead of at the wall behind it.
            end = eye.add(look.scale(Math.sqrt(nearest)));
            float damage = 4f + tier * 3f + hardness(state) * 0.15f;
            // Part of the damage goes through as magic, more for higher tiers.
            float through = Math.min(0.75f, tier * 0.18f);
            struck.hurt(player.damageSources().playerAttack(player), damage * (1f - through));
            // Reset invulnerability so the second hit lands too.
            struck.invulnerableTime = 0;
            struck.hurt(player.damageSources().indirectMagic(player, player), damage * through);
            Fantastic.shove(struck, eye, 0.5, 0.1);
        }

        // Particle trail along the spike, and a burst where it ends.
        for (double t = 0.5; t < eye.distanceTo(end); t += 0.6) {
            Vec3 point = eye.add(look.scale(t));
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    point.x, point.y, point.z, 2, 0.04, 0.04, 0.04, 0.0);
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                end.x, end.y, end.z, 20, 0.2, 0.2, 0.2, 0.2);
        ActionFx.send(player, ActionFx.OSMO_SHOT, 8, end);
        Fantastic.sound(player, SoundEvents.TRIDENT_THROW.value(), 1.0f, 1.6f);
        return true;
    }

    /** A block placed by wall(), and the game time at which it goes away again. */
    private record Raised(ResourceKey<Level> level, BlockPos pos, BlockState state, long until) {}
    private static final List<Raised> WALLS = new ArrayList<>();

    private static boolean wall(ServerPlayer player) {
        if (coat(player) == null) { say(player, "power.galriria.osmosian.bare"); return false; }
        // The check and the deduction below both use 4 absorption points, the same as two hearts.
        if (player.getAbsorptionAmount() < 4f) { say(player, "power.galriria.osmosian.too_thin"); return false; }
        ServerLevel level = player.serverLevel();
        BlockState state = coat(player).defaultBlockState();

        // A 3x3 wall two blocks ahead.
        Direction facing = player.getDirection();
        Direction across = facing.getClockWise();
        BlockPos centre = player.blockPosition().relative(facing, 2);
        int placed = 0;
        // 300 ticks at 20 ticks per second. Every block of one wall shares the same expiry.
        long until = level.getGameTime() + 300;   // 15 seconds

        for (int across2 = -1; across2 <= 1; across2++) {
            for (int up = 0; up < 3; up++) {
                BlockPos pos = centre.relative(across, across2).above(up);
                // Only replaceable positions are filled, so the wall never overwrites solid
                // blocks. Flag 3 updates neighbours and sends the change to clients.
                if (!level.getBlockState(pos).canBeReplaced()) continue;
                level.setBlock(pos, state, 3);
                WALLS.add(new Raised(level.dimension(), pos.immutable(), state, until));
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 10, 0.3, 0.3, 0.3, 0.1);
                placed++;
            }
        }
        // Absorption is only deducted after at least one block went in, so a wall with no room
        // costs nothing and starts no cooldown.
        if (placed == 0) { say(player, "power.galriria.osmosian.no_room"); return false; }
        player.setAbsorptionAmount(player.getAbsorptionAmount() - 4f);
        ActionFx.send(player, ActionFx.KR_SLAM, 12);
        level.playSound(null, centre, state.getSoundType().getPlaceSound(), SoundSource.PLAYERS, 1.6f, 0.5f);
        Fantastic.sound(player, SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.4f);
        return true;
    }

    /** Removes raised wall blocks once their time is up. */
    public static void tickWalls(MinecraftServer server) {
        if (WALLS.isEmpty()) return;
        Iterator<Raised> it = WALLS.iterator();
        while (it.hasNext()) {
            Raised r = it.next();
            ServerLevel level = server.getLevel(r.level());
            // A dimension the server cannot resolve drops the entry without touching the block.
            if (level == null) { it.remove(); continue; }
            if (level.getGameTime() < r.until()) continue;
            // Only put it back as AIR if it is still OUR wall. If you built over it, leave it.
            if (level.getBlockState(r.pos()) == r.state()) {
                level.setBlock(r.pos(), Blocks.AIR.defaultBlockState(), 3);
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, r.state()),
                        r.pos().getX() + 0.5, r.pos().getY() + 0.5, r.pos().getZ() + 0.5,
                        8, 0.3, 0.3, 0.3, 0.05);
            }
            it.remove();
        }
    }

    // === APPLYING IT TO THE PLAYER ================================================

    private static final ResourceLocation M_ATK = id("osmosian/attack");
    private static final ResourceLocation M_SPD = id("osmosian/speed");
    private static final ResourceLocation M_KB = id("osmosian/knockback");
    private static final ResourceLocation M_RES = id("osmosian/knockback_resistance");
    private static final ResourceLocation M_ARMOR = id("osmosian/armor");
    private static final ResourceLocation M_TOUGH = id("osmosian/toughness");
    private static final ResourceLocation M_ABS = id("osmosian/shell");

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("galriria", path);
    }

    /** Modifiers are REMOVED and re-ADDED, never stacked — stacking one per tick is how attributes die. */
    private static void set(ServerPlayer player, Holder<Attribute> attribute, ResourceLocation id,
                            double amount, AttributeModifier.Operation op) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier had = instance.getModifier(id);
        // An amount of zero removes the modifier instead of adding a no-op one.
        if (Math.abs(amount) < 0.0001) {
            if (had != null) instance.removeModifier(id);
            return;
        }
        // Only replace the modifier when the amount actually changed; it is transient,
        // so it is rebuilt from the stored coat rather than saved.
        if (had == null || Math.abs(had.amount() - amount) > 0.0001) {
            instance.removeModifier(id);
            instance.addTransientModifier(new AttributeModifier(id, amount, op));
        }
    }

    /** Recompute every attribute modifier the current coat gives. */
    private static void refresh(ServerPlayer player) {
        Block block = coat(player);
        if (block == null) {
            // Each id sits on only one attribute, but trying every id on every attribute removes
            // them all without tracking which is which.
            for (Holder<Attribute> a : List.<Holder<Attribute>>of(
                    Attributes.ATTACK_DAMAGE, Attributes.ATTACK_SPEED, Attributes.ATTACK_KNOCKBACK,
                    Attributes.KNOCKBACK_RESISTANCE, Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS,
                    Attributes.MAX_ABSORPTION)) {
                AttributeInstance instance = player.getAttribute(a);
                if (instance != null) {
                    for (ResourceLocation id : List.of(M_ATK, M_SPD, M_KB, M_RES, M_ARMOR, M_TOUGH, M_ABS)) {
                        instance.removeModifier(id);
                    }
                }
            }
            return;
        }

        BlockState state = block.defaultBlockState();
        int tier = tier(state);
        int weapon = weapon(player);

        // Raise MAX absorption so the coat's hearts fit.
        set(player, Attributes.MAX_ABSORPTION, M_ABS, hearts(state) * 2.0, AttributeModifier.Operation.ADD_VALUE);

        // Bare-fist damage from tier and hardness; the weapon shape adds on top.
        double fist = (1.5 * tier) + (Math.min(10, hardness(state)) * 0.30);
        double atk = fist
                + (weapon == WEAPON_BLADE ? 3 + tier : 0)
                + (weapon == WEAPON_HAMMER ? 6 + tier * 2 : 0);
        set(player, Attributes.ATTACK_DAMAGE, M_ATK, atk, AttributeModifier.Operation.ADD_VALUE);

        // A hammer is slow and a blade is fast.
        set(player, Attributes.ATTACK_SPEED, M_SPD, weapon == WEAPON_BLADE ? 2.0 : weapon == WEAPON_HAMMER ? -2.2 : 0, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.ATTACK_KNOCKBACK, M_KB, weapon == WEAPON_HAMMER ? 2.5 : 0, AttributeModifier.Operation.ADD_VALUE);

        // Extras for some blocks: obsidian will not be knocked back, iron adds armour,
        // diamond adds toughness.
        boolean obsidian = block == Blocks.OBSIDIAN || block == Blocks.CRYING_OBSIDIAN;
        set(player, Attributes.KNOCKBACK_RESISTANCE, M_RES, obsidian ? 1.0 : 0, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.ARMOR, M_ARMOR, block == Blocks.IRON_BLOCK ? 6 : 0, AttributeModifier.Operation.ADD_VALUE);
        set(player, Attributes.ARMOR_TOUGHNESS, M_TOUGH, block == Blocks.DIAMOND_BLOCK ? 6 : 0, AttributeModifier.Operation.ADD_VALUE);
    }

    /** Per-tick upkeep of the coat. */
    public static void tick(ServerPlayer player) {
        Block block = coat(player);
        if (block == null) return;

        // The coat breaks once its absorption is used up.
        if (player.getAbsorptionAmount() <= 0.01f) {
            shatter(player, block.defaultBlockState(), 120);
            say(player, "power.galriria.osmosian.cracked");
            clearCoat(player);
            return;
        }

        if (player.tickCount % 5 == 0) {
            // The weapon shape travels in the x component, and the block goes as its numeric
            // registry id.
            ActionFx.send(player, ActionFx.OSMO_COAT, 12, new Vec3(weapon(player), 0, 0),
                    Vec3.ZERO, BuiltInRegistries.BLOCK.getId(block));
        }

        // The effects last 60 ticks and are renewed every 20, so they do not lapse while the coat
        // is worn.
        if (player.tickCount % 20 == 0) {
            refresh(player);

            if (block == Blocks.NETHERITE_BLOCK || block == Blocks.ANCIENT_DEBRIS || block == Blocks.MAGMA_BLOCK) {
                player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 60, 0, false, false, true));
            }
            if (block == Blocks.HONEY_BLOCK) {
                player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false, true));
            }
            if (block == Blocks.SEA_LANTERN || block == Blocks.PRISMARINE || block == Blocks.SPONGE || block == Blocks.WET_SPONGE) {
                player.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 60, 0, false, false, true));
            }
            if (block == Blocks.GLOWSTONE || block == Blocks.SHROOMLIGHT) {
                // 260 ticks stays above the 200 at which night vision starts to flicker.
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 260, 0, false, false, true));
            }
            if (block == Blocks.PACKED_ICE || block == Blocks.BLUE_ICE || block == Blocks.ICE) {
                player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 60, 0, false, false, true));
            }
        }
    }

    /** Delegates to {@link Fantastic}. */
    public static void fling(Entity entity, Vec3 direction) { Fantastic.fling(entity, direction); }

    /** Delegates to {@link Fantastic}. */
    public static BlockHitResult sight(ServerPlayer player, double reach) { return Fantastic.sight(player, reach); }

    /** True while the coat is slime. */
    public static boolean bouncy(Player player) {
        return coat(player) == Blocks.SLIME_BLOCK;
    }

    public static boolean hammerBreaks(ServerPlayer player, BlockState target) {
        Block block = coat(player);
        return block != null && weapon(player) == WEAPON_HAMMER
                && tier(target) <= tier(block.defaultBlockState());
    }

    public static boolean blade(Player player) {
        return coat(player) != null && weapon(player) == WEAPON_BLADE;
    }

    public static void clear(ServerPlayer player) {
        if (coat(player) != null) clearCoat(player);   // drops the absorption too
        else refresh(player);
    }

    // === THE ORIGIN =============================================================

    /** Per player: ticks spent standing on plasm, and which plasm block (as a packed position). */
    private static final Map<UUID, long[]> STANDING = new ConcurrentHashMap<>();

    /** Standing on unstable plasm for 600 calls consumes the block and grants the power. */
    public static void plasmTick(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // Sampling 0.2 below the feet picks the block stood on even when the feet sit exactly on
        // its top face.
        BlockPos under = BlockPos.containing(player.getX(), player.getY() - 0.2, player.getZ());
        boolean on = player.isAlive() && !player.isSpectator()
                && level.getBlockState(under).is(GalririaBlocks.UNSTABLE_PLASM.get());

        long[] track = STANDING.get(player.getUUID());
        if (!on) {
            if (track != null) {
                STANDING.remove(player.getUUID());
                say(player, "power.galriria.osmosian.plasm_left");
            }
            return;
        }
        // track[1] is the packed position of the plasm block. Stepping onto any other position
        // restarts the count from zero.
        if (track == null || track[1] != under.asLong()) {
            // Just stepped on, or moved to another plasm block: start over.
            track = new long[] { 0, under.asLong() };
            STANDING.put(player.getUUID(), track);
            say(player, "power.galriria.osmosian.plasm_start");
        }
        // The long[] is changed in place, so the count survives without putting it back into the
        // map.
        track[0]++;

        player.addEffect(new MobEffectInstance(GalririaMobEffects.CELLULAR_DISRUPTION, 40, 0, false, true, true));

        // One point of magic damage every 30 ticks.
        if (track[0] % 30 == 0) {
            // Without this, the hurt cooldown could swallow the 1-point hit. Over the full 600
            // calls there are 20 such hits, 20 points in all.
            player.invulnerableTime = 0;
            player.hurt(player.damageSources().magic(), 1.0f);
        }
        if (track[0] % 4 == 0) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    player.getX(), player.getY() + 1, player.getZ(), 6, 0.3, 0.8, 0.3, 0.05);
        }
        if (track[0] % 20 == 0) {
            // Worked example: at a count of 20 this shows 29, and at 580 it shows 1.
            int left = (int) ((600 - track[0]) / 20);
            player.displayClientMessage(Component.translatable(
                    "power.galriria.osmosian.plasm_count", left), true);
        }

        if (track[0] < 600) return;

        // Done: the plasm block is consumed.
        STANDING.remove(player.getUUID());
        Vec3 core = Vec3.atCenterOf(under);
        level.setBlock(under, Blocks.AIR.defaultBlockState(), 3);
        for (int i = 0; i < 40; i++) {
            double t = i / 40.0;
            Vec3 point = core.lerp(player.position().add(0, 1, 0), t);
            level.sendParticles(ParticleTypes.END_ROD, point.x, point.y, point.z, 2, 0.15, 0.15, 0.15, 0.02);
        }
        level.sendParticles(ParticleTypes.FLASH, core.x, core.y, core.z, 1, 0, 0, 0, 0);
        level.playSound(null, under, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 1.6f, 0.5f);
        Fantastic.sound(player, SoundEvents.BEACON_ACTIVATE, 1.4f, 0.6f);

        player.removeEffect(GalririaMobEffects.CELLULAR_DISRUPTION);

        // The plasm block is consumed either way. The power is granted only to a player who has
        // none.
        if (PowerManager.get(player).isEmpty()) {
            PowerManager.grant(player, Power.OSMOSIAN);
            player.displayClientMessage(Component.translatable("power.galriria.osmosian.awakened"), false);
        } else {
            // Already has a power: the block is still consumed, nothing is granted.
            player.displayClientMessage(Component.translatable("power.galriria.osmosian.already"), false);
        }
    }

    public static void forget(ServerPlayer player) {
        // The next plasmTick for this player starts counting from zero.
        STANDING.remove(player.getUUID());
    }

    private static final Object UNUSED = GalririaAttachments.class;
}
