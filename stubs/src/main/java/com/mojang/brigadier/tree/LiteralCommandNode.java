// Working replacement of the brigadier library for galriria (written from the mod's calls).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import java.util.function.Predicate;

/** A fixed word. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public Object parse(StringReader reader) {
        int start = reader.getCursor();
        String word = reader.readWord();
        if (word.equals(literal)) return literal;
        reader.setCursor(start);
        // A mismatch gives null here, while brigadier's literal node throws a literalIncorrect
        // syntax exception.
        return null;
    }
}
