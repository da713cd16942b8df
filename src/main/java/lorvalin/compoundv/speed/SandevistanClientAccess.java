/*
 * Keeps one static Gate that answers every shouldAdvance call; install replaces it, and later
 * calls see the new gate.
 */
package lorvalin.compoundv.speed;

import net.minecraft.class_1937;
import net.minecraft.class_2338;

/** Holds a gate installed by the client; without one every position advances. */
public final class SandevistanClientAccess {
    private static Gate gate = (world, pos) -> true;

    private SandevistanClientAccess() {
    }

    public static void install(Gate clientGate) {
        // A null argument restores the always-true gate, so gate is never null.
        gate = clientGate == null ? (world, pos) -> true : clientGate;
    }

    public static boolean shouldAdvance(class_1937 world, class_2338 pos) {
        return gate.shouldAdvance(world, pos);
    }

    @FunctionalInterface
    public interface Gate {
        boolean shouldAdvance(class_1937 world, class_2338 pos);
    }
}
