/*
 * Registers an operator command with get, add and set branches. Each branch converts its amount to
 * half-points, and add and set route every change through SeaReputationManager.change rather than
 * writing the value directly. The command result is the half-point value for get and the number of
 * players affected for add and set.
 */
package lorvalin.compoundv.deep;

import com.mojang.brigadier.arguments.DoubleArgumentType;

import java.util.Collection;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Operator commands to read and change sea reputation. Amounts are in displayed points, from -100
 * to 100 in steps of 0.5; changes go through SeaReputationManager.change, so Bad Omen and the
 * threshold messages follow as they do in play.
 */
public final class SeaReputationCommands {
    /**
     * Sources below this level fail the requires check, so none of the branches can run for them.
     */
    private static final int REQUIRED_PERMISSION_LEVEL = 2;
    /**
     * Halving the half-point limit gives the argument bound in displayed points, so Brigadier
     * rejects an out-of-range amount before add or set runs.
     */
    private static final double MAXIMUM_POINTS = SeaReputationRules.MAX_HALF_POINTS / 2.0;

    private SeaReputationCommands() {
    }

    public static void register() {
        // get takes a single-player selector; add and set take a multi-player selector followed by
        // a double bounded on both sides by MAXIMUM_POINTS.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(class_2170.method_9247("seareputation")
                        .requires(source -> source.method_9259(REQUIRED_PERMISSION_LEVEL))
                        .then(class_2170.method_9247("get")
                                .then(class_2170.method_9244("target", class_2186.method_9305())
                                        .executes(context -> get(context.getSource(), class_2186.method_9315(context, "target")))))
                        .then(class_2170.method_9247("add")
                                .then(class_2170.method_9244("targets", class_2186.method_9308())
                                        .then(class_2170.method_9244("points", DoubleArgumentType.doubleArg(-MAXIMUM_POINTS, MAXIMUM_POINTS))
                                                .executes(context -> add(context.getSource(), class_2186.method_9312(context, "targets"),
                                                        DoubleArgumentType.getDouble(context, "points"))))))
                        .then(class_2170.method_9247("set")
                                .then(class_2170.method_9244("targets", class_2186.method_9308())
                                        .then(class_2170.method_9244("points", DoubleArgumentType.doubleArg(-MAXIMUM_POINTS, MAXIMUM_POINTS))
                                                .executes(context -> set(context.getSource(), class_2186.method_9312(context, "targets"),
                                                        DoubleArgumentType.getDouble(context, "points"))))))));
    }

    /**
     * Returns the reputation in half-points, so a command block can compare it.
     */
    private static int get(class_2168 source, class_3222 target) {
        // The feedback goes to the source only, not to other operators, and a negative reputation
        // comes back as a negative command result.
        int halfPoints = SeaReputationManager.reputationHalfPoints(target);
        source.method_9226(() -> class_2561.method_43469("command.compoundv.sea_reputation.get",
                target.method_5476(), SeaReputationRules.format(halfPoints)), false);
        return halfPoints;
    }

    private static int add(class_2168 source, Collection<class_3222> targets, double points) {
        // The delta is rounded once and applied unchanged to every target; the feedback shows this
        // requested delta whatever change then does with it.
        int delta = toHalfPoints(points);
        for (class_3222 target : targets) {
            SeaReputationManager.change(target, delta);
        }
        // Passing true also reports the change to other operators.
        source.method_9226(() -> class_2561.method_43469("command.compoundv.sea_reputation.added",
                SeaReputationRules.format(delta), targets.size()), true);
        return targets.size();
    }

    private static int set(class_2168 source, Collection<class_3222> targets, double points) {
        int halfPoints = toHalfPoints(points);
        for (class_3222 target : targets) {
            // Each target's own value is read first and only the difference is passed to change. A
            // target at 10 half-points set to 2.5 gets 5 - 10 = -5, while one at 0 gets +5.
            SeaReputationManager.change(target, halfPoints - SeaReputationManager.reputationHalfPoints(target));
        }
        source.method_9226(() -> class_2561.method_43469("command.compoundv.sea_reputation.set",
                targets.size(), SeaReputationRules.format(halfPoints)), true);
        return targets.size();
    }

    /** Rounds to the nearest half point: 2.3 gives 5 half-points, shown as 2.5. */
    private static int toHalfPoints(double points) {
        // Math.round rounds halves upward, so -0.25 becomes -0.5 and then 0 half-points, while
        // 0.25 becomes 0.5 and then 1. The long result fits an int because the argument range is
        // bounded.
        return (int) Math.round(points * 2.0);
    }
}
