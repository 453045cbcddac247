/*
 * Spawns symbiotes at a meteor block on the server tick, up to three in total, each once a
 * non-spectator player is within eight blocks and the cooldown has run out. Only the spawn count
 * is saved, so after a reload the cooldown starts at zero.
 */
package com.galriria.supesmod.block.entity;

import com.galriria.supesmod.entity.SymbioteEntity;
import com.galriria.supesmod.power.SymbioteColor;
import com.galriria.supesmod.registry.GalririaBlockEntities;
import com.galriria.supesmod.registry.GalririaEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The core of a symbiote meteor: while a non-spectator player is nearby it spawns symbiotes, each a random
 * colour, one per cooldown. After a few it goes dormant; with no player near, it waits.
 */
public class SymbioteMeteorBlockEntity extends BlockEntity {
    private static final int MAX_SYMBIOTES = 3;
    private static final double TRIGGER_RANGE = 8.0;
    private static final int SPAWN_COOLDOWN = 80; // ticks between spawns

    private int spawned;
    private int cooldown;

    public SymbioteMeteorBlockEntity(BlockPos pos, BlockState state) {
        super(GalririaBlockEntities.SYMBIOTE_METEOR.get(), pos, state);
    }

    /**
     * The checks run in order: the dormant check, then the cooldown countdown, then the player
     * search. A failed search leaves the cooldown at zero, so a player who arrives later triggers
     * a spawn on the very next tick.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, SymbioteMeteorBlockEntity be) {
        if (be.spawned >= MAX_SYMBIOTES) {
            return; // dormant
        }
        if (be.cooldown > 0) {
            be.cooldown--;
            return;
        }
        Player player = level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 1.0,
                pos.getZ() + 0.5, TRIGGER_RANGE, false);
        if (player == null || player.isSpectator()) {
            return;
        }
        SymbioteEntity symbiote = GalririaEntities.SYMBIOTE.get().create(level);
        if (symbiote == null) {
            return;
        }
        // Picks a colour index uniformly over every SymbioteColor value.
        symbiote.setColor(SymbioteColor.byIndex(level.random.nextInt(SymbioteColor.values().length)));
        symbiote.moveTo(pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, level.random.nextFloat() * 360f, 0f);
        // The cast relies on this method being run only by the server ticker.
        symbiote.finalizeSpawn((ServerLevel) level, level.getCurrentDifficultyAt(pos),
                MobSpawnType.TRIGGERED, null);
        level.addFreshEntity(symbiote);
        be.spawned++;
        // With a cooldown of 80, the next spawn comes 81 ticks later: 80 ticks of countdown, then
        // one tick that spawns.
        be.cooldown = SPAWN_COOLDOWN;
        be.setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt("Spawned", spawned);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // A missing tag reads as 0, so the meteor starts fresh.
        spawned = tag.getInt("Spawned");
    }
}
