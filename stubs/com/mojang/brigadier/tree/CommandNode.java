/* Stand-in for Mojang's brigadier CommandNode (cannot be had here): a node of a command tree, with its requirement, command and children. */
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final String name;
    private final Command<S> command;
    private final Predicate<S> requirement;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    protected CommandNode(String name, Command<S> command, Predicate<S> requirement) {
        this.name = name;
        this.command = command;
        this.requirement = requirement;
    }

    public String getName() { return name; }
    /** The command run when a line ends at this node, or null. */
    public Command<S> getCommand() { return command; }
    public boolean canUse(S source) { return requirement.test(source); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    /** Adds a child, replacing one of the same name. */
    public void addChild(CommandNode<S> node) { children.put(node.getName(), node); }
    /** How the node is written in a usage list. */
    public abstract String getUsage();
}
