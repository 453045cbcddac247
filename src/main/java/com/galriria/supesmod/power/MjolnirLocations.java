/*
 * Keeps a saved, server-wide set of block positions, each tagged with its dimension. Every static
 * helper goes through get, which loads or creates a single instance in the overworld's data
 * storage, whatever level is passed in. record and forget edit the set of string keys and mark it
 * dirty only when it changed. save and load copy the set to and from a string list under Sites,
 * and all parses the keys back into Site records.
 */
package com.galriria.supesmod.power;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Recorded hammer sites.
 *
 * <p>A {@link SavedData} on the overworld storage, keyed by dimension so that a
 * site marked in the Nether stays marked there.</p>
 */
public class MjolnirLocations extends SavedData {

    private static final String FILE = "galriria_mjolnir_sites";

    /** {@code "minecraft:the_nether;4;64;-9"} — dimension id, then block pos, semicolon-joined. */
    private final Set<String> sites = new LinkedHashSet<>();

    public static MjolnirLocations get(MinecraftServer server) {
        // The factory's third argument, the data fixer type, is null.
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(MjolnirLocations::new, MjolnirLocations::load, null), FILE);
    }

    private static MjolnirLocations load(CompoundTag tag, HolderLookup.Provider registries) {
        MjolnirLocations data = new MjolnirLocations();
        // getList returns an empty list when the key is absent, so a fresh file loads as no sites.
        ListTag list = tag.getList("Sites", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) data.sites.add(list.getString(i));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (String s : sites) list.add(StringTag.valueOf(s));
        tag.put("Sites", list);
        return tag;
    }

    private static String key(ResourceKey<Level> dim, BlockPos pos) {
        // The dimension id contains a colon but no semicolon, so the later split on ";" yields
        // exactly four parts.
        return dim.location() + ";" + pos.getX() + ";" + pos.getY() + ";" + pos.getZ();
    }

    /** Records a hammer site. */
    public static void record(ServerLevel level, BlockPos pos) {
        MjolnirLocations data = get(level.getServer());
        // The set ignores duplicates, so recording a known site again changes nothing and does not
        // mark the data dirty; insertion order is kept for saving and listing.
        if (data.sites.add(key(level.dimension(), pos.immutable()))) data.setDirty();
    }

    /** Removes a hammer site. */
    public static void forget(ServerLevel level, BlockPos pos) {
        MjolnirLocations data = get(level.getServer());
        if (data.sites.remove(key(level.dimension(), pos.immutable()))) data.setDirty();
    }

    /** Every recorded site whose key parses, across all dimensions. */
    public static List<Site> all(MinecraftServer server) {
        List<Site> out = new ArrayList<>();
        for (String s : get(server).sites) {
            String[] parts = s.split(";");
            // Keys that do not split into four parts, name no valid location or hold a non-integer
            // coordinate are skipped here but stay in the set; for example,
            // minecraft:overworld;0;-60;12 becomes a Site at 0, -60, 12 in the overworld.
            if (parts.length != 4) continue;
            ResourceLocation loc = ResourceLocation.tryParse(parts[0]);
            if (loc == null) continue;
            try {
                out.add(new Site(
                        ResourceKey.create(Registries.DIMENSION, loc),
                        new BlockPos(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]))
                ));
            } catch (NumberFormatException ignored) {
            }
        }
        return out;
    }

    /** A hammer site: its dimension and block position. */
    public record Site(ResourceKey<Level> dimension, BlockPos pos) {}
}
