package com.galriria.supesmod.power;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persists the live rule configuration — the world-destruction switch, each
 * destruction kind's switch, and the other config knobs — in the overworld save,
 * so a restart keeps whatever an operator dialled in rather than the coded
 * defaults. Marked dirty through {@link #changed}. A missing key keeps its
 * default, so worlds saved before a knob existed keep the default behaviour.
 */
public class GalririaSettings extends SavedData {
    private static final String FILE = "galriria_settings";

    /** Reads the saved configuration into the live rules (or the defaults, on a first run). */
    public static void load(MinecraftServer server) {
        // The storage calls read when a save file exists and defaults otherwise. Both write into
        // the static rules, and the returned instance carries no fields of its own.
        server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(GalririaSettings::defaults, GalririaSettings::read, null), FILE);
    }

    /** Marks the configuration dirty so the next save writes the live rules. */
    public static void changed(MinecraftServer server) {
        server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(GalririaSettings::defaults, GalririaSettings::read, null), FILE).setDirty();
    }

    /**
     * Every knob is set here, read in read, and written in save. A new knob needs all three.
     */
    private static GalririaSettings defaults() {
        GalririaRules.setWorldDestruction(true);
        for (GalririaRules.Destruction kind : GalririaRules.Destruction.values()) {
            GalririaRules.set(kind, true);
        }
        GalririaRules.setCooldowns(true);
        GalririaRules.setSuitDurability(true);
        TorchConfig.setNovaRadius(8);
        LanternConfig.setEnergyDepletion(true);
        CellRegen.setRatePercent(1000);
        MobPowers.setEnabled(false);
        MobPowers.setChance(5);
        return new GalririaSettings();
    }

    private static GalririaSettings read(CompoundTag tag, HolderLookup.Provider registries) {
        // Resetting first keeps a missing key at its default instead of a value left from a
        // previously loaded world in the same process.
        defaults(); // start from the defaults, overlaying whatever was saved.
        // A missing key means on.
        GalririaRules.setWorldDestruction(!tag.contains("Destruction") || tag.getBoolean("Destruction"));
        // A missing Kinds tag reads as empty, so every kind keeps its default.
        CompoundTag kinds = tag.getCompound("Kinds");
        for (GalririaRules.Destruction kind : GalririaRules.Destruction.values()) {
            if (kinds.contains(kind.id())) GalririaRules.set(kind, kinds.getBoolean(kind.id()));
        }
        if (tag.contains("Cooldowns")) GalririaRules.setCooldowns(tag.getBoolean("Cooldowns"));
        if (tag.contains("SuitDurability")) GalririaRules.setSuitDurability(tag.getBoolean("SuitDurability"));
        if (tag.contains("NovaRadius")) TorchConfig.setNovaRadius(tag.getInt("NovaRadius"));
        if (tag.contains("LanternDepletion")) LanternConfig.setEnergyDepletion(tag.getBoolean("LanternDepletion"));
        if (tag.contains("CellRegenRate")) CellRegen.setRatePercent(tag.getInt("CellRegenRate"));
        if (tag.contains("PoweredMobs")) MobPowers.setEnabled(tag.getBoolean("PoweredMobs"));
        if (tag.contains("PoweredMobChance")) MobPowers.setChance(tag.getInt("PoweredMobChance"));
        return new GalririaSettings();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Every knob is written on each save, taken from the live rules rather than from this
        // instance.
        tag.putBoolean("Destruction", GalririaRules.worldDestruction());
        CompoundTag kinds = new CompoundTag();
        for (GalririaRules.Destruction kind : GalririaRules.Destruction.values()) {
            kinds.putBoolean(kind.id(), GalririaRules.enabled(kind));
        }
        tag.put("Kinds", kinds);
        tag.putBoolean("Cooldowns", GalririaRules.cooldowns());
        tag.putBoolean("SuitDurability", GalririaRules.suitDurability());
        tag.putInt("NovaRadius", TorchConfig.novaRadius());
        tag.putBoolean("LanternDepletion", LanternConfig.energyDepletion());
        tag.putInt("CellRegenRate", CellRegen.ratePercent());
        tag.putBoolean("PoweredMobs", MobPowers.enabled());
        tag.putInt("PoweredMobChance", MobPowers.chance());
        return tag;
    }
}
