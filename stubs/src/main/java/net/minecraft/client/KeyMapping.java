// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.client;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

/**
 * A named action bound to a key. A press while up counts one click, which consumeClick takes
 * back; isDown holds while the key is held. Every mapping made is kept by name, so the stand-in
 * host's "key" verb can press it.
 */
public class KeyMapping {

    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int code, String category) {
        this.name = name;
        this.category = category;
        this.key = new InputConstants.Key(type, code);
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    /** For the host: the mapping with this name, or null. */
    public static KeyMapping byName(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    /** For the host: every mapping made so far (the game's own and the mod's). */
    public static Collection<KeyMapping> all() {
        synchronized (ALL) {
            return Collections.unmodifiableCollection(ALL.values());
        }
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    /** The bound key as a player reads it: the character for a letter or digit, else its code. */
    public Component getTranslatedKeyMessage() {
        int code = key.getValue();
        boolean printable = key.getType() == InputConstants.Type.KEYSYM
                && ((code >= '0' && code <= '9') || (code >= 'A' && code <= 'Z'));
        // Gives the character or "key" and the code, where the game gives the key's localised
        // name, such as for Space or a mouse button.
        return Component.literal(printable ? String.valueOf((char) code) : "key " + code);
    }

    public boolean isDown() {
        return isDown;
    }

    /** Going down counts a click. */
    public void setDown(boolean down) {
        // In the game, setDown only sets the state and a press is counted by the static
        // click(Key); in this stub, going down counts one click.
        if (down && !isDown) clickCount++;
        isDown = down;
    }

    /** A press and release in one. */
    public void click() {
        clickCount++;
    }

    /** Takes one click if there is one. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
