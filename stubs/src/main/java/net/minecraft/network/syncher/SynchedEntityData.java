// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An entity's synched fields. A class defines each field's handle once (defineId); each entity's
 * Builder gives every field its start value (define); get and set read and change it.
 */
public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Map<Integer, Object> values;

    private SynchedEntityData(Map<Integer, Object> values) {
        this.values = values;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        // One counter serves all classes and owner is ignored; the game numbers ids per class
        // hierarchy and rejects ids above 254.
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Data " + accessor.id() + " was not defined");
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Data " + accessor.id() + " was not defined");
        // This only stores the value; on a change the game's marks it dirty and calls
        // onSyncedDataUpdated.
        values.put(accessor.id(), value);
    }

    /** For the host: takes every value of another entity's data, as the game's data packets bring them to a client. */
    public void assignValues(SynchedEntityData from) {
        values.putAll(from.values);
    }

    public static class Builder {
        private final Map<Integer, Object> values = new HashMap<>();

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) throw new IllegalArgumentException("Data " + accessor.id() + " defined twice");
            values.put(accessor.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(values);
        }
    }
}
