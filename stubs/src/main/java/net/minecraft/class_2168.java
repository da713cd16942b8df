// Stand-in for the game's ServerCommandSource (Minecraft 1.20.1, intermediary name class_2168).
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_2172 {
    private static final SimpleCommandExceptionType REQUIRES_PLAYER = new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));
    private static final SimpleCommandExceptionType REQUIRES_ENTITY = new SimpleCommandExceptionType(new LiteralMessage("An entity is required to run this command here"));

    private final class_2165 output;
    private final class_243 position;
    private final class_241 rotation;
    private final class_3218 world;
    private final int level;
    private final String name;
    private final class_2561 displayName;
    private final MinecraftServer server;
    private final class_1297 entity;
    private final boolean silent;
    private final class_2183.class_2184 entityAnchor;

    public class_2168(class_2165 output, class_243 pos, class_241 rot, class_3218 world, int level, String name, class_2561 displayName, MinecraftServer server, class_1297 entity) {
        this(output, pos, rot, world, level, name, displayName, server, entity, false, class_2183.class_2184.field_9853);
    }

    private class_2168(class_2165 output, class_243 pos, class_241 rot, class_3218 world, int level, String name, class_2561 displayName, MinecraftServer server, class_1297 entity, boolean silent, class_2183.class_2184 entityAnchor) {
        this.output = output;
        this.position = pos;
        this.rotation = rot;
        this.world = world;
        this.level = level;
        this.name = name;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
        this.entityAnchor = entityAnchor;
    }

    /**
     * Always builds a new source; the game returns this same source when the entity is unchanged.
     */
    public class_2168 method_9232(class_1297 entity) {
        return new class_2168(output, position, rotation, world, level, entity.method_5477().getString(), entity.method_5476(), server, entity, silent, entityAnchor);
    }
    public class_2168 method_9208(class_243 position) {
        return new class_2168(output, position, rotation, world, level, name, displayName, server, entity, silent, entityAnchor);
    }
    /**
     * The position is kept as it is; when the world changes, the game rescales x and z by the two
     * dimensions' coordinate scale.
     */
    public class_2168 method_9227(class_3218 world) {
        return new class_2168(output, position, rotation, world, level, name, displayName, server, entity, silent, entityAnchor);
    }
    public class_2168 method_9206(int level) {
        return new class_2168(output, position, rotation, world, level, name, displayName, server, entity, silent, entityAnchor);
    }
    public class_2168 method_9217() {
        return new class_2168(output, position, rotation, world, level, name, displayName, server, entity, true, entityAnchor);
    }

    @Override
    public boolean method_9259(int level) { return this.level >= level; }

    public MinecraftServer method_9211() { return server; }
    public class_3218 method_9225() { return world; }
    public class_243 method_9222() { return position; }
    public class_241 method_9210() { return rotation; }
    public String method_9214() { return name; }
    public class_2561 method_9223() { return displayName; }
    public class_2183.class_2184 method_9219() { return entityAnchor; }
    public class_1297 method_9228() { return entity; }
    public class_1297 method_9229() throws CommandSyntaxException {
        if (entity == null) throw REQUIRES_ENTITY.create();
        return entity;
    }
    public class_3222 method_44023() { return entity instanceof class_3222 player ? player : null; }
    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) return player;
        throw REQUIRES_PLAYER.create();
    }
    public boolean method_43737() { return entity instanceof class_3222; }

    /** Feedback to the output (a player's chat, or the server console), unless silenced. */
    public void method_9226(Supplier<class_2561> feedbackSupplier, boolean broadcastToOps) {
        boolean toOutput = output.method_9200() && !silent;
        boolean toOps = broadcastToOps && output.method_9202() && !silent;
        if (!toOutput && !toOps) return;
        class_2561 text = feedbackSupplier.get();
        if (toOutput) output.method_43496(text);
        // Only the server gets the operators' copy, as plain text. The game also sends it to
        // online operators as an admin message, subject to the feedback and logging game rules.
        if (toOps && server != null && output != server) server.method_43496(text);
    }

    public void method_9213(class_2561 message) {
        if (output.method_9201() && !silent) output.method_43496(class_2561.method_43473().method_10852(message).method_27692(class_124.field_1061));
    }

    public void method_45068(class_2561 message) {
        if (!silent) output.method_43496(message);
    }
}
