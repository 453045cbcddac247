/*
 * Saves a checkpoint for the time stone and puts it back later. mark records every non-air block
 * in a cube around the marking player, including block entity data, plus the recordable entities
 * in that cube and the state of every online player. It stores all of this in CHECKPOINTS under
 * the marking player's UUID. When that player dies with the loop armed, onDeath calls restore.
 * restore clears the region, removes stray copies of recorded entities, resets the blocks, reloads
 * the entities, returns each recorded player who is still online, and rewinds the day time. drop
 * removes one checkpoint and forget removes all of them.
 */
package com.galriria.supesmod.power;

import com.galriria.supesmod.item.InfinityGauntletItem;
import com.galriria.supesmod.registry.GalririaAttachments;
import com.galriria.supesmod.registry.GalririaDataComponents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The time stone's loop: a checkpoint of the blocks, entities and players
 * around the marking player, put back when the armed player dies.
 */
public final class TimeLoop {
    /** Blocks each way from the centre; the captured region is a cube. */
    public static final int RADIUS = 96;

    private TimeLoop() {
    }

    /**
     * Colour of the dust particles in the ring drawn when a checkpoint is marked and when it is
     * restored.
     */
    private static final Vector3f GREEN = new Vector3f(0.25F, 0.88F, 0.42F);

    /**
     * players holds everyone who was online at mark time, in any level, while blocks and entities
     * cover only the cube in the level given here.
     */
    private record Snapshot(
            ResourceKey<Level> level,
            BlockPos centre,
            List<BlockRecord> blocks,
            List<EntityRecord> entities,
            Map<UUID, PlayerRecord> players,
            long dayTime) {
    }

    private record BlockRecord(BlockPos pos, BlockState state, @Nullable CompoundTag data) {
    }

    private record EntityRecord(CompoundTag nbt, ResourceKey<Level> level) {
    }

    /**
     * stones is -1 when no gauntlet was worn; power is the codec-encoded copy of the player's
     * power data.
     */
    private record PlayerRecord(
            ResourceKey<Level> level, Vec3 pos, float yaw, float pitch,
            float health, int food, ListTag inventory, int stones,
            CompoundTag power) {
    }

    /**
     * Holds one snapshot per marking player; marking again replaces it.
     */
    private static final Map<UUID, Snapshot> CHECKPOINTS = new HashMap<>();

    /** Whether the time stone's loop toggle is on. */
    public static boolean armed(PowerData data) {
        // Needs both the time stone power and its toggle at index 3, the same toggle that onDeath
        // sets back on.
        return data.hasPowerId(Power.TIME_STONE.id()) && data.toggleFor(Power.TIME_STONE.id(), 3);
    }

    /**
     * Take the checkpoint. Overwrites any earlier one of this player.
     */
    public static void mark(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos centre = player.blockPosition();
        // A block AABB inflated by 96 spans from centre-96 to centre+97 on each axis, so it
        // matches the block loop's range.
        AABB around = new AABB(centre).inflate(RADIUS);

        List<BlockRecord> blocks = new ArrayList<>();
        // betweenClosed includes both ends, so each axis has 193 positions and the loop visits
        // 193³ = 7,189,057 positions. Only non-air blocks are stored.
        for (BlockPos p : BlockPos.betweenClosed(centre.offset(-RADIUS, -RADIUS, -RADIUS),
                centre.offset(RADIUS, RADIUS, RADIUS))) {
            BlockState state = level.getBlockState(p);
            if (state.isAir()) {
                continue;
            }
            // Block entity data is copied with full metadata so it can be
            // loaded back as it was.
            BlockEntity be = state.hasBlockEntity() ? level.getBlockEntity(p) : null;
            // betweenClosed reuses one mutable position, so each record needs an immutable copy.
            blocks.add(new BlockRecord(p.immutable(), state,
                    be == null ? null : be.saveWithFullMetadata(level.registryAccess())));
        }

        List<EntityRecord> entities = new ArrayList<>();
        for (Entity e : level.getEntities((Entity) null, around, TimeLoop::recordable)) {
            CompoundTag tag = new CompoundTag();
            // save returns false for passengers. They are written inside their vehicle's tag and
            // reloaded with it.
            if (e.save(tag)) {
                entities.add(new EntityRecord(tag, level.dimension()));
            }
        }

        Map<UUID, PlayerRecord> players = new HashMap<>();
        // Every player on the server is recorded, not only those near the centre.
        for (ServerPlayer p : player.server.getPlayerList().getPlayers()) {
            players.put(p.getUUID(), new PlayerRecord(p.level().dimension(), p.position(),
                    p.getYRot(), p.getXRot(), p.getHealth(), p.getFoodData().getFoodLevel(),
                    p.getInventory().save(new ListTag()), socketedStones(p),
                    savedPower(p)));
        }

        // The checkpoint is stored under the marking player, whoever else it covers.
        CHECKPOINTS.put(player.getUUID(), new Snapshot(level.dimension(), centre,
                blocks, entities, players, level.getDayTime()));
        ring(level, player.position());
        level.playSound(null, centre, SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1.0F, 1.6F);
        player.displayClientMessage(Component.translatable(
                "power.galriria.stone.loop_set", blocks.size(), entities.size()), true);
    }

    /**
     * Called on death: when the loop is armed and a checkpoint exists, puts
     * it back and keeps the player alive.
     *
     * @return true when the death was undone
     */
    public static boolean onDeath(ServerPlayer player) {
        PowerData data = player.getData(GalririaAttachments.POWER.get());
        // restore only runs when the loop is armed. Returning false lets the death go ahead.
        if (!armed(data) || !restore(player)) {
            return false;
        }
        // The checkpoint is of a living player; return them to one.
        if (player.getHealth() <= 0.0F) {
            // A dying player who was not online at mark time is not in the snapshot, so nothing
            // else has raised their health.
            player.setHealth(1.0F);
        }
        player.clearFire();
        player.hurtTime = 0;
        player.deathTime = 0;
        player.setLastHurtByMob(null);

        // The restored power data may have the loop off; keep it armed.
        var fresh = player.getData(GalririaAttachments.POWER.get());
        // restorePower may have replaced the data attachment, so it is read again before the
        // toggle is switched back on.
        fresh.setToggleFor(Power.TIME_STONE.id(), 3, true);
        PowerManager.sync(player);
        return true;
    }

    /** Discards the player's checkpoint. */
    public static void drop(ServerPlayer player) {
        CHECKPOINTS.remove(player.getUUID());
    }

    /**
     * Put the moment back.
     *
     * @return true when there was a moment to return to
     */
    public static boolean restore(ServerPlayer player) {
        // The checkpoint stays in the map after restoring, so later deaths return to the same
        // moment until drop or forget removes it.
        Snapshot snap = CHECKPOINTS.get(player.getUUID());
        if (snap == null) {
            return false;
        }
        MinecraftServer server = player.server;
        // Fails without changing anything when the snapshot's level is not loaded.
        ServerLevel level = server.getLevel(snap.level());
        if (level == null) {
            return false;
        }

        // Clear whatever is in the region now.
        AABB around = new AABB(snap.centre()).inflate(RADIUS);
        // Uses the same recordable filter as mark, so the same kinds of entities are cleared that
        // were captured.
        for (Entity e : level.getEntities((Entity) null, around, TimeLoop::recordable)) {
            e.discard();
        }
        // Recorded entities that have wandered off, in any level, are
        // removed by UUID before being loaded back.
        Set<UUID> remembered = new HashSet<>();
        for (EntityRecord record : snap.entities()) {
            // Only records that carry a saved UUID can be matched against live entities.
            if (record.nbt().hasUUID("UUID")) {
                remembered.add(record.nbt().getUUID("UUID"));
            }
        }
        if (!remembered.isEmpty()) {
            for (ServerLevel world : server.getAllLevels()) {
                // Matches are gathered first and discarded afterwards, so the level's entity
                // iteration is not changed while it runs.
                List<Entity> strays = new ArrayList<>();
                for (Entity e : world.getAllEntities()) {
                    if (remembered.contains(e.getUUID())) {
                        strays.add(e);
                    }
                }
                for (Entity stray : strays) {
                    stray.discard();
                }
            }
        }

        // Put changed blocks back, then their block entity data.
        for (BlockRecord record : snap.blocks()) {
            // Only differing states are set. Flag 3 updates neighbours and sends the change to
            // clients.
            if (!level.getBlockState(record.pos()).equals(record.state())) {
                level.setBlock(record.pos(), record.state(), 3);
            }
            if (record.data() != null) {
                BlockEntity be = level.getBlockEntity(record.pos());
                if (be != null) {
                    // The data is loaded after the block is set, so it goes into the block entity
                    // of the restored state.
                    be.loadWithComponents(record.data(), level.registryAccess());
                    be.setChanged();
                    // Pushes the loaded data to clients, since loading it alone does not.
                    level.sendBlockUpdated(record.pos(), record.state(), record.state(), 3);
                }
            }
        }

        for (EntityRecord record : snap.entities()) {
            // Passengers come back with their vehicle. An entity whose UUID is already in the
            // level is not added, and the callback returns null for it.
            EntityType.loadEntityRecursive(record.nbt(), level, entity -> {
                if (level.getEntity(entity.getUUID()) != null) {
                    return null;
                }
                level.addFreshEntity(entity);
                return entity;
            });
        }
        for (Map.Entry<UUID, PlayerRecord> entry : snap.players().entrySet()) {
            // Recorded players who are now offline are skipped.
            ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
            if (p == null) {
                continue;
            }
            PlayerRecord record = entry.getValue();
            ServerLevel home = server.getLevel(record.level());
            if (home != null) {
                // teleportTo can move the player across dimensions. The empty set makes the
                // position and rotation absolute.
                p.teleportTo(home, record.pos().x, record.pos().y, record.pos().z,
                        Set.of(), record.yaw(), record.pitch());
            }
            // A health of at least 1 keeps a player whose recorded health was 0 alive.
            p.setHealth(Math.max(1.0F, record.health()));
            p.getFoodData().setFoodLevel(record.food());
            // The inventory is cleared first, so slots that were empty at mark time end up empty.
            p.getInventory().clearContent();
            p.getInventory().load(record.inventory());
            // Applies to whatever gauntlet is worn now, not the one worn at mark time.
            restoreStones(p, record.stones());
            restorePower(p, record.power());
            p.displayClientMessage(Component.translatable(
                    "power.galriria.stone.loop_back"), false);
        }

        // Only the snapshot level's day time is rewound.
        level.setDayTime(snap.dayTime());
        ring(level, Vec3.atCenterOf(snap.centre()));
        level.playSound(null, snap.centre(), SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.6F, 0.6F);
        return true;
    }

    /** -1 for no gauntlet. */
    private static int socketedStones(ServerPlayer player) {
        ItemStack glove = InfinityGauntletItem.worn(player);
        // -1 tells restoreStones that no gauntlet was worn at mark time.
        return glove.isEmpty() ? -1 : InfinityGauntletItem.stones(glove);
    }

    private static void restoreStones(ServerPlayer player, int mask) {
        ItemStack glove = InfinityGauntletItem.worn(player);
        if (glove.isEmpty()) {
            return;
        }
        // A mask of -1 becomes 0. A player who marked without a gauntlet and restores while
        // wearing one has its stones cleared.
        glove.set(GalririaDataComponents.GAUNTLET_STONES.get(), Math.max(0, mask));
    }

    /** The whole power data, serialised through its codec. */
    private static CompoundTag savedPower(ServerPlayer player) {
        var data = player.getData(GalririaAttachments.POWER.get());
        // A failed encode or a result that is not a compound gives an empty tag, which
        // restorePower ignores.
        return PowerData.CODEC.encodeStart(NbtOps.INSTANCE, data).result()
                .filter(t -> t instanceof CompoundTag).map(t -> (CompoundTag) t)
                .orElseGet(CompoundTag::new);
    }

    /**
     * Put the powers back from the saved copy; an empty or unreadable copy
     * leaves them as they are.
     */
    private static void restorePower(ServerPlayer player, CompoundTag saved) {
        if (saved == null || saved.isEmpty()) {
            return;
        }
        // If parsing fails, the current power data is kept.
        PowerData.CODEC.parse(NbtOps.INSTANCE, saved)
                .result().ifPresent(data -> {
                    player.setData(GalririaAttachments.POWER.get(), data);
                    PowerManager.refreshActive(player);
                });
    }

    /**
     * mark and restore both use this filter, so capture and clearing act on the same set.
     */
    private static boolean recordable(Entity e) {
        // Players are restored separately; the dragon and end crystals are
        // left alone.
        return !(e instanceof ServerPlayer)
                && !(e instanceof EnderDragon)
                && !(e instanceof EndCrystal);
    }

    private static void ring(ServerLevel level, Vec3 at) {
        // Draws 90 dust particles four degrees apart on a circle of radius 3, one block above the
        // point.
        for (int i = 0; i < 90; i++) {
            double angle = i / 90.0 * Math.PI * 2;
            level.sendParticles(new DustParticleOptions(GREEN, 1.6F),
                    at.x + Math.cos(angle) * 3.0, at.y + 1.0, at.z + Math.sin(angle) * 3.0, 1, 0, 0.3, 0, 0);
        }
    }

    /** Clears every checkpoint. */
    public static void forget() {
        // Removes every player's checkpoint at once, unlike drop, which removes one.
        CHECKPOINTS.clear();
    }
}
