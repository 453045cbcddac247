// Working replacement of the serialization library for galriria (written from the mod's calls).
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Codecs into and out of JSON elements (how the host reads the mod's data files). */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement createInt(int value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createLong(long value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createFloat(float value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(List<JsonElement> values) {
        JsonArray array = new JsonArray();
        for (JsonElement v : values) array.add(v);
        return array;
    }

    @Override
    public JsonElement createMap(Map<String, JsonElement> entries) {
        JsonObject object = new JsonObject();
        entries.forEach(object::add);
        return object;
    }

    @Override
    public DataResult<Number> getNumberValue(JsonElement input) {
        // A boolean fails here, while DFU's JsonOps reads a boolean primitive as the number 1 or
        // 0.
        if (input.isJsonPrimitive() && input.getAsJsonPrimitive().isNumber()) return DataResult.success(input.getAsNumber());
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input.isJsonPrimitive() && input.getAsJsonPrimitive().isBoolean()) return DataResult.success(input.getAsBoolean());
        return getNumberValue(input).map(n -> n.intValue() != 0);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        // A number fails here, while DFU's JsonOps also accepts a number primitive and returns its
        // text.
        if (input.isJsonPrimitive() && input.getAsJsonPrimitive().isString()) return DataResult.success(input.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<List<JsonElement>> getList(JsonElement input) {
        if (!input.isJsonArray()) return DataResult.error(() -> "Not a list: " + input);
        List<JsonElement> out = new ArrayList<>();
        for (JsonElement e : input.getAsJsonArray()) out.add(e);
        return DataResult.success(out);
    }

    @Override
    public DataResult<Map<String, JsonElement>> getMap(JsonElement input) {
        if (!input.isJsonObject()) return DataResult.error(() -> "Not a map: " + input);
        Map<String, JsonElement> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : input.getAsJsonObject().entrySet()) out.put(e.getKey(), e.getValue());
        return DataResult.success(out);
    }
}
