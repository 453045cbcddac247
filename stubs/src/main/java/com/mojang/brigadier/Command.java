// Working replacement of the brigadier library for galriria (written from the mod's calls).
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** What a command node runs; the result is the command's number (1 usually means success). */
@FunctionalInterface
public interface Command<S> {
    /**
     * Brigadier's Command also has SINGLE_SUCCESS, which is 1. It is absent here.
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
