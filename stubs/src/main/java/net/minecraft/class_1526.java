// Stand-in for the game's PhaseManager (Minecraft 1.20.1, intermediary name class_1526).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1526 {
    private final class_1510 dragon;
    private final Map<class_1527<?>, class_1521> phases = new HashMap<>();
    private class_1521 current;

    public class_1526(class_1510 dragon) {
        this.dragon = dragon;
        this.method_6863(class_1527.field_7075);
    }

    public void method_6863(class_1527<?> type) {
        if (current != null && type == current.method_6849()) return;
        this.current = this.method_6865(type);
    }

    public class_1521 method_6864() { return current; }

    public class_1521 method_6865(class_1527<?> type) {
        return phases.computeIfAbsent(type, t -> t == class_1527.field_7078 ? new class_1513(dragon) : new PlainPhase(t));
    }

    /** A phase that only names its type: the stand-in dragon has no phase behaviour. */
    private record PlainPhase(class_1527<?> type) implements class_1521 {
        @Override
        public class_1527<? extends class_1521> method_6849() { return (class_1527<? extends class_1521>) type; }
    }
}
