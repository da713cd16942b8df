// Stand-in for the game's EntityShapeContext (Minecraft 1.20.1, intermediary name class_3727).
package net.minecraft;

public class class_3727 implements class_3726 {
    static final class_3727 ABSENT = new class_3727(null);
    private final class_1297 entity;

    public class_3727(class_1297 entity) { this.entity = entity; }

    public class_1297 method_32480() { return entity; }
    /** Whether the entity can stand on the fluid (as a strider on lava); mixins widen it. */
    public boolean method_27866(class_3610 stateAbove, class_3610 state) { return false; }
}
