/*
 * Keeps an ordered set of level-and-position sites for each player UUID, stored as saved data on
 * the overworld. Every public call first goes through get, which loads the record from the save on
 * first use or starts an empty one. remember and forget mark the data dirty only when a set
 * actually changes, so the next save rewrites it. of returns a copy of one player's sites.
 */
package com.galriria.supesmod.power;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player record of the places warsuits were rolled up at. Saved data on the
 * overworld, keyed by player UUID, with each site stored as level + block
 * position so a spot reads the same across server restarts.
 */
public class SuitSites extends SavedData {
    private static final String FILE = "galriria_suit_sites";

    private final Map<UUID, Set<GlobalPos>> sites = new HashMap<>();

    private static SuitSites get(MinecraftServer server) {
        // computeIfAbsent returns the cached instance after the first call, so every caller shares
        // the same sites map.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SuitSites::new, SuitSites::load, null), FILE);
    }

    private static SuitSites load(CompoundTag tag, HolderLookup.Provider registries) {
        SuitSites data = new SuitSites();
        for (String who : tag.getAllKeys()) {
            UUID id;
            try {
                // A key that is not a valid UUID string is skipped instead of failing the whole
                // load.
                id = UUID.fromString(who);
            } catch (IllegalArgumentException e) {
                continue;
            }
            // LinkedHashSet keeps sites in insertion order, which is why of returns them oldest
            // first, including after a reload.
            Set<GlobalPos> set = new LinkedHashSet<>();
            ListTag list = tag.getList(who, Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag one = list.getCompound(i);
                ResourceLocation level = ResourceLocation.tryParse(one.getString("Level"));
                // An entry whose Level does not parse as a resource location is dropped.
                if (level == null) continue;
                // Pos holds the BlockPos packed into one long by asLong, and BlockPos.of unpacks
                // it.
                set.add(GlobalPos.of(ResourceKey.create(Registries.DIMENSION, level),
                        BlockPos.of(one.getLong("Pos"))));
            }
            data.sites.put(id, set);
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        for (Map.Entry<UUID, Set<GlobalPos>> e : sites.entrySet()) {
            ListTag list = new ListTag();
            for (GlobalPos site : e.getValue()) {
                CompoundTag one = new CompoundTag();
                one.putString("Level", site.dimension().location().toString());
                one.putLong("Pos", site.pos().asLong());
                list.add(one);
            }
            // Each player becomes one list under its UUID string, the form load reads back.
            tag.put(e.getKey().toString(), list);
        }
        return tag;
    }

    /** Notes a place the player just rolled a warsuit up at. */
    public static void remember(MinecraftServer server, UUID who, ResourceKey<Level> level, BlockPos pos) {
        // Any null argument makes this a silent no-op.
        if (server == null || who == null || level == null || pos == null) return;
        SuitSites data = get(server);
        Set<GlobalPos> set = data.sites.computeIfAbsent(who, k -> new LinkedHashSet<>());
        // immutable() stops a mutable position from changing after it is hashed into the set. A
        // duplicate site makes add return false and leaves the data clean.
        if (set.add(GlobalPos.of(level, pos.immutable()))) data.setDirty();
    }

    /** Drops a site from the player's record. */
    public static void forget(MinecraftServer server, UUID who, GlobalPos site) {
        SuitSites data = get(server);
        Set<GlobalPos> set = data.sites.get(who);
        // An unknown player or an absent site changes nothing and does not dirty the data.
        if (set != null && set.remove(site)) data.setDirty();
    }

    /** The places this player has rolled a warsuit up at, oldest first. */
    public static List<GlobalPos> of(MinecraftServer server, UUID who) {
        Set<GlobalPos> set = get(server).sites.get(who);
        // A new ArrayList lets callers change the result without touching the record.
        return set == null ? List.of() : new ArrayList<>(set);
    }
}
