// Stand-in for Mojang brigadier's com.mojang.brigadier.CommandDispatcher (not the library): a tree of literal words;
// execute walks it word by word, honouring each node's requirement.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, s -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        int cursor = 0;
        // Input is trimmed and split on runs of spaces, so leading, trailing or doubled spaces
        // pass here, though brigadier rejects them. Only literal words are matched.
        for (String word : input.trim().isEmpty() ? new String[0] : input.trim().split(" +")) {
            CommandNode<S> child = node.getChild(word);
            if (child == null || !child.canUse(source)) throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", input, cursor);
            node = child;
            cursor = input.indexOf(word, cursor) + word.length();
        }
        if (node.getCommand() == null) throw new CommandSyntaxException(node == root ? "Unknown command" : "Unknown or incomplete command", input, cursor);
        return node.getCommand().run(new CommandContext<>(source, input));
    }
}
