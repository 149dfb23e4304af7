/*
 * Stand-in for Mojang's brigadier CommandDispatcher (cannot be had here): keeps the registered
 * command trees and runs a command line against them. The line is split on spaces; each word matches a
 * literal child by name, or else the first argument child whose type parses it. A node whose requirement
 * the source fails refuses the command. The command of the node the last word reached is run.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, CommandNode<S>> roots = new LinkedHashMap<>();

    /** Builds the tree and adds it as a top-level command, replacing one of the same name. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        roots.put(node.getName(), node);
        return node;
    }

    /** Runs a command line (without the leading slash) for a source and returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        if (input.isBlank()) throw error("Unknown command: the line is empty");
        Map<String, Object> arguments = new HashMap<>();
        Collection<CommandNode<S>> choices = roots.values();
        CommandNode<S> node = null;
        String path = "";
        for (String word : input.trim().split("\\s+")) {
            CommandNode<S> next = null;
            CommandSyntaxException badArgument = null;
            boolean refused = false;
            for (CommandNode<S> child : choices) {
                if (child instanceof LiteralCommandNode<S> && child.getName().equals(word)) {
                    if (!child.canUse(source)) throw error("You do not have permission to use /" + path + word);
                    next = child;
                    break;
                }
            }
            if (next == null) {
                for (CommandNode<S> child : choices) {
                    if (!(child instanceof ArgumentCommandNode<S, ?> argument)) continue;
                    if (!child.canUse(source)) { refused = true; continue; }
                    try {
                        arguments.put(child.getName(), argument.parse(word));
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        if (badArgument == null) badArgument = e;
                    }
                }
            }
            if (next == null) {
                if (badArgument != null) throw error("Invalid argument after /" + path.trim() + ": " + badArgument.getMessage());
                if (refused) throw error("You do not have permission to use /" + path + word);
                if (node == null) throw error("Unknown command: " + word);
                throw error("Unknown argument '" + word + "' after /" + path.trim() + "; expected " + expected(choices, source));
            }
            path += word + " ";
            node = next;
            choices = next.getChildren();
        }
        if (node.getCommand() == null) {
            throw error("Incomplete command: /" + path.trim() + "; expected " + expected(choices, source));
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private String expected(Collection<CommandNode<S>> choices, S source) {
        List<String> usable = new ArrayList<>();
        for (CommandNode<S> child : choices) if (child.canUse(source)) usable.add(child.getUsage());
        return usable.isEmpty() ? "the end of the command" : String.join(", ", usable);
    }

    private static CommandSyntaxException error(String text) {
        return new CommandSyntaxException(() -> text);
    }
}
