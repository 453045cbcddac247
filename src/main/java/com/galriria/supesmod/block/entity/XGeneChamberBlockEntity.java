package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.power.Power;
import com.galriria.supesmod.power.PowerManager;
import com.galriria.supesmod.power.XGenes;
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
 * A chamber that seals whoever steps in for about thirty seconds, then grants them a random X-gene and
 * breaks apart. Server-side; it pins the occupant until the awakening completes, and frees the chamber if
 * they log out or leave the dimension.
 */
public class XGeneChamberBlockEntity extends BlockEntity {
    /**
     * 600 ticks is about 30 seconds at 20 ticks per second.
     */
    private static final int DURATION = 600; // ~30s
    private static final Vector3f GREEN = new Vector3f(0.2F, 0.85F, 0.25F);

    private UUID occupant;
    private int ticks;

    public XGeneChamberBlockEntity(BlockPos pos, BlockState state) {
        super(GalririaBlockEntities.XGENE_CHAMBER.get(), pos, state);
    }

    public boolean isBusy() {
        return occupant != null;
    }

    /** Seals {@code player} in and starts the awakening. Returns false if already in use. */
    public boolean startAwakening(ServerPlayer player) {
        // Only one occupant at a time. A second caller is refused without being moved.
        if (occupant != null) {
            return false;
        }
        occupant = player.getUUID();
        ticks = DURATION;
        // Same point as the pin in serverTick, so the first tick doesn't teleport again.
        player.teleportTo(worldPosition.getX() + 0.5, worldPosition.getY() + 0.1, worldPosition.getZ() + 0.5);
        setChanged();
        return true;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, XGeneChamberBlockEntity be) {
        // Idle chambers do nothing.
        if (be.occupant == null || level.getServer() == null) {
            return;
        }
        ServerPlayer occupant = level.getServer().getPlayerList().getPlayer(be.occupant);
        // Release the chamber if the player logged out or left the dimension, so it doesn't stay busy forever.
        if (occupant == null || !occupant.level().dimension().equals(level.dimension())) {
            be.occupant = null;
            be.ticks = 0;
            be.setChanged();
            return;
        }
        double cx = pos.getX() + 0.5;
        double cy = pos.getY() + 0.1;
        double cz = pos.getZ() + 0.5;
        // Pin them in the chamber, motionless, while the awakening runs.
        if (occupant.distanceToSqr(cx, cy, cz) > 0.6) {
            occupant.teleportTo(cx, cy, cz);
        }
        occupant.setDeltaMovement(0, 0, 0);
        occupant.hurtMarked = true; // push the new motion to the client
        occupant.fallDistance = 0; // don't bank fall damage from a teleport tick
        // Short effects renewed every tick, so they lapse soon after the awakening ends.
        occupant.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 250, false, false, false));
        occupant.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 30, 250, false, false, false)); // can't mine out

        ServerLevel server = (ServerLevel) level;
        // Green dust every sixth tick: 100 bursts over the 600 ticks.
        if (be.ticks % 6 == 0) {
            server.sendParticles(new DustParticleOptions(GREEN, 1.4F), cx, cy + 1.0, cz,
                    6, 0.35, 0.9, 0.35, 0.02);
        }
        // Decrements after the pin, so completion lands on the 600th pinned tick.
        be.ticks--;
        if (be.ticks <= 0) {
            completeAwakening(level, pos, be, occupant, server);
        }
        be.setChanged();
    }

    /**
     * Ends the awakening: the occupant gets one random gene and a message naming it, the chamber block is
     * removed, and it bursts in an explosion of green light.
     */
    private static void completeAwakening(Level level, BlockPos pos, XGeneChamberBlockEntity be,
            ServerPlayer occupant, ServerLevel server) {
        double cx = pos.getX() + 0.5;
        double cy = pos.getY() + 0.1;
        double cz = pos.getZ() + 0.5;

        Power gene = XGenes.random(level.getRandom());
        PowerManager.grant(occupant, gene);
        occupant.displayClientMessage(Component.translatable("power.galriria.xgene_awakened",
                Component.translatable(gene.nameKey())), true);

        // Occupant is cleared before the block, and with it this block entity, is removed.
        be.occupant = null;
        // false means the removal is not treated as moving the block.
        level.removeBlock(pos, false); // the chamber breaks apart around them

        server.sendParticles(ParticleTypes.EXPLOSION_EMITTER, cx, cy + 0.6, cz, 1, 0, 0, 0, 0);
        server.sendParticles(new DustParticleOptions(GREEN, 3.0F), cx, cy + 0.6, cz, 80, 1.0, 1.0, 1.0, 0.15);
        level.playSound(null, pos, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 3.0F, 0.7F);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt("Ticks", ticks);
        // No UUID is written for an idle chamber. loadAdditional reads its absence back as idle.
        if (occupant != null) {
            tag.putUUID("Occupant", occupant);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // A reloaded chamber resumes the countdown, and the next tick releases it if the occupant
        // is not online in this dimension.
        ticks = tag.getInt("Ticks");
        occupant = tag.hasUUID("Occupant") ? tag.getUUID("Occupant") : null;
    }
}
