/* Stand-in for Mojang's brigadier BoolArgumentType (cannot be had here): a true/false argument. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {}

    public static BoolArgumentType bool() { return new BoolArgumentType(); }

    public static boolean getBool(CommandContext<?> context, String name) { return context.getArgument(name, Boolean.class); }

    @Override public Boolean parse(String word) throws CommandSyntaxException {
        if (word.equals("true")) return true;
        if (word.equals("false")) return false;
        throw new CommandSyntaxException(() -> "expected true or false, found '" + word + "'");
    }
}
