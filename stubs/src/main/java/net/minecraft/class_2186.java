// Stand-in for the game's EntityArgumentType (Minecraft 1.20.1, intermediary name class_2186).
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** Names, UUIDs and the selectors @s, @p, @a, @e and @r (without bracket filters). */
public class class_2186 implements ArgumentType<class_2186.Selector> {
    private static final SimpleCommandExceptionType TOO_MANY_ENTITIES = new SimpleCommandExceptionType(new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
    private static final SimpleCommandExceptionType TOO_MANY_PLAYERS = new SimpleCommandExceptionType(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    private static final SimpleCommandExceptionType PLAYER_SELECTOR_HAS_ENTITIES = new SimpleCommandExceptionType(new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
    private static final SimpleCommandExceptionType ENTITY_NOT_FOUND = new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    private static final SimpleCommandExceptionType PLAYER_NOT_FOUND = new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private static final SimpleCommandExceptionType NOT_ALLOWED = new SimpleCommandExceptionType(new LiteralMessage("Selectors not allowed"));
    private static final SimpleCommandExceptionType INVALID_SELECTOR = new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type"));

    private final boolean singleTarget;
    private final boolean playersOnly;

    public class_2186(boolean singleTarget, boolean playersOnly) {
        this.singleTarget = singleTarget;
        this.playersOnly = playersOnly;
    }

    public static class_2186 method_9309() { return new class_2186(true, false); }
    public static class_2186 method_9306() { return new class_2186(false, false); }
    public static class_2186 method_9305() { return new class_2186(true, true); }
    public static class_2186 method_9308() { return new class_2186(false, true); }

    public static class_1297 method_9313(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, Selector.class).one(context.getSource());
    }

    public static Collection<? extends class_1297> method_9317(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        Collection<? extends class_1297> entities = context.getArgument(name, Selector.class).entities(context.getSource());
        if (entities.isEmpty()) throw ENTITY_NOT_FOUND.create();
        return entities;
    }

    public static Collection<class_3222> method_9312(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        List<class_3222> players = context.getArgument(name, Selector.class).players(context.getSource());
        if (players.isEmpty()) throw PLAYER_NOT_FOUND.create();
        return players;
    }

    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        List<class_3222> players = context.getArgument(name, Selector.class).players(context.getSource());
        if (players.size() != 1) throw (players.isEmpty() ? PLAYER_NOT_FOUND : TOO_MANY_PLAYERS).create();
        return players.get(0);
    }

    /**
     * There is no listSuggestions or getExamples override, so Brigadier's empty defaults apply and
     * the argument offers no completions, unlike the game's.
     */
    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        Selector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            // The game reports a bare @ as a missing selector type, and an unknown letter with
            // that letter named, both with cursor context; here each gives the same generic error.
            if (!reader.canRead()) throw INVALID_SELECTOR.create();
            char kind = reader.read();
            if ("spaer".indexOf(kind) < 0) throw INVALID_SELECTOR.create();
            boolean many = kind == 'a' || kind == 'e';
            boolean players = kind != 'e' && kind != 's';
            selector = new Selector(kind, null, many, players);
        } else {
            String text = reader.readUnquotedString();
            if (text.isEmpty()) throw INVALID_SELECTOR.create();
            // Here names and UUIDs both count as single player targets and are told apart only
            // when resolved. The game parses a UUID up front as a possible non-player, so a
            // players-only argument rejects it.
            selector = new Selector('n', text, false, true);
        }
        if (singleTarget && selector.many) throw (playersOnly ? TOO_MANY_PLAYERS : TOO_MANY_ENTITIES).create();
        if (playersOnly && !selector.playersOnly && selector.kind == 'e') throw PLAYER_SELECTOR_HAS_ENTITIES.create();
        return selector;
    }

    /** A parsed target, resolved against the source when the command runs. */
    public static final class Selector {
        private final char kind;
        private final String name;
        private final boolean many;
        private final boolean playersOnly;

        Selector(char kind, String name, boolean many, boolean playersOnly) {
            this.kind = kind;
            this.name = name;
            this.many = many;
            this.playersOnly = playersOnly;
        }

        List<? extends class_1297> entities(class_2168 source) throws CommandSyntaxException {
            if (kind != 'n' && !source.method_9259(2)) throw NOT_ALLOWED.create();
            List<class_3222> players = new ArrayList<>(source.method_9211().method_3760().method_14571());
            switch (kind) {
                case 's' -> {
                    class_1297 self = source.method_9228();
                    return self == null ? List.of() : List.of(self);
                }
                case 'a' -> { return players; }
                case 'p' -> {
                    class_243 pos = source.method_9222();
                    return players.stream().min(Comparator.comparingDouble(p -> p.method_5707(pos))).map(List::of).orElse(List.of());
                }
                case 'r' -> {
                    if (players.isEmpty()) return List.of();
                    return List.of(players.get((int) (Math.random() * players.size())));
                }
                case 'e' -> {
                    List<class_1297> all = new ArrayList<>();
                    for (class_3218 world : source.method_9211().method_3738()) {
                        for (Object entity : world.method_27909()) {
                            if (((class_1297) entity).method_5805()) all.add((class_1297) entity);
                        }
                    }
                    return all;
                }
                default -> {
                    class_3222 player = source.method_9211().method_3760().method_14566(name);
                    if (player != null) return List.of(player);
                    try {
                        UUID uuid = UUID.fromString(name);
                        for (class_3218 world : source.method_9211().method_3738()) {
                            class_1297 entity = world.method_14190(uuid);
                            if (entity != null) return List.of(entity);
                        }
                    } catch (IllegalArgumentException notUuid) {
                        return List.of();
                    }
                    return List.of();
                }
            }
        }

        class_1297 one(class_2168 source) throws CommandSyntaxException {
            List<? extends class_1297> found = this.entities(source);
            if (found.isEmpty()) throw ENTITY_NOT_FOUND.create();
            if (found.size() > 1) throw TOO_MANY_ENTITIES.create();
            return found.get(0);
        }

        List<class_3222> players(class_2168 source) throws CommandSyntaxException {
            List<class_3222> players = new ArrayList<>();
            for (class_1297 entity : this.entities(source)) {
                if (entity instanceof class_3222 player) players.add(player);
            }
            return players;
        }
    }
}
