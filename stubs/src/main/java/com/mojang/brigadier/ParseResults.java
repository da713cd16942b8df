// Stand-in for Brigadier's ParseResults: how far a command line was read, what it parsed to and why it stopped.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;

public class ParseResults<S> {
    private final CommandContext<S> context;
    private final List<ParsedNode<S>> nodes;
    private final ImmutableStringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    public ParseResults(CommandContext<S> context, List<ParsedNode<S>> nodes, ImmutableStringReader reader, Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.context = context;
        this.nodes = nodes;
        this.reader = reader;
        this.exceptions = exceptions;
    }

    public CommandContext<S> getContext() {
        return context;
    }

    /** The nodes matched, from the root's child down, each with the input range it read. */
    public List<ParsedNode<S>> getNodes() {
        return nodes;
    }

    public ImmutableStringReader getReader() {
        return reader;
    }

    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }

    public record ParsedNode<S>(CommandNode<S> node, int start, int end) {
    }
}
