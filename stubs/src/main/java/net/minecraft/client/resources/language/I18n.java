// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/** Client-side translation through the loaded language. */
public class I18n {

    public static String get(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
