// Stand-in for the game's ItemDispenserBehavior (Minecraft 1.20.1, intermediary name class_2347).
package net.minecraft;

/** Dispensing that drops the item out of the dispenser's face, with the dispense sound. */
public class class_2347 implements class_2357 {
    public class_2347() {}

    @Override public final class_1799 dispense(class_2342 pointer, class_1799 stack) {
        class_1799 left = method_10135(pointer, stack);
        method_10136(pointer);
        return left;
    }

    protected class_1799 method_10135(class_2342 pointer, class_1799 stack) {
        class_2350 direction = pointer.method_10120().method_11654(class_2315.field_10918);
        class_1799 dropped = stack.method_7971(1);
        class_1264.method_5449(pointer.method_10207(), pointer.method_10216() + direction.method_10148() * 0.7,
                pointer.method_10214() + direction.method_10164() * 0.7, pointer.method_10215() + direction.method_10165() * 0.7, dropped);
        return stack;
    }
    protected void method_10136(class_2342 pointer) { pointer.method_10207().method_20290(1000, pointer.method_10122(), 0); }
}
