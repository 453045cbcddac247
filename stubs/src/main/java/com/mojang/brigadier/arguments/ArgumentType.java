// Working replacement of the brigadier library for galriria (written from the mod's calls).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads one argument's value at the reader's cursor, or fails with a message. */
public interface ArgumentType<T> {
    /**
     * Brigadier's ArgumentType also has listSuggestions and getExamples.
     */
    T parse(StringReader reader) throws CommandSyntaxException;
}
