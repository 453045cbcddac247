// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A level's saved data by name. The files hold each saved data's tag: asked for the first time,
 * data that has a file is read back through the factory's reader, else made new; {@link #save}
 * writes the changed data into its file, as the game does when the server stops.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> files = new HashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    /** For the host: the files a server started again finds, as the last one saved them. */
    public void read(Map<String, CompoundTag> saved) {
        files.putAll(saved);
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, n -> files.containsKey(n)
                ? factory.deserializer().apply(files.get(n), registries) : factory.constructor().get());
    }

    /** Writes each changed data's tag into its file; the files, kept. */
    public Map<String, CompoundTag> save() {
        // Tags stay in memory here; the game writes each changed one to an NBT file in the world's
        // data folder.
        cache.forEach((name, data) -> {
            if (data.isDirty()) files.put(name, data.save(new CompoundTag(), registries));
            data.setDirty(false);
        });
        return files;
    }
}
