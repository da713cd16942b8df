// Stand-in for the game's MobNavigation (Minecraft 1.20.1, intermediary name class_1409).
package net.minecraft;

public class class_1409 extends class_1408 {
    private boolean canPathThroughDoors;
    private boolean canEnterOpenDoors;

    public class_1409(class_1308 entity, class_1937 world) {
        super(entity, world);
    }

    /**
     * Stored but never read; the game hands this flag to its path node maker.
     */
    public void method_6363(boolean canPathThroughDoors) { this.canPathThroughDoors = canPathThroughDoors; }
    public void method_35139(boolean canEnterOpenDoors) { this.canEnterOpenDoors = canEnterOpenDoors; }
}
