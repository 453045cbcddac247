// Stand-in of the NeoForge loader API for galriria: not the loader's code, written from the mod's calls.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/**
 * Keeps data attachments in a map by type. Reading a type that holds no value creates the
 * type's default, stores it and returns it.
 */
public abstract class AttachmentHolder implements IAttachmentHolder {

    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        T value = (T) attachments.get(type);
        if (value == null) {
            value = type.createDefault(this);
            attachments.put(type, value);
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T value) {
        return (T) attachments.put(type, value);
    }

    @Override
    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        return (T) attachments.remove(type);
    }

    /**
     * For the stand-in game: when a player is recreated after death, the values whose type
     * copies on death pass to the new holder through their codec, written and read back (the
     * others start from their defaults again).
     */
    public void copyDataOnDeathFrom(AttachmentHolder old) {
        for (Map.Entry<AttachmentType<?>, Object> e : old.attachments.entrySet()) {
            if (e.getKey().copiesOnDeath()) load(e.getKey(), e.getValue());
        }
    }

    /**
     * For the stand-in game: a player logging in again gets what its player file saved, the values
     * whose type has a codec, written with that codec to NBT and read back.
     */
    public void loadSavedDataFrom(AttachmentHolder old) {
        for (Map.Entry<AttachmentType<?>, Object> e : old.attachments.entrySet()) load(e.getKey(), e.getValue());
    }

    @SuppressWarnings("unchecked")
    private <T> void load(AttachmentType<T> type, Object value) {
        Codec<T> codec = type.codec();
        if (codec == null) return;
        Tag saved = codec.encodeStart(NbtOps.INSTANCE, (T) value).getOrThrow();
        attachments.put(type, codec.parse(NbtOps.INSTANCE, saved).getOrThrow());
    }
}
