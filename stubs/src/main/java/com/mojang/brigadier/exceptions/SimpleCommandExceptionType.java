// Working replacement of the brigadier library for galriria (written from the mod's calls).
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** An error with a fixed message. */
public class SimpleCommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(Message message) {
        this.message = message;
    }

    /**
     * Brigadier also has createWithContext, absent here.
     */
    public CommandSyntaxException create() {
        return new CommandSyntaxException(message);
    }
}
