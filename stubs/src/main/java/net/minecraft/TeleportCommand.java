// Stand-in for the game's TeleportCommand (Minecraft 1.20.1, yarn name net.minecraft.server.command.TeleportCommand; its intermediary name is not in mc-names.tsv): /tp and /teleport <targets> <x y z> [yaw pitch], into the source's world.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.Collection;

public class TeleportCommand {
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        for (String name : new String[]{"teleport", "tp"}) {
            // Only the targets-plus-location form, with an optional absolute yaw and pitch, exists
            // here; the game's /tp also accepts a destination entity, a lone location, relative
            // rotation and facing.
            LiteralArgumentBuilder<class_2168> command = class_2170.method_9247(name).requires(source -> source.method_9259(2));
            dispatcher.register(command.then(class_2170.method_9244("targets", class_2186.method_9306())
                    .then(class_2170.method_9244("location", Vec3ArgumentType.vec3())
                            .executes(context -> execute(context.getSource(), class_2186.method_9317(context, "targets"), Vec3ArgumentType.getVec3(context, "location"), null, null))
                            .then(class_2170.method_9244("yaw", DoubleArgumentType.doubleArg(-Double.MAX_VALUE, Double.MAX_VALUE))
                                    .then(class_2170.method_9244("pitch", DoubleArgumentType.doubleArg(-90.0, 90.0))
                                            .executes(context -> execute(context.getSource(), class_2186.method_9317(context, "targets"), Vec3ArgumentType.getVec3(context, "location"),
                                                    (float) DoubleArgumentType.getDouble(context, "yaw"), (float) DoubleArgumentType.getDouble(context, "pitch"))))))));
        }
    }

    /** Each target moves to the position in the source's world, keeping its rotation unless one is given. */
    private static int execute(class_2168 source, Collection<? extends class_1297> targets, class_243 pos, Float yaw, Float pitch) {
        class_3218 world = source.method_9225();
        for (class_1297 target : targets) {
            float newYaw = yaw == null ? target.method_36454() : yaw;
            float newPitch = pitch == null ? target.method_36455() : pitch;
            if (target instanceof class_3222 player) {
                player.method_14251(world, pos.field_1352, pos.field_1351, pos.field_1350, newYaw, newPitch);
                continue;
            }
            // A non-player target moving to another world stays the same object, removed and
            // re-added; the game instead creates a copy in the new world and removes the old one.
            if (target.method_37908() != world) {
                target.method_5650(class_1297.class_5529.field_27002);
                target.method_36209();
                target.method_51502(world);
                world.method_8649(target);
            }
            target.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, newYaw, newPitch);
        }
        String x = String.format("%.2f", pos.field_1352), y = String.format("%.2f", pos.field_1351), z = String.format("%.2f", pos.field_1350);
        if (targets.size() == 1) {
            source.method_9226(() -> class_2561.method_43469("commands.teleport.success.location.single", new Object[]{targets.iterator().next().method_5476(), x, y, z}), true);
        } else {
            source.method_9226(() -> class_2561.method_43469("commands.teleport.success.location.multiple", new Object[]{targets.size(), x, y, z}), true);
        }
        return targets.size();
    }
}
