// Stand-in for the game's ScreenHandler (Minecraft 1.20.1, intermediary name class_1703).
package net.minecraft;

public abstract class class_1703 {
    private final class_3917<?> type;
    public final int field_7763;

    protected class_1703(class_3917<?> type, int syncId) {
        this.type = type;
        this.field_7763 = syncId;
    }

    public class_3917<?> method_17358() { return type; }

    public abstract boolean method_7597(class_1657 player);

    /** The stand-in keeps no slots, so a click changes nothing. */
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        this.method_7623();
    }

    public void method_7623() { }

    public void method_7595(class_1657 player) { }
}
