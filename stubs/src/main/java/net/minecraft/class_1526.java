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
        return phases.computeIfAbsent(type, t -> t == class_1527.field_7078 ? new class_1513(dragon)
                : t == class_1527.field_7068 ? new Dying(dragon) : new PlainPhase(t));
    }

    /**
     * The dragon's death throes: it heads for the top of the portal at its fight's origin and stays at 1 health
     * until it is within 10 blocks of it, more than 150 away, or bumps into a block; then its health drops to 0.
     */
    private static final class Dying implements class_1521 {
        private final class_1510 dragon;
        private class_243 target;

        Dying(class_1510 dragon) {
            this.dragon = dragon;
        }

        @Override
        public void method_6855() {
            if (target == null) {
                target = class_243.method_24955(dragon.method_37908().method_8598(class_2902.class_2903.field_13197,
                        class_3033.method_51862(dragon.method_51854())));
            }
            double distance = target.method_1028(dragon.method_23317(), dragon.method_23318(), dragon.method_23321());
            if (distance < 100.0 || distance > 22500.0 || dragon.field_5976 || dragon.field_5992) {
                dragon.method_6033(0.0F);
                return;
            }
            dragon.method_6033(1.0F);
            dragon.method_18799(dragon.method_18798().method_1019(target.method_1020(dragon.method_19538()).method_1029().method_1021(0.1)));
        }

        @Override
        public class_1527<? extends class_1521> method_6849() { return class_1527.field_7068; }
    }

    /** A phase that only names its type: the stand-in dragon has no phase behaviour. */
    private record PlainPhase(class_1527<?> type) implements class_1521 {
        @Override
        public class_1527<? extends class_1521> method_6849() { return (class_1527<? extends class_1521>) type; }
    }
}
