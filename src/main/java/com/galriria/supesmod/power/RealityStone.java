package com.galriria.supesmod.power;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The Reality Stone, bent in four ways, named by its four slots: slot 0 makes the bearer
 * Unseen, slot 1 changes the bearer's own Size, slot 2 turns a targeted block into Bubbles,
 * and slot 3 Copies a targeted block so it can be placed again.
 *
 * Size changes the player's scale through the vanilla {@code generic.scale} attribute.
 * Unseen reads the bearer's Unseen toggle from {@link PowerData} and renders the bearer
 * invisible while it is on, pulling mobs that target them off them.
 */
public final class RealityStone {

    /** Slot indices of the Reality Stone's manifestations. Unseen and Size are toggles;
     *  Bubbles and Copy are one-shot acts. */
    public static final int SLOT_UNSEEN = 0;
    public static final int SLOT_SIZE = 1;
    public static final int SLOT_BUBBLES = 2;
    public static final int SLOT_COPY = 3;

    private RealityStone() {}

    /** Which toggle-owner the Reality Stone slots are read from: the Reality Manipulator
     *  while it is the active power, or while it is owned and the stone is not active;
     *  otherwise the stone itself. */
    public static String holder(PowerData d) {
        // When Reality Manipulation is the active power it wins outright. Owning the Manipulator
        // only wins if the Stone is not active, so an active Stone reads its own slots.
        Power active = d.getPower().orElse(null);
        if (active == Power.REALITY_MANIPULATION) {
            return Power.REALITY_MANIPULATION.id();
        }
        if (active != Power.REALITY_STONE && d.hasPowerId(Power.REALITY_MANIPULATION.id())) {
            return Power.REALITY_MANIPULATION.id();
        }
        return Power.REALITY_STONE.id();
    }

    /** The red of the manifestation particles. */
    private static final Vector3f RED = new Vector3f(0.86F, 0.12F, 0.24F);

    /** Reach for Bubbles and Copy, the block the crosshair is on. */
    private static final double REACH = 24.0D;

    /** The smallest scale, at 0 percent, and the largest, at 100 percent. Scale multiplies
     *  the bearer's size; the base is 1.0. */
    private static final double MIN_SCALE = 0.01D;
    private static final double MAX_SCALE = 5.0D;

    /** The scale modifier's id, so we can remove our own and re-add on change. */
    private static final ResourceLocation SIZE_MOD =
            ResourceLocation.fromNamespaceAndPath("galriria", "reality_size");

    /** The last block each player copied, held for each to place again. */
    private static final Map<UUID, BlockState> COPIED = new HashMap<>();

    /** The percent treated as neutral; {@link #scaleFor} gives about the bearer's own
     *  size here. */
    public static final int NEUTRAL_PERCENT = 74;

    /** One server tick for the bearer's toggled manifestations: Unseen and Size. Bubbles
     *  and Copy are one-shot acts and need nothing here. */
    public static void tick(ServerPlayer p, PowerData d) {
        unseen(p, d);
        size(p, d);
    }

    /** End everything: be seen again, return to your size, and forget what you copied. */
    public static void clear(ServerPlayer p) {
        // Clearing the copy here means a later shift-press of Copy reports nothing copied.
        COPIED.remove(p.getUUID());
        // Scale 1.0 removes the modifier rather than adding one of zero.
        setScale(p, 1.0D);
        if (p.isInvisible()) {
            p.setInvisible(false);
        }
    }

    /** Forget all copies. */
    public static void forget() {
        COPIED.clear();
    }

    /** The bearer's Unseen toggle. Renders them invisible while on, and pulls mobs
     *  targeting them off them. */
    private static void unseen(ServerPlayer p, PowerData d) {
        boolean on = d.toggleFor(holder(d), SLOT_UNSEEN);
        // Only writes on a change, so the invisibility flag is not reset every tick.
        if (p.isInvisible() != on) {
            p.setInvisible(on);
        }
        if (!on) {
            return;
        }
        // While unseen, mobs within range drop their target on the bearer, checked every
        // ten ticks rather than every tick.
        if (p.tickCount % 10 == 0) {
            ServerLevel level = p.serverLevel();
            // Mobs are searched 48 blocks out on every side of the bearer's box. Only mobs whose
            // target is this bearer are cleared.
            for (Mob m : level.getEntitiesOfClass(Mob.class,
                    p.getBoundingBox().inflate(48.0D), m -> m.getTarget() == p)) {
                m.setTarget(null);
            }
        }
    }

    /** Whether the bearer is Unseen: they own the Reality Stone or the Reality Manipulator
     *  and the Unseen toggle of {@link #holder} is on. */
    public static boolean isUnseen(PowerData d) {
        // The toggle alone is not enough: a bearer who owns neither power is never unseen,
        // whatever toggle data remains.
        return (d.hasPowerId(Power.REALITY_STONE.id())
                || d.hasPowerId(Power.REALITY_MANIPULATION.id()))
                && d.toggleFor(holder(d), SLOT_UNSEEN);
    }

    /** The bearer's scale, from their Size state. While Size is engaged the attribute holds
     *  the shrink (or any enlarge); while released it holds the normal 1.0, so nothing
     *  lingers after the toggle. */
    private static void size(ServerPlayer p, PowerData d) {
        if (!d.toggleFor(holder(d), SLOT_SIZE)) {
            // This runs every tick while Size is off. It removes the modifier and refreshes
            // dimensions each time.
            setScale(p, 1.0D);
            return;
        }
        double scale = scaleFor(d.getPercentFor(holder(d), SLOT_SIZE));
        AttributeInstance inst = p.getAttribute(Attributes.SCALE);
        // A player without the scale attribute is left untouched.
        if (inst == null) {
            return;
        }
        AttributeModifier existing = inst.getModifier(SIZE_MOD);
        // The modifier adds to the base of 1.0, so it holds scale minus one. For example, scale
        // 0.5 is stored as -0.5.
        double want = scale - 1.0D;
        // The tolerance stops the modifier being rebuilt, and dimensions refreshed, every tick for
        // the same percent.
        if (existing != null && Math.abs(existing.amount() - want) < 1.0E-4D) {
            return; // no change, so skip the refresh
        }
        setScale(p, scale);
    }

    /** The scale for a percent: the smallest at 0, the largest at 100, and about the
     *  bearer's own size near {@link #NEUTRAL_PERCENT}. */
    public static double scaleFor(int percent) {
        // Exponential between MIN_SCALE and MAX_SCALE: every percent multiplies the scale by
        // the same step.
        double t = Math.max(0, Math.min(100, percent)) / 100.0D;
        // The ratio is 500 and t runs 0..1, with the percent clamped first. Each percent
        // multiplies the scale by about 1.064. At 0 the scale is 0.01, at 50 it is about 0.224, at
        // 74 about 0.994, and at 100 it is 5.0.
        return MIN_SCALE * Math.pow(MAX_SCALE / MIN_SCALE, t);
    }

    /** Apply a scale to the bearer, then refresh their dimensions so the size (and the
     *  collision box) actually takes effect. */
    private static void setScale(ServerPlayer p, double scale) {
        AttributeInstance inst = p.getAttribute(Attributes.SCALE);
        if (inst == null) {
            return;
        }
        // Removing first means the add never meets a modifier already under this id.
        inst.removeModifier(SIZE_MOD);
        // Transient, so it is not saved with the player. The tick re-applies it while Size is on.
        if (Math.abs(scale - 1.0D) > 1.0E-4D) {
            inst.addTransientModifier(new AttributeModifier(SIZE_MOD, scale - 1.0D,
                    AttributeModifier.Operation.ADD_VALUE));
        }
        // Without this the hitbox and eye height keep the old size until something else refreshes
        // them.
        p.refreshDimensions();
    }

    /** Bubbles: turn the targeted block into rising bubbles, gone from the world. */
    public static boolean bubbles(ServerPlayer p) {
        BlockPos pos = looking(p);
        if (pos == null) {
            p.displayClientMessage(Component.translatable("power.galriria.stone.nothing_there"), true);
            return false;
        }
        ServerLevel level = p.serverLevel();
        level.removeBlock(pos, false); // the block goes, no drop
        // Each particle sits at a random point inside the removed block's cube.
        for (int i = 0; i < 60; i++) { // a stream of bubbles rising off the spot
            level.sendParticles(ParticleTypes.BUBBLE,
                    pos.getX() + level.random.nextDouble(), pos.getY() + level.random.nextDouble(),
                    pos.getZ() + level.random.nextDouble(), 1, 0.0D, 0.06D, 0.0D, 0.02D);
        }
        for (int i = 0; i < 20; i++) {
            level.sendParticles(ParticleTypes.BUBBLE_POP,
                    pos.getX() + level.random.nextDouble(), pos.getY() + level.random.nextDouble(),
                    pos.getZ() + level.random.nextDouble(), 1, 0.0D, 0.02D, 0.0D, 0.01D);
        }
        flourish(level, pos);
        // A null player means every nearby player hears it, the bearer included.
        level.playSound(null, pos, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.BLOCKS, 1.0F, 1.2F);
        return true;
    }

    /** Blocks in the {@code galriria:not_duplicable} tag, which Copy will neither take nor
     *  overwrite. */
    public static final TagKey<Block> NOT_DUPLICABLE = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("galriria", "not_duplicable"));

    /** Copy and Place in one key: a plain press copies the targeted block into the bearer's
     *  memory, and a <em>shift</em> press places the held copy at the targeted spot; the
     *  copy is kept until a new one replaces it. Returns whether anything happened. */
    public static boolean copy(ServerPlayer p) {
        BlockPos pos = looking(p);
        if (pos == null) {
            p.displayClientMessage(Component.translatable("power.galriria.stone.nothing_there"), true);
            return false;
        }
        ServerLevel level = p.serverLevel();
        // Without shift, the press copies. With shift, it places.
        if (!p.isShiftKeyDown()) {
            BlockState taken = level.getBlockState(pos);
            if (taken.is(NOT_DUPLICABLE)) {
                p.displayClientMessage(Component.translatable("power.galriria.stone.too_rare",
                        taken.getBlock().getName()), true);
                return false;
            }
            // This replaces any earlier copy. Only the block state is kept, not any block-entity
            // contents.
            COPIED.put(p.getUUID(), taken);
            flourish(level, pos);
            p.displayClientMessage(Component.translatable("power.galriria.stone.copied",
                    taken.getBlock().getName()), true);
            return true;
        }
        BlockState held = COPIED.get(p.getUUID());
        if (held == null) {
            p.displayClientMessage(Component.translatable("power.galriria.stone.nothing_copied"), true);
            return false;
        }
        BlockState there = level.getBlockState(pos);
        // The tag also guards the target, so a protected block cannot be overwritten by a placed
        // copy.
        if (there.is(NOT_DUPLICABLE)) {
            p.displayClientMessage(Component.translatable("power.galriria.stone.too_rare",
                    there.getBlock().getName()), true);
            return false;
        }
        // Flag 3 updates neighbours and sends the change to clients. The copy is not used up and
        // can be placed again.
        level.setBlock(pos, held, 3);
        flourish(level, pos);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0F, 1.4F);
        return true;
    }

    /** The block the player is looking at, within reach, or {@code null}. */
    private static BlockPos looking(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getLookAngle().scale(REACH));
        // Outline shapes are hit and fluids are passed through, so water or lava is never the
        // target.
        BlockHitResult hit = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, p));
        // A miss within 24 blocks gives null, which both callers report as nothing there.
        return hit.getType() == HitResult.Type.BLOCK ? hit.getBlockPos() : null;
    }

    /** The red burst a manifestation leaves at the block. */
    private static void flourish(ServerLevel level, BlockPos pos) {
        level.sendParticles(new DustParticleOptions(RED, 1.4F), pos.getX() + 0.5D, pos.getY() + 0.6D,
                pos.getZ() + 0.5D, 26, 0.5D, 0.5D, 0.5D, 0.02D);
    }
}
