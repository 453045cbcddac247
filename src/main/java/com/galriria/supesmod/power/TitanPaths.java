package com.galriria.supesmod.power;

import com.galriria.supesmod.entity.InheritorEntity;
import com.galriria.supesmod.registry.GalririaEntities;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * <b>The Paths</b> — who is carrying the Titans, world-wide. Saved with the overworld.
 */
public final class TitanPaths extends SavedData {
    /**
     * Key in a carrier villager's persistent data. It holds the Titans.Kind name.
     */
    public static final String TAG = "galriria_titan";

    /**
     * Saved by ordinal, so reordering these constants changes the meaning of existing saves.
     */
    public enum Holder { NONE, INHERITOR, BABY, PLAYER, WAITING }

    /**
     * One slot per Titans.Kind ordinal. A kind with ordinal 3 or more would be out of bounds.
     */
    private final Holder[] holder = { Holder.NONE, Holder.NONE, Holder.NONE };
    private final UUID[] who = new UUID[3];
    /**
     * 32-block cells whose villages have already had their one roll.
     */
    private final Set<Long> villages = new HashSet<>();

    private static final String FILE = "galriria_titan_paths";

    public static TitanPaths of(MinecraftServer server) {
        // One instance for the whole server, loaded from the overworld's storage or created empty.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(TitanPaths::new, TitanPaths::read, null), FILE);
    }

    private static TitanPaths read(CompoundTag tag, HolderLookup.Provider reg) {
        TitanPaths t = new TitanPaths();
        for (int i = 0; i < 3; i++) {
            String k = "t" + i;
            // A missing key leaves NONE or null. An ordinal outside Holder's values throws.
            if (tag.contains(k + "h")) t.holder[i] = Holder.values()[tag.getInt(k + "h")];
            if (tag.hasUUID(k + "w")) t.who[i] = tag.getUUID(k + "w");
        }
        for (net.minecraft.nbt.Tag e : tag.getList("villages", net.minecraft.nbt.Tag.TAG_LONG)) {
            t.villages.add(((net.minecraft.nbt.LongTag) e).getAsLong());
        }
        return t;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        for (int i = 0; i < 3; i++) {
            // The holder is always written. The UUID is written only when set, so WAITING saves no
            // "w" key.
            tag.putInt("t" + i + "h", holder[i].ordinal());
            if (who[i] != null) tag.putUUID("t" + i + "w", who[i]);
        }
        ListTag list = new ListTag();
        for (long l : villages) list.add(net.minecraft.nbt.LongTag.valueOf(l));
        tag.put("villages", list);
        return tag;
    }

    private void set(Titans.Kind k, Holder h, UUID u) {
        holder[k.ordinal()] = h;
        who[k.ordinal()] = u;
        setDirty();
    }

    public Holder holder(Titans.Kind k) {
        return holder[k.ordinal()];
    }

    // region The Paths find them

    /**
     * Every 200 ticks in the overworld, each village near the player that has not been seen before has
     * a 5% chance to spawn an Inheritor by its bell, carrying a Titan that nobody holds yet.
     */
    public static void tickPlayer(ServerPlayer p) {
        // Every 200 ticks of this player's own count (10 seconds), overworld only.
        if (p.tickCount % 200 != 0 || !p.level().dimension().equals(net.minecraft.world.level.Level.OVERWORLD)) return;
        ServerLevel level = p.serverLevel();
        TitanPaths paths = of(level.getServer());
        // Ask where the villages are around you, and remember the ones we have already called.
        var bells = level.getPoiManager()
                .findAll(t -> t.is(net.minecraft.world.entity.ai.village.poi.PoiTypes.MEETING),
                        q -> true, p.blockPosition(), 64,
                        net.minecraft.world.entity.ai.village.poi.PoiManager.Occupancy.ANY).toList();
        for (BlockPos bell : bells) {
            // The cell is the bell's x and z shifted right by 5, with y ignored. For example, a
            // bell at x=100, z=-40 gives cell (3, -2). Two bells in one cell count as one village.
            long key = BlockPos.asLong(bell.getX() >> 5, 0, bell.getZ() >> 5);
            if (!paths.villages.add(key)) continue;
            // The cell is recorded even when the roll fails, so each village rolls once, ever.
            paths.setDirty();
            if (level.random.nextInt(100) >= 5) continue; // most villages never spawn one at all

            java.util.List<Titans.Kind> free = new java.util.ArrayList<>();
            for (Titans.Kind k : Titans.Kind.values()) if (paths.holder(k) == Holder.NONE) free.add(k);
            // Returning leaves the remaining bells unrecorded, so they still get their roll on a
            // later pass.
            if (free.isEmpty()) return; // every Titan is already held
            Titans.Kind k = free.get(level.random.nextInt(free.size()));

            InheritorEntity e = GalririaEntities.INHERITOR.get().create(level);
            if (e == null) return;
            BlockPos stand = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    bell.offset(level.random.nextInt(9) - 4, 0, level.random.nextInt(9) - 4));
            e.moveTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, level.random.nextFloat() * 360f, 0);
            e.setTitan(k);
            e.finalizeSpawn(level, level.getCurrentDifficultyAt(stand), MobSpawnType.STRUCTURE, null);
            level.addFreshEntity(e);
            paths.set(k, Holder.INHERITOR, e.getUUID());
        }
    }

    // endregion

    // region Inheritance

    /** Spawns an Inheritor carrying the given Titan and records it as the holder. */
    public static InheritorEntity spawnInheritor(ServerLevel level, Vec3 at, Titans.Kind k) {
        // If creation fails, null is returned and nothing is recorded.
        InheritorEntity e = GalririaEntities.INHERITOR.get().create(level);
        if (e == null) return null;
        e.moveTo(at.x, at.y, at.z, level.random.nextFloat() * 360f, 0);
        e.setTitan(k);
        e.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at)), MobSpawnType.COMMAND, null);
        level.addFreshEntity(e);
        TitanPaths.of(level.getServer()).set(k, Holder.INHERITOR, e.getUUID());
        return e;
    }

    /** When the recorded holder dies, a Pure Titan killer inherits the Titan; otherwise it passes on. */
    public static void died(ServerLevel level, Titans.Kind k, UUID dead, DamageSource how) {
        TitanPaths paths = of(level.getServer());
        // Only the recorded holder counts. A WAITING record has no UUID, so it never matches.
        if (!dead.equals(paths.who[k.ordinal()])) return;
        if (how.getEntity() instanceof ServerPlayer eater && PureTitan.is(eater)) {
            PureTitan.inherit(eater, k);
            of(level.getServer()).set(k, Holder.PLAYER, eater.getUUID());
            return;
        }
        passOn(level, k);
    }

    /** Records the player as the holder of the Titan, if they are not already. */
    public static void claimed(ServerPlayer p, Titans.Kind k) {
        TitanPaths paths = of(p.server);
        // Skips setDirty when this player is already the recorded holder.
        if (paths.holder(k) != Holder.PLAYER || !p.getUUID().equals(paths.who[k.ordinal()])) {
            paths.set(k, Holder.PLAYER, p.getUUID());
        }
    }

    // endregion

    // region The bargain

    /**
     * Gives the Titan to a random baby villager in any level that does not already carry one. If there
     * is none, the Titan waits for the next baby villager to come along.
     */
    public static void passOn(ServerLevel any, Titans.Kind k) {
        TitanPaths paths = of(any.getServer());
        java.util.List<Villager> babies = new java.util.ArrayList<>();
        for (ServerLevel level : any.getServer().getAllLevels()) {
            // Scans every entity in every level. Babies already carrying a Titan are skipped.
            for (Entity e : level.getAllEntities()) {
                if (e instanceof Villager v && v.isBaby() && v.isAlive()
                        && !v.getPersistentData().contains(TAG)) {
                    babies.add(v);
                }
            }
        }
        if (babies.isEmpty()) {
            // With no baby available, the Titan waits until tickVillager hands it to a baby later.
            paths.set(k, Holder.WAITING, null);
            return;
        }
        give(paths, babies.get(any.random.nextInt(babies.size())), k);
    }

    private static void give(TitanPaths paths, Villager baby, Titans.Kind k) {
        // Stored by name so carried() and tickVillager can read it back with valueOf.
        baby.getPersistentData().putString(TAG, k.name());
        baby.setPersistenceRequired(); // keep the carrier from despawning
        paths.set(k, Holder.BABY, baby.getUUID());
    }

    public static void tickVillager(Villager v) {
        // Absent key reads as empty, meaning this villager carries nothing.
        String t = v.getPersistentData().getString(TAG);
        if (!(v.level() instanceof ServerLevel level)) return;

        if (t.isEmpty()) {
            // A waiting Titan goes to the next baby villager that ticks.
            if (v.isBaby() && v.isAlive() && v.tickCount % 40 == 0) {
                TitanPaths paths = of(level.getServer());
                for (Titans.Kind k : Titans.Kind.values()) {
                    if (paths.holder(k) == Holder.WAITING) { give(paths, v, k); return; }
                }
            }
            return;
        }
        if (v.tickCount % 6 == 0) {
            // A faint pulse in the chest.
            level.sendParticles(new DustParticleOptions(new Vector3f(1f, 0.08f, 0.08f), 1f),
                    v.getX(), v.getY() + v.getBbHeight() * 0.6, v.getZ(), 3, 0.25, 0.3, 0.25, 0);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.GLOW,
                    v.getX(), v.getY() + v.getBbHeight(), v.getZ(), 1, 0.2, 0.2, 0.2, 0);
        }
        // Once the carrier grows up, it is replaced in place by an Inheritor holding the same
        // Titan. valueOf throws here if the tag is not a Kind name.
        if (!v.isBaby()) {
            Titans.Kind k = Titans.Kind.valueOf(t);
            InheritorEntity e = GalririaEntities.INHERITOR.get().create(level);
            if (e == null) return;
            e.moveTo(v.getX(), v.getY(), v.getZ(), v.getYRot(), 0);
            e.setTitan(k);
            e.finalizeSpawn(level, level.getCurrentDifficultyAt(v.blockPosition()), MobSpawnType.CONVERSION, null);
            level.addFreshEntity(e);
            // The villager is removed only after the Inheritor is added. The record then points to
            // the new entity.
            v.discard();
            of(level.getServer()).set(k, Holder.INHERITOR, e.getUUID());
            level.playSound(null, e.blockPosition(), SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.NEUTRAL, 0.6F, 0.6F);
        }
    }

    // endregion

    /** The Titan this entity carries, if any. */
    public static Optional<Titans.Kind> carried(Entity e) {
        String t = e.getPersistentData().getString(TAG);
        if (t.isEmpty()) return Optional.empty();
        // An unknown name yields empty instead of throwing.
        try {
            return Optional.of(Titans.Kind.valueOf(t));
        } catch (IllegalArgumentException x) {
            return Optional.empty();
        }
    }
}
