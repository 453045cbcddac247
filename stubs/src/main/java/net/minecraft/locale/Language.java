// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The translation table: key to text. It starts with the game's own messages the stand-in shows
 * (its {@code assets/minecraft/lang/en_us.json}), and the host fills it from the mod's lang file
 * (a flat JSON object); a key that is not there translates to itself.
 */
public class Language {
    private static final Language INSTANCE = new Language();

    static {
        INSTANCE.load(Language.class.getResourceAsStream("/assets/minecraft/lang/en_us.json"));
    }

    private final Map<String, String> entries = new HashMap<>();

    public static Language getInstance() {
        return INSTANCE;
    }

    /** Adds every "key": "text" pair of a JSON object. */
    public void load(InputStream json) {
        try (Reader reader = new InputStreamReader(json, StandardCharsets.UTF_8)) {
            JsonObject object = new JsonParser().parse(reader).getAsJsonObject();
            // Each text is stored as written, while the game's loader rewrites number formats such
            // as %d or %.2f to %s.
            for (Map.Entry<String, JsonElement> e : object.entrySet()) entries.put(e.getKey(), e.getValue().getAsString());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }
}
