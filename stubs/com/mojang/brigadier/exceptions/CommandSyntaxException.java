// Stand-in for Mojang brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException (not the library): a parse or
// permission failure, with the input and cursor in its message as brigadier shows them.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(input == null ? message : message + " at position " + cursor + ": "
                + (cursor > 10 ? "..." : "") + input.substring(Math.max(0, cursor - 10), cursor) + "<--[HERE]", null, false, false);
        this.rawMessage = message;
    }

    public Message getRawMessage() {
        return () -> rawMessage;
    }
}
