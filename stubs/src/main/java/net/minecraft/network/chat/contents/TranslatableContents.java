// Stand-in of the game API for galriria: not the game's code, written from the mod's calls.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/**
 * A translation key with arguments. The text comes from Language (else the fallback, else the
 * key); "%s", "%d" and "%1$s" take the next or the numbered argument, "%%" is a percent sign.
 */
public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String resolve() {
        String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                continue;
            }
            int j = i + 1;
            if (format.charAt(j) == '%') {
                out.append('%');
                i = j;
                continue;
            }
            int index = -1;
            int k = j;
            while (k < format.length() && Character.isDigit(format.charAt(k))) k++;
            if (k > j && k < format.length() && format.charAt(k) == '$') {
                index = Integer.parseInt(format.substring(j, k)) - 1;
                j = k + 1;
            }
            // "%d" is filled here; the game accepts only "s", and any other letter, or a missing
            // argument, is a format error that shows the raw text.
            if (j < format.length() && (format.charAt(j) == 's' || format.charAt(j) == 'd')) {
                int which = index >= 0 ? index : next++;
                out.append(which < args.length ? text(args[which]) : "");
                i = j;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String text(Object arg) {
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }
}
