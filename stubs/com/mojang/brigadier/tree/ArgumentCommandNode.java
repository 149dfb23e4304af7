/* Stand-in for Mojang's brigadier ArgumentCommandNode (cannot be had here): a node matched by a word its argument type parses. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final ArgumentType<T> type;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement) {
        super(name, command, requirement);
        this.type = type;
    }

    public T parse(String word) throws CommandSyntaxException { return type.parse(word); }

    @Override public String getUsage() { return "<" + getName() + ">"; }
}
