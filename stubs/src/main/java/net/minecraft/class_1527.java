// Stand-in for the game's PhaseType (Minecraft 1.20.1, intermediary name class_1527).
package net.minecraft;

/**
 * Only four of the game's dragon phase types exist here, and a type cannot create its phase.
 */
public class class_1527<T extends class_1521> {
    public static final class_1527<class_1521> field_7069 = new class_1527<>(0, class_1521.class, "HoldingPattern");
    public static final class_1527<class_1521> field_7075 = new class_1527<>(10, class_1521.class, "Hover");
    public static final class_1527<class_1513> field_7078 = new class_1527<>(8, class_1513.class, "ChargingPlayer");
    public static final class_1527<class_1521> field_7068 = new class_1527<>(9, class_1521.class, "Dying");

    private final int id;
    private final Class<? extends class_1521> phaseClass;
    private final String name;

    public class_1527(int id, Class<? extends class_1521> phaseClass, String name) {
        this.id = id;
        this.phaseClass = phaseClass;
        this.name = name;
    }

    public int method_6871() { return id; }

    @Override
    public String toString() { return name + " (#" + id + ")"; }
}
