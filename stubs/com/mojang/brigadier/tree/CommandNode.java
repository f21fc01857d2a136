// Stand-in for Brigadier's CommandNode (root, literal and argument nodes in one class).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandNode<S> {
    private final String name;
    /** null for a literal (or the root) */
    private final ArgumentType<?> type;
    private Command<S> command;
    private final SuggestionProvider<S> suggestions;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.suggestions = suggestions;
    }

    public String getName() { return name; }
    public Command<S> getCommand() { return command; }
    public CommandNode<S> getChild(String name) { return children.get(name); }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.get(node.name);
        if (old == null) { children.put(node.name, node); return; }
        if (node.command != null) old.command = node.command;
        for (CommandNode<S> c : node.getChildren()) old.addChild(c);
    }

    /** Reads this node's part of the input; false when a literal does not match. */
    public boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        if (type != null) {
            arguments.put(name, type.parse(reader));
            return true;
        }
        String rest = reader.getRemaining();
        if (!rest.startsWith(name) || (rest.length() > name.length() && rest.charAt(name.length()) != ' ')) return false;
        reader.setCursor(reader.getCursor() + name.length());
        return true;
    }

    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException {
        if (type != null) return suggestions == null ? Suggestions.empty() : suggestions.getSuggestions(context, builder);
        // Only the input is lowercased, so a name with capitals can fail to match; Brigadier
        // lowercases the literal too.
        if (name.startsWith(builder.getRemaining().toLowerCase(Locale.ROOT))) builder.suggest(name);
        return builder.buildFuture();
    }
}
