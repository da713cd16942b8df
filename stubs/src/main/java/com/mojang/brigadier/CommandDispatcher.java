// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses input against it, runs and completes commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds the command under the root, merged into an existing command of the same name. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs the last parsed node's command once and returns its own result. Unlike Brigadier, this
     * stub follows no redirects or forks and notifies no ResultConsumer.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        ImmutableStringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            throw (parse.getNodes().isEmpty() ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader);
        }
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) {
            throw UNKNOWN_COMMAND.createWithContext(reader);
        }
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        Attempt<S> best = parseNodes(root, new StringReader(input), source, new LinkedHashMap<>(), new ArrayList<>());
        List<ParseResults.ParsedNode<S>> nodes = List.copyOf(best.nodes);
        Command<S> command = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1).node().getCommand();
        CommandContext<S> context = new CommandContext<>(source, input, best.arguments, command);
        return new ParseResults<>(context, nodes, best.reader, best.exceptions);
    }

    private Attempt<S> parseNodes(CommandNode<S> node, StringReader original, S source, Map<String, Object> arguments, List<ParseResults.ParsedNode<S>> nodes) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<Attempt<S>> attempts = new ArrayList<>();
        int start = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) {
                continue;
            }
            StringReader reader = new StringReader(original);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                // Only CommandSyntaxException is caught below, so a RuntimeException from an
                // argument type escapes parse. Brigadier instead turns such an exception into a
                // parse error kept for that node.
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw EXPECTED_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException exception) {
                errors.put(child, exception);
                continue;
            }
            List<ParseResults.ParsedNode<S>> childNodes = new ArrayList<>(nodes);
            childNodes.add(new ParseResults.ParsedNode<>(child, start, reader.getCursor()));
            if (reader.canRead(2)) {
                reader.skip();
                attempts.add(parseNodes(child, reader, source, childArguments, childNodes));
            } else {
                attempts.add(new Attempt<>(reader, childArguments, childNodes, Map.of()));
            }
        }
        // Prefer an attempt that read the whole input, then one without errors.
        return attempts.stream()
                .min(Comparator.<Attempt<S>, Boolean>comparing(attempt -> attempt.reader.canRead())
                        .thenComparing(attempt -> !attempt.exceptions.isEmpty()))
                .orElseGet(() -> new Attempt<>(original, arguments, nodes, errors));
    }

    /** Completions for the word being typed at the end of the parsed input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        CommandNode<S> parent = root;
        int start = 0;
        for (ParseResults.ParsedNode<S> parsed : parse.getNodes()) {
            if (parsed.end() >= input.length()) {
                break;
            }
            parent = parsed.node();
            start = parsed.end() + 1;
        }
        List<Suggestions> results = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.getContext().getSource())) {
                continue;
            }
            try {
                // join() waits for each child's suggestions in turn, and an already finished
                // future is returned. Brigadier collects the futures and completes once all of
                // them have.
                results.add(child.listSuggestions(parse.getContext(), new SuggestionsBuilder(input, Math.min(start, input.length()))).join());
            } catch (CommandSyntaxException ignored) {
                // A provider that cannot read the context offers nothing.
            }
        }
        return CompletableFuture.completedFuture(Suggestions.merge(results));
    }

    private record Attempt<S>(ImmutableStringReader reader, Map<String, Object> arguments, List<ParseResults.ParsedNode<S>> nodes, Map<CommandNode<S>, CommandSyntaxException> exceptions) {
    }
}
