/* Stand-in for Mojang's brigadier CommandSyntaxException (cannot be had here): a command that could not be parsed or carried out, with its message. */
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;

    public CommandSyntaxException(Message message) {
        this.message = message;
    }

    @Override public String getMessage() { return message.getString(); }
}
