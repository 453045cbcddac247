// Working replacement of the brigadier library for galriria (written from the mod's calls).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

/** The tree's root: holds the registered commands. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public Object parse(StringReader reader) {
        return "";
    }
}
