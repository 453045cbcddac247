// Working replacement of the serialization library for galriria (written from the mod's calls).
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/**
 * A data format a codec writes into and reads from (NBT tags, JSON elements). Values are
 * numbers, booleans, strings, lists and maps from names to values.
 */
public interface DynamicOps<T> {
    T createInt(int value);

    T createLong(long value);

    T createFloat(float value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(List<T> values);

    /** A map value; entries keep the order of the given map. */
    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<List<T>> getList(T input);

    /**
     * Keys are String here; DFU keys maps by T values and reads them as MapLike.
     */
    DataResult<Map<String, T>> getMap(T input);
}
