/* Stand-in for Mojang's brigadier ArgumentType (cannot be had here): turns one word of a command line into a typed value. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
