// Stand-in for Brigadier's CommandDispatcher: parses a line down the node tree, runs it and completes it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null);

    public CommandNode<S> getRoot() { return root; }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> n = command.build();
        root.addChild(n);
        // For a name already registered this returns the older node with the new one merged in;
        // Brigadier returns the newly built node.
        return root.getChild(n.getName());
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader r = new StringReader(command);
        Map<String, Object> args = new LinkedHashMap<>();
        CommandNode<S> node = root, parent = root;
        int start = 0;
        while (r.canRead()) {
            int at = r.getCursor();
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.getChildren()) {
                r.setCursor(at);
                Map<String, Object> tried = new HashMap<>(args);
                try {
                    // The first child in registration order that parses wins; Brigadier takes a
                    // matching literal ahead of any argument node.
                    if (child.parse(r, tried) && (!r.canRead() || r.peek() == ' ')) { next = child; args = new LinkedHashMap<>(tried); break; }
                } catch (CommandSyntaxException ignored) { }
            }
            if (next == null) { r.setCursor(at); break; }
            parent = node;
            start = at;
            node = next;
            if (!r.canRead()) break;
            r.skip();
            parent = node;
            start = r.getCursor();
        }
        return new ParseResults<>(new CommandContext<>(source, command, args), r, node, parent, start);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader r = parse.reader;
        if (r.canRead()) throw new CommandSyntaxException("Unknown or incomplete command", r.getString(), r.getCursor());
        Command<S> c = parse.node.getCommand();
        if (c == null) throw new CommandSyntaxException("Unknown or incomplete command", r.getString(), r.getCursor());
        return c.run(parse.context);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : parse.suggestNode.getChildren()) {
            try {
                all.add(child.listSuggestions(parse.context, new SuggestionsBuilder(parse.reader.getString(), parse.suggestStart)).join());
            } catch (CommandSyntaxException ignored) { }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(all));
    }
}
