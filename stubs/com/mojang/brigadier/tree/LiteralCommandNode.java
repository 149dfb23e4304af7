/* Stand-in for Mojang's brigadier LiteralCommandNode (cannot be had here): a node matched by a fixed word. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(literal, command, requirement);
    }

    @Override public String getUsage() { return getName(); }
}
