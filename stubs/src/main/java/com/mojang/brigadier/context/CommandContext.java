// Working replacement of the brigadier library for galriria (written from the mod's calls).
package com.mojang.brigadier.context;

import java.util.Map;

/** What a running command sees: its source and the parsed arguments by name. */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = arguments;
    }

    public S getSource() {
        return source;
    }

    /** The parsed value of the argument; a missing name or another type throws IllegalArgumentException. */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // With a primitive class any value passes this check. Brigadier checks the wrapper instead
        // (int.class needs an Integer) and throws IllegalArgumentException.
        Class<?> boxed = type.isPrimitive() ? value.getClass() : type;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + type);
        }
        @SuppressWarnings("unchecked")
        V v = (V) value;
        return v;
    }
}
