// Working replacement of the brigadier library for galriria (written from the mod's calls).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the command tree and runs a command line against it. Parsing walks the tree word by word
 * (words are separated by one space): at each node, a literal child that is the next word is the
 * only way on; otherwise each argument child is tried in turn (children the source may not use
 * count as absent), backtracking when a branch cannot take the rest of the line. The line must
 * end at a node that has a command. When nothing fits, the error is the one found furthest into
 * the line: an argument's complaint about its text, a word no child takes, a line that stops at a
 * node without a command, or text left over.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the line (no leading slash) and runs its command with the source; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Parsing and running happen in one call here. Brigadier also exposes parse, which returns
        // ParseResults that execute accepts, and it follows redirects and forks; none of that
        // exists in this replacement.
        StringReader reader = new StringReader(input);
        Failure failure = new Failure();
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = parseNode(root, reader, source, arguments, failure);
        if (command == null) throw failure.toException(input);
        return command.run(new CommandContext<>(source, arguments));
    }

    /** The command the rest of the line reaches from this node, or null (the failure then says why). */
    private Command<S> parseNode(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, Failure failure) {
        if (!reader.canRead()) {
            if (node.getCommand() != null) return node.getCommand();
            failure.note(reader.getCursor(), null, node == root ? "Unknown command" : "Unknown or incomplete command");
            return null;
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                failure.note(reader.getCursor(), null, "Expected whitespace to end one argument, but found trailing data");
                return null;
            }
            reader.skip();
        }
        int start = reader.getCursor();
        String word = reader.readWord();
        reader.setCursor(start);
        boolean matched = false;
        for (CommandNode<S> child : relevantChildren(node, word, source)) {
            reader.setCursor(start);
            Object value;
            try {
                value = child.parse(reader);
            } catch (CommandSyntaxException e) {
                failure.note(e.getCursor(), e, null);
                matched = true;
                continue;
            }
            if (value == null) continue;
            matched = true;
            Map<String, Object> branch = new HashMap<>(arguments);
            if (!(child instanceof LiteralCommandNode)) branch.put(child.getName(), value);
            Command<S> command = parseNode(child, reader, source, branch, failure);
            if (command != null) {
                arguments.putAll(branch);
                return command;
            }
        }
        if (!matched) failure.note(start + word.length(), null, node == root ? "Unknown command" : "Incorrect argument for command");
        return null;
    }

    /** The usable literal child that is the next word, if there is one; otherwise every usable argument child. */
    private List<CommandNode<S>> relevantChildren(CommandNode<S> node, String word, S source) {
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode && literal.canUse(source)) return List.of(literal);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode) && child.canUse(source)) arguments.add(child);
        }
        return arguments;
    }

    /** The error found furthest into the line (an argument's own error wins over "unknown" at the same place). */
    private static final class Failure {
        private int cursor = -1;
        private CommandSyntaxException exception;
        private String text;

        void note(int at, CommandSyntaxException e, String message) {
            if (at > cursor || at == cursor && exception == null && e != null) {
                cursor = at;
                exception = e;
                text = message;
            }
        }

        CommandSyntaxException toException(String input) {
            if (exception != null) return exception;
            String message = text;
            return new CommandSyntaxException(() -> message, input, cursor);
        }
    }
}
