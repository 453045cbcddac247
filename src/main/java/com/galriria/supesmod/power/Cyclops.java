package com.galriria.supesmod.power;

import com.galriria.supesmod.item.VisorItem;
import com.galriria.supesmod.network.GalririaNetwork;
import com.galriria.supesmod.registry.GalririaAttachments;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Optic beams. Bare eyes: the beam fires at full output until the close-eyes
 * toggle shuts them, which blinds the player. With the visor: holding the beam
 * slot fires a beam at a chosen output (1 to 5), and sneaking while holding fires
 * a one-shot blast.
 *
 * Output sets both the beam's visual size and its damage; at high output the
 * beam also breaks weak blocks.
 */
public final class Cyclops {
    private Cyclops() {}

    // Abilities by mode: bare = close-eyes, visor = optic output + optic blast.
    private static final List<PowerAbility> BARE = List.of(PowerAbility.CLOSE_EYES);
    private static final List<PowerAbility> VISORED = List.of(
            PowerAbility.OPTIC_OUTPUT, PowerAbility.OPTIC_BLAST);

    /** The ability list shown for the current mode.
     * 
     * @param visor True if the visor is in use.
     * @return The list of abilities.
     */
    public static List<PowerAbility> abilities(final boolean visor) {
        return visor ? VISORED : BARE;
    }

    /** Cyclops's two slots.
     * 
     * Slot 0 - the "close eyes" toggle (bare).
     * Slot 1 - held to fire the beam (visor).
     */
    public static final int SLOT_CLOSE = 0; // close eyes (bare)
    public static final int SLOT_OUTPUT = 0;

    /** Slot 1: the visor's held beam and blast. */
    public static final int SLOT_BLAST = 1;

    public static final int MIN_OUTPUT = 1;
    public static final int MAX_OUTPUT = 5;

    /** Whether the entity wears the visor. Mode selector (absent = bare eyes). */
    public static boolean visor(final LivingEntity e) {
        // Only the head slot counts; a visor held or worn anywhere else leaves the player in bare
        // mode.
        return e.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof VisorItem;
    }

    /** Current output level: the dialed value clamped to 1..5 with the visor, 5 without. */
    public static int output(final ServerPlayer player, final PowerData d) {
        // Bare eyes always use full output. With the visor, a stored value outside 1..5 is
        // clamped.
        return !visor(player) ? 5 : Math.max(MIN_OUTPUT, Math.min(MAX_OUTPUT, d.getOpticOutput()));
    }

    /** Sets and persists the output, confirming the stored value in the action bar. */
    public static void setOutput(final ServerPlayer player, final int level) {
        final PowerData d = player.getData(GalririaAttachments.POWER.get());
        d.setOpticOutput(level);
        // Writes the attachment back so the change is persisted.
        player.setData(GalririaAttachments.POWER.get(), d);
        // Shows the value read back from the data, not the argument.
        player.displayClientMessage(Component.translatable(
                "cyclops.galriria.output_set", d.getOpticOutput())
                .withStyle(ChatFormatting.RED), true);
    }

    /** Cycles the output 1 - 2 - 3 - 4 - 5 - 1 with a click sound. */
    public static void cycleOutput(final ServerPlayer player) {
        if (!visor(player)) return;
        final PowerData d = player.getData(GalririaAttachments.POWER.get());
        // 5 wraps to 1 and 3 goes to 4. A stored 0 or a negative value becomes 1.
        final int next = d.getOpticOutput() >= MAX_OUTPUT ? MIN_OUTPUT
                : Math.max(MIN_OUTPUT, d.getOpticOutput() + 1);
        setOutput(player, next);
        // Pitch rises with the level: 0.75 at 1, up to 1.35 at 5.
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.4f, 0.6f + next * 0.15f);
    }

    /** Players who already fired a blast during the current hold. */
    private static final Set<UUID> LATCHED =
            ConcurrentHashMap.newKeySet();

    /** Opens the optic output menu. */
    public static void chooseOutput(final ServerPlayer player) {
        if (!visor(player)) return;
        final PowerData d = player.getData(GalririaAttachments.POWER.get());
        GalririaNetwork.openOpticMenu(player, d.getOpticOutput());
    }

    /** The beam's visual scale for an output level: thin at the low setting,
     * wide at the top. */
    public static float scale(final int output) {
        // Out-of-range input is clamped to the nearest end before picking a scale.
        return switch (Math.max(MIN_OUTPUT, Math.min(MAX_OUTPUT, output))) {
            case 1 -> 0.55f; case 2 -> 0.75f; case 3 -> 1.0f;
            case 4 -> 1.3f; default -> 1.7f;
        };
    }

    /** Per-tick update: the blast latch, close-eyes blindness, and the beam
     * (burn plus a broadcast whenever the shown beam or its scale changes). */
    public static void tick(final ServerPlayer player, final PowerData d) {
        final boolean visor0 = visor(player);
        // Closing the eyes only applies to bare eyes; with the visor this toggle is ignored.
        final boolean closed = !visor0 && d.getToggle(SLOT_CLOSE);
        final boolean held = visor0 && d.getToggle(SLOT_BLAST);
        // Sneaking while holding fires one blast per hold.
        if (!held) {
            LATCHED.remove(player.getUUID());
        } else if (!LATCHED.contains(player.getUUID()) && player.isShiftKeyDown()) {
            // The latch is set even when the blast is on cooldown, so that hold is spent either
            // way. It also stops the continuous beam until the slot is released.
            LATCHED.add(player.getUUID());
            if (!PowerManager.onCooldown(player, PowerAbility.OPTIC_BLAST)) {
                blast(player, output(player, d));
                // 30 ticks is 1.5 s at 20 ticks per second.
                PowerManager.startCooldown(player, PowerAbility.OPTIC_BLAST, 30); // ~1.5s
            }
        }
        // Bare eyes fire unless shut; with the visor, while held and not latched.
        final boolean fire = visor0 ? held && !LATCHED.contains(player.getUUID()) : !closed;
        // Closed eyes blind; otherwise remove blindness only if this power applied it.
        if (closed) {
            // The 40-tick effect is reapplied every tick while closed, so it never runs out.
            // Ambient, particles and icon are all off.
            player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40, 0, false, false, false));
        } else if (player.hasEffect(MobEffects.BLINDNESS) && d.getOpticBlinding()) {
            player.removeEffect(MobEffects.BLINDNESS); // only remove OUR blindness
        }
        // This must run after the removal check above, which reads the previous value.
        d.setOpticBlinding(closed);
        final int output = output(player, d);
        final BeamType type = visor0 ? BeamType.OPTIC_VISOR : BeamType.OPTIC;
        // An empty id means no beam is shown.
        final String want = fire ? type.id() : "";
        final float scale = scale(output);
        if (fire) burn(player, type, output);
        // Broadcasts only on change, not every tick. The scale comes from a fixed table, so exact
        // float comparison is reliable.
        if (!want.equals(d.getActiveBeam()) || (fire && d.getOpticShownScale() != scale)) {
            d.setActiveBeam(want);
            if (!fire) {
                // Zeroing the shown scale makes the next firing tick broadcast again.
                d.setOpticShownScale(0f);
                GalririaNetwork.broadcastBeam(player, want, scale);
            } else {
                d.setOpticShownScale(scale);
                GalririaNetwork.broadcastBeam(player, want, scale);
            }
        }
    }

    /** Continuous beam: every 5 ticks it damages and knocks back living entities
     * along it; at output 4+ it breaks weak blocks where it hits; at output 5,
     * aimed steeply down at a block, it slows the player's fall. */
    private static void burn(final ServerPlayer player, final BeamType type, final int output) {
        final ServerLevel level = (ServerLevel) player.level();
        final Vec3 eye = player.getEyePosition();
        final Vec3 look = player.getLookAngle();
        final Vec3 end = eye.add(look.scale(type.range()));
        // Fluid.NONE lets the beam pass through water and lava; only collision shapes stop it.
        final BlockHitResult bhr = level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        final Vec3 stop = bhr.getType() == HitResult.Type.BLOCK ? bhr.getLocation() : end; // stops at the first block hit

        // mobs caught along the beam, damage scales with the output
        if (player.tickCount % 5 == 0) {
            // For example, output 3 deals 8.
            final float dmg = 2F + output * 2F; // 4..12
            // The radius ranges from 0.47 at output 1 to 0.95 at output 5.
            final double dial = 0.35 + output * 0.12; // swath radius grows with output
            // The filter adds each id as it tests it, so an entity is hit at most once per pulse
            // even when sample boxes overlap.
            final Set<Integer> hit = new HashSet<>();
            // Samples every half block, with at least one sample; a 10-block beam gives 20
            // samples.
            final int steps = Math.max(1, (int)(eye.distanceTo(stop) / 0.5));
            for (int s = 1; s <= steps; s++) {
                // s starts at 1, so the eye point is skipped and the last sample sits at stop.
                final Vec3 pt = eye.lerp(stop, s / (double) steps);
                for (final LivingEntity le : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(pt, pt).inflate(dial), e -> e != player && hit.add(e.getId()))) {
                    le.invulnerableTime = 0; // each pulse lands despite the previous one
                    le.hurt(player.damageSources().playerAttack(player), dmg);
                    // The direction runs from the entity toward the player, so the entity is
                    // pushed away from the player.
                    le.knockback(0.25 * output, player.getX() - le.getX(), player.getZ() - le.getZ());
                    // Marks the velocity change so clients receive it.
                    le.hurtMarked = true;
                }
            }
        }
        // Output 4+ breaks weak blocks at the hit (radius 1 at output 5), without drops.
        if (output >= 4 && bhr.getType() == HitResult.Type.BLOCK && player.tickCount % 8 == 0) {
            // Runs every 8 ticks, and blocks vanish without drops.
            breakWeak(player, level, bhr.getBlockPos(), output >= 5 ? 1 : 0, false);
        }

        // At output 5, looking steeply down at a block slows the fall.
        if (output >= 5 && player.getXRot() > 55 && bhr.getType() == HitResult.Type.BLOCK) {
            hover(player, level, bhr, eye.distanceTo(stop));
        }

        // Beam sound every 6 ticks.
        if (player.tickCount % 6 == 0)
            level.playSound(null, player.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.35f, 1.5f);
    }

    /** Highest hardness the beam can break. */
    private static final float WEAK = 0.8f;

    /** Breakable by the beam: not air, no fluid, hardness within 0..WEAK, and no
     * block entity. */
    private static boolean weak(final BlockState st, final ServerLevel level, final BlockPos p) {
        // Unbreakable blocks report -1, which the h >= 0 test excludes.
        final float h = st.getDestroySpeed(level, p);
        // Blocks with a block entity, such as containers, are never broken.
        return !st.isAir() && st.getFluidState().isEmpty() && h >= 0 && h <= WEAK && level.getBlockEntity(p) == null;
    }

    /** Breaks weak blocks within radius {@code r} around {@code at} (r0 = just
     * that block) that the player may interact with. {@code drop} = drop the
     * loot vs just vanish. */
    private static void breakWeak(final ServerPlayer player, final ServerLevel level,
            final BlockPos at, final int r, final boolean drop) {
        for (final BlockPos p : BlockPos.betweenClosed(
                at.offset(-r, -r, -r), at.offset(r, r, r))) {
            // Manhattan ball, one step wider when r > 0
            if (p.distManhattan(at) > r + (r > 0 ? 1 : 0)) continue;
            final BlockState bst = level.getBlockState(p);
            // Skips positions where the level refuses interaction for this player.
            if (!weak(bst, level, p) || !level.mayInteract(player, p)) continue;
            level.destroyBlock(p, drop, player);
        }
    }

    /** Slows the player's fall while the beam hits a block below (more the closer
     * it is), and shows clouds, block and red dust particles at the hit point. */
    private static void hover(final ServerPlayer player, final ServerLevel level,
            final BlockHitResult hit, final double dist) {
        // Cleared every hovering tick, so landing under the beam deals no fall damage.
        player.fallDistance = 0f;
        final Vec3 v = player.getDeltaMovement();
        if (v.y < 0) { // only while falling
            // For example, at 10 blocks near is 0.5.
            final double near = Math.max(0, Math.min(1, 1 - dist / 20)); // 1 close, 0 at 20b+
            // lowest allowed vertical speed: about -0.06 up close, -0.9 at 20b+
            final double settle = -0.9 + 0.84 * near * near;
            // Only limits sinking; a fall already slower than settle is unchanged.
            double dy = Math.max(v.y, settle);
            // Within 3 blocks, sink no faster than 0.05.
            if (dist < 3) dy = Math.max(dy, -0.05);
            player.setDeltaMovement(v.x, dy, v.z);
            player.hurtMarked = true;
            // Also sends the new motion directly to the player's own client.
            player.connection.send(new ClientboundSetEntityMotionPacket(player));
        }
        // Ring of cloud and block particles at the hit point.
        final Vec3 at = hit.getLocation();
        final BlockState ground = level.getBlockState(hit.getBlockPos());
        // At 6 blocks the spread is 1.0; from 12 blocks on it is 1.6.
        final double spread = 0.4 + Math.min(1, dist / 12) * 1.2; // widest at 12b+, tight close
        if (player.tickCount % 2 == 0) {
            final int mt = 14;
            for (int e = 0; e < mt; e++) {
                // 14 evenly spaced points that turn 0.3 rad per tick.
                final double th = player.tickCount * 0.3 + e * Math.PI * 2 / mt;
                final double dx = Math.cos(th), dz = Math.sin(th);
                // With count 0, the offsets become a direction scaled by the speed, so each puff
                // flies outward.
                level.sendParticles(ParticleTypes.CLOUD, at.x + dx * 0.3,
                        at.y + 0.1, at.z + dz * 0.3, 0, dx, 0.02, dz, 0.35 * spread);
                if (!ground.isAir()) level.sendParticles(
                        new BlockParticleOption(ParticleTypes.BLOCK, ground),
                        at.x + dx * 0.5, at.y + 0.1, at.z + dz * 0.5, 0, dx, 0.3, dz, 0.4);
            }
        }
        // Red dust at the hit point.
        level.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.2f, 0.15f), 1.6f),
                at.x, at.y + 0.15, at.z, 4, 0.35, 0.05, 0.35, 0);
        if (player.tickCount % 10 == 0) level.playSound(null, at.x, at.y, at.z,
        SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, 0.3f, 1.6f);
    }

    /** One-shot blast at the given output: damages and pushes entities along the
     * beam and around the impact, breaks weak blocks with drops, and recoils the
     * player. */
    private static void blast(final ServerPlayer player, final int output) {
        final ServerLevel level = player.serverLevel();
        final Vec3 eye = player.getEyePosition();
        final Vec3 look = player.getLookAngle();
        final Vec3 end = eye.add(look.scale(48));
        final BlockHitResult bhr = level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        final Vec3 stop = bhr.getType() == HitResult.Type.BLOCK ? bhr.getLocation() : end;

        // entities along the beam
        final float power = 6F + output * 4F; // 10 .. 26
        // This set is shared with the impact sweep, so an entity hit along the beam takes no
        // second splash hit.
        final Set<Integer> near = new HashSet<>();
        final int steps = Math.max(1, (int)(eye.distanceTo(stop) / 0.5));
        for (int s = 1; s <= steps; s++) {
            final Vec3 pt = eye.lerp(stop, s / (double) steps);
            for (final LivingEntity le : level.getEntitiesOfClass(
                    LivingEntity.class, new AABB(pt, pt).inflate(0.6),
                    e -> e != player && near.add(e.getId()))) {
                le.invulnerableTime = 0; // the hit lands despite recent damage
                le.hurt(player.damageSources().playerAttack(player), power);
                // The push is 0.95 at output 1 and 2.35 at output 5, plus a fixed lift.
                le.setDeltaMovement(le.getDeltaMovement()
                        .add(look.scale(0.6 + output * 0.35)).add(0, 0.3, 0));
                le.hurtMarked = true;
            }
        }
        // blast radius at the impact scales with the output too
        final double rad = 1.5 + output * 0.4;
        for (final LivingEntity le : level.getEntitiesOfClass(
                LivingEntity.class, new AABB(stop, stop).inflate(rad), e -> e != player && near.add(e.getId()))) {
            // The splash deals half the beam damage.
            le.hurt(player.damageSources().playerAttack(player), power * 0.5f);
            final Vec3 away = le.position().subtract(stop).normalize();
            le.setDeltaMovement(le.getDeltaMovement().add(away.scale(0.8)).add(0, 0.35, 0));
            le.hurtMarked = true;
        }
        // Breaks weak blocks at the hit: radius 2 at output 4+, else 1.
        if (bhr.getType() == HitResult.Type.BLOCK)
            breakWeak(player, level, bhr.getBlockPos(), output >= 4 ? 2 : 1, true);

        // Recoil pushes the player back.
        player.setDeltaMovement(player.getDeltaMovement().add(look.scale(-0.12 * output)));
        player.hurtMarked = true;
        // Explosion, red dust and cloud at the impact.
        level.sendParticles(ParticleTypes.EXPLOSION, stop.x, stop.y, stop.z, 1, 0, 0, 0, 0);
        level.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.15f, 0.1f), 2f),
                stop.x, stop.y, stop.z, 40, rad * 0.4, rad * 0.4, rad * 0.4, 0);
        level.sendParticles(ParticleTypes.CLOUD, stop.x, stop.y, stop.z, 20,
                0.30, 0.30, 0.30, 0.25);
        com.galriria.supesmod.power.ActionFx.send(player, ActionFx.CY_BLAST, 10,
                stop, new Vec3(output, 0, 0), 0);
        level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 0.8f, 1.6f);
        level.playSound(null, stop.x, stop.y, stop.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.PLAYERS, 1.2f, 1.1f);
    }

    /** Clears the beam and any blindness this power applied. Safe no-op when
     * neither is on. */
    public static void stop(final ServerPlayer player, final PowerData d) {
        // Only broadcasts when a beam was shown, so repeated calls send nothing.
        if (!d.getActiveBeam().isEmpty()) {
            d.setActiveBeam("");
            d.setOpticShownScale(0f);
            GalririaNetwork.broadcastBeam(player, "", 1f);
        }
        if (d.getOpticBlinding()) {
            d.setOpticBlinding(false);
            // Removes any blindness, but only when this power had applied it.
            player.removeEffect(MobEffects.BLINDNESS);
        }
    }
}
