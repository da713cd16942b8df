// Stand-in for the game's ChargingPlayerPhase (Minecraft 1.20.1, intermediary name class_1513).
package net.minecraft;

public class class_1513 implements class_1521 {
    private final class_1510 dragon;
    private class_243 pathTarget;

    public class_1513(class_1510 dragon) {
        this.dragon = dragon;
    }

    /**
     * Nothing flies the dragon toward this target, unlike the game's phase.
     */
    public void method_6840(class_243 pathTarget) { this.pathTarget = pathTarget; }

    public class_243 method_6851() { return pathTarget; }

    @Override
    public class_1527<class_1513> method_6849() { return class_1527.field_7078; }
}
