// Working replacement of the brigadier library for galriria (written from the mod's calls).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

/**
 * A command that could not be parsed or run. getMessage() is the text shown to the player; when the
 * error has a place in the input, it ends with the input up to that place and "<--[HERE]".
 */
public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** An error at a place in the reader's input. */
    public static CommandSyntaxException at(StringReader reader, int cursor, String text) {
        return new CommandSyntaxException(() -> text, reader.getString(), cursor);
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        String text = message.getString();
        if (input == null || cursor < 0) return text;
        // Brigadier adds " at position N" and shows only the last 10 characters before the cursor,
        // with "..." in front when more precede them.
        return text + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}
