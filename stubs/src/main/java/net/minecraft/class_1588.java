// Stand-in for the game's HostileEntity (Minecraft 1.20.1, intermediary name class_1588).
package net.minecraft;

/**
 * Lacks the game's peaceful-difficulty despawning and light-level spawn checks.
 */
public abstract class class_1588 extends class_1314 implements class_1569 {
    protected class_1588(class_1299<? extends class_1588> type, class_1937 world) {
        super(type, world);
    }

    /**
     * Same attributes as the game: a mob's, plus attack damage.
     */
    public static class_5132.class_5133 method_26918() {
        return class_1308.method_26828().method_26867(class_5134.field_23721);
    }

    @Override
    public class_3419 method_5634() { return class_3419.field_15251; }
}
