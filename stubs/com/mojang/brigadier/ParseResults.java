// Stand-in for Brigadier's ParseResults: how far a command line was matched against the tree.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.CommandNode;

public class ParseResults<S> {
    final CommandContext<S> context;
    final StringReader reader;
    /** the last matched node, and the node (with its start) whose children complete the input's end */
    final CommandNode<S> node, suggestNode;
    final int suggestStart;

    ParseResults(CommandContext<S> context, StringReader reader, CommandNode<S> node, CommandNode<S> suggestNode, int suggestStart) {
        this.context = context;
        this.reader = reader;
        this.node = node;
        this.suggestNode = suggestNode;
        this.suggestStart = suggestStart;
    }

    /**
     * Gives a finished CommandContext; Brigadier's getContext returns a CommandContextBuilder.
     */
    public CommandContext<S> getContext() { return context; }
    public StringReader getReader() { return reader; }
}
