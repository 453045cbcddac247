// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/** How text is saved on an item (its custom name). */
public final class ComponentSerialization {
    private ComponentSerialization() {}

    /**
     * Text as a string of JSON text: a quoted string or {"text": ...} is plain text, {"translate":
     * key} a translation. Saved as the plain text it reads as.
     */
    public static final Codec<Component> FLAT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            // Only the text as read is saved, without style, siblings or translation key; the game
            // saves the whole component as JSON.
            JsonObject text = new JsonObject();
            text.addProperty("text", input.getString());
            return DataResult.success(ops.createString(text.toString()));
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(json -> {
                JsonElement text;
                try {
                    text = new JsonParser().parse(json);
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Not JSON text: " + json);
                }
                // Only a bare string, "text" or "translate" is read; style, "extra" and "with" are
                // ignored and arrays fail, where the game reads them all.
                if (text instanceof JsonPrimitive p) return DataResult.success(Component.literal(p.getAsString()));
                if (text instanceof JsonObject o && o.has("text")) return DataResult.success(Component.literal(o.get("text").getAsString()));
                if (text instanceof JsonObject o && o.has("translate")) return DataResult.success(Component.translatable(o.get("translate").getAsString()));
                return DataResult.error(() -> "Not JSON text: " + json);
            });
        }
    };
}
