/*
 * Runs a timed ritual on a pad. startAwakening claims the pad for one player and sets a 600-tick
 * countdown. serverTick then holds that player in place each tick, emits particles and counts
 * down. At zero it grants a random power, removes the block and plays an explosion effect. The
 * occupant and remaining ticks are saved, so a ritual in progress survives a reload.
 */
package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.power.Quirks;
import com.galriria.supesmod.registry.GalririaBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/**
 * The Quirk Chamber ritual. A player on the pad is held in place for thirty seconds
 * while energy gathers. Then the chamber dissolves and the player gains a random quirk.
 */
public class QuirkChamberBlockEntity extends BlockEntity {

    private static final int DURATION = 600; // 30 seconds at 20 tps
    /**
     * RGB components for the purple dust particles used during and at the end of the ritual.
     */
    private static final Vector3f PURPLE = new Vector3f(0.6f, 0.1f, 0.8f);

    /** Who is mid-ritual (null = idle). Cleared once they awaken. */
    private UUID occupant;
    /**
     * Remaining ticks in the countdown, set to DURATION on start and decremented once per server
     * tick.
     */
    private int ticks;

    public QuirkChamberBlockEntity(BlockPos pos, BlockState state) {
        super(GalririaBlockEntities.QUIRK_CHAMBER.get(), pos, state);
    }

    /** True while someone is mid-ritual on this pad. */
    public boolean isBusy() {
        return occupant != null;
    }

    /** Puts the player on the pad and starts the thirty-second awakening. */
    public boolean startAwakening(ServerPlayer player) {
        // Only one occupant at a time; a second player is refused with false and nothing changes.
        if (occupant != null) return false;
        this.occupant = player.getUUID();
        this.ticks = DURATION;
        // The player is placed at the block centre, 0.1 above its base, which is the same spot
        // serverTick pins them to.
        player.teleportTo(worldPosition.getX() + 0.5, worldPosition.getY() + 0.1, worldPosition.getZ() + 0.5);
        setChanged();
        return true;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, QuirkChamberBlockEntity be) {
        if (be.occupant == null || level.getServer() == null) return;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(be.occupant);
        if (player == null || !player.level().dimension().equals(level.dimension())) {
            // They left the dimension or logged out mid-ritual — abort.
            be.occupant = null;
            be.ticks = 0;
            be.setChanged();
            return;
        }
        double cx = pos.getX() + 0.5, cy = pos.getY() + 0.1, cz = pos.getZ() + 0.5;
        // Pinned to the pad, slowed to a crawl, rooted.
        if (player.distanceToSqr(cx, cy, cz) > 0.6) {
            player.teleportTo(cx, cy, cz);
        }
        player.setDeltaMovement(0, 0, 0);
        // Setting hurtMarked makes the server send the zeroed velocity to the client, so
        // client-side movement does not fight the pin.
        player.hurtMarked = true;
        player.fallDistance = 0;
        // These 30-tick effects are re-applied every tick, so they never lapse during the ritual
        // and run out shortly after it ends. Amplifier 250 makes the slowdown near total, and the
        // false flags hide particles and the icon.
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 250, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 30, 250, false, false, false));

        ServerLevel sl = (ServerLevel) level;
        // Particles appear every sixth tick, giving 100 bursts across the 600-tick countdown.
        if (be.ticks % 6 == 0) {
            sl.sendParticles(new DustParticleOptions(PURPLE, 1.4f), cx, cy + 1.0, cz, 6, 0.35, 0.9, 0.35, 0.02);
        }

        be.ticks--;
        if (be.ticks <= 0) {
            // ERUPT — a random quirk, the chamber dissolves.
            Power quirk = Quirks.random(level.getRandom());
            PowerManager.grant(player, quirk);
            player.displayClientMessage(Component.translatable("power.galriria.quirk_awakened",
                    Component.translatable(quirk.nameKey())), true);

            // The occupant is cleared before the block is removed, so nothing refers to the player
            // once the block entity is gone.
            be.occupant = null;
            // Removing the block also removes this block entity, so this is the last tick for the
            // ritual.
            level.removeBlock(pos, false);
            sl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, cx, cy + 0.6, cz, 1, 0, 0, 0, 0);
            sl.sendParticles(new DustParticleOptions(PURPLE, 3f), cx, cy + 0.6, cz, 80, 1.0, 1.0, 1.0, 0.15);
            level.playSound(null, pos, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 3f, 0.7f);
        }
        be.setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("Ticks", ticks);
        if (occupant != null) tag.putUUID("Occupant", occupant);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        ticks = tag.getInt("Ticks");
        // A tag without an occupant loads as idle, and a missing Ticks key reads as 0.
        occupant = tag.hasUUID("Occupant") ? tag.getUUID("Occupant") : null;
    }
}
