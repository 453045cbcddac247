// Working replacement of the brigadier library for galriria (written from the mod's calls).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** One word of letters, digits and _ - . + (the kind the mod asks for), or the rest of the line (greedy). */
public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (greedy) {
            reader.setCursor(reader.getString().length());
            return reader.getString().substring(start);
        }
        String word = reader.readUnquotedString();
        // Brigadier's word type returns the empty string here instead of failing.
        if (word.isEmpty()) throw CommandSyntaxException.at(reader, start, "Expected a word");
        return word;
    }
}
