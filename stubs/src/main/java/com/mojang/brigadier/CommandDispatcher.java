// Stand-in for Brigadier's dispatcher: walks the literal tree, applies requirements, parses and bounds arguments, runs the handler.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (true) {
            if (node != root) {
                if (!reader.canRead()) break;
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected a space after an argument, found trailing text", input, reader.getCursor());
                reader.skip();
            }
            int start = reader.getCursor();
            if (!reader.canRead()) throw new CommandSyntaxException(node == root ? "Unknown command" : "Incomplete command", input, start);
            String word = reader.readWord();
            CommandNode<S> literal = node.getChild(word);
            // A matching literal that the source may not use falls through to the argument
            // children here. Brigadier offers only that literal as a candidate, so its parse ends
            // in an error.
            if (literal instanceof LiteralCommandNode<S> && literal.canUse(source)) {
                node = literal;
                continue;
            }
            reader.setCursor(start);
            CommandNode<S> next = null;
            CommandSyntaxException failure = null;
            // The first usable argument child that parses, in insertion order, wins, and later
            // words never cause a retry with another child. Brigadier parses every candidate
            // subtree and keeps the one that gets furthest.
            for (CommandNode<S> child : node.getChildren()) {
                if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) continue;
                reader.setCursor(start);
                try {
                    Object value = argument.getType().parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw new CommandSyntaxException("Expected a space after an argument, found trailing text", input, reader.getCursor());
                    }
                    arguments.put(argument.getName(), value);
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    if (failure == null) failure = e;
                }
            }
            if (next == null) {
                if (failure != null) throw failure;
                throw new CommandSyntaxException(node == root ? "Unknown command" : "Incorrect argument for command", input, start);
            }
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Incomplete command", input, reader.getCursor());
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }
}
