// Stand-in for the game's GoalSelector (Minecraft 1.20.1, intermediary name class_1355).
package net.minecraft;

import java.util.function.Supplier;

/** The stand-in runs no goals: nothing adds any, so each tick has nothing to start or update. */
public class class_1355 {
    private final Supplier<?> profiler;

    public class_1355(Supplier<?> profiler) {
        this.profiler = profiler;
    }

    public void method_6275() { }
}
